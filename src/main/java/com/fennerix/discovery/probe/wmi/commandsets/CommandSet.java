package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.Collection;

/**
 * A CommandSet is a set of commands to be used by a
 * {@link com.fennerix.discovery.probe.wmi.WmiProcessor}
 * that uses those commands to query the Windows OS and process the data related to a specific part of the CIM
 * model.
 *
 */
public interface CommandSet {

	/*
	 * Abstract method returning the WMICommand that have to be processed
	 */
	public Collection<WMICommand> getCommands (WmiProcessor processor);

	/** optimization not managed for PowerShell commands **/
	public boolean canOptimize ();

	/*
	 * Abstract method used to process the commands and build the model
	 */
	public void process (CachingModelInstanceImpl model, WmiCache cache, ProbeLogger logger);
}
