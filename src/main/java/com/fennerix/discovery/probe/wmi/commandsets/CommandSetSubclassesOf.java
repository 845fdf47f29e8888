/*
 * Contributes a single SubclassesOf query for the namespace passed to the constructor; process is
 * empty, so the query is the command set's only effect.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.commands.SubclassesOf;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;

public class CommandSetSubclassesOf extends AbstractCommandSet {
	
	/**
	 * The root\cimv2 default is always replaced, because the only constructor assigns this field.
	 */
	private String namespace = "root\\cimv2";

	public CommandSetSubclassesOf(String namespace) {
		this.namespace = namespace;
	}

	@Override
	public Collection<WMICommand> getCommands(WmiProcessor wmiProcessor) {
		ArrayList<WMICommand> rv = new ArrayList<>();
		rv.add(new SubclassesOf(namespace));
		return rv;
	}

	@Override
	public void process(CachingModelInstanceImpl model, WmiCache wmiCache, ProbeLogger logger) {
	}
	
}
