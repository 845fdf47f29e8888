/*
 * Asks for every Msvm_ComputerSystem instance in the namespace held by the superclass, as one
 * InstancesOf command. process is empty and leaves the model instance untouched, so running this
 * set only puts the returned objects into the WmiCache for whatever reads it next.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.HyperVNameSpaceVersion;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.commands.InstancesOf;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class VCommandSetHyperVTest extends AbstractHyperVCommandSet
{
	
	public VCommandSetHyperVTest(HyperVNameSpaceVersion hyperVNameSpaceVersion)
	{
		super(hyperVNameSpaceVersion);
	}

	@Override
	public Collection<WMICommand> getCommands(WmiProcessor wmiProcessor)
	{
		List<WMICommand> results = new ArrayList<WMICommand>();
		results.add(new InstancesOf(namespace, "Msvm_ComputerSystem"));
		return results;
	}

	@Override
	public void process(CachingModelInstanceImpl instance, WmiCache cache, ProbeLogger logger)
	{
	}

}
