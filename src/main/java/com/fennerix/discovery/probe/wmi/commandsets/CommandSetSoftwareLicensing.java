/*
 * Requests every SoftwareLicensingProduct instance from root\cimv2 so the results are stored in
 * the WmiCache; process adds nothing to the model.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.commands.InstancesOf;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;

public class CommandSetSoftwareLicensing extends AbstractCommandSet {

	private String namespace = "root\\cimv2";

	@Override
	public Collection<WMICommand> getCommands(WmiProcessor wmiProcessor) {

		ArrayList<WMICommand> commands = new ArrayList<>();

		commands.add(new InstancesOf(namespace, "SoftwareLicensingProduct"));

		return commands;
	}

	/**
	 * The body is empty, so the only effect of this set is the licensing products its query places
	 * in the cache.
	 */
	@Override
	public void process(CachingModelInstanceImpl modelInstance, WmiCache cache, ProbeLogger zlog) {
		
	}

}
