/*
 * Requests every Win32_StartupCommand instance in root\cimv2, then copies each command's user,
 * name and command line from the WmiCache into a list of three-string lists. That list is stored
 * as the "startupCommandsList" custom attribute of the model's first OperatingSystem. getCommands
 * must run first so that process finds the instances in the cache. A list with 50 or more ".dll"
 * commands is rejected as a whole, and collecting stops once the summed text length reaches 16384
 * characters.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.ProbeUtil;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiObject;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.commands.InstancesOf;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class CommandSetStartupCommands extends AbstractCommandSet {

	

	private String namespace = "root\\cimv2";


	@Override
	public Collection<WMICommand> getCommands(WmiProcessor wmiProcessor) {
		List<WMICommand> rv = new ArrayList<>();
		rv.add(new InstancesOf(namespace, "Win32_StartupCommand"));
		return rv;
	}
	
	// too many DLL entries means the reported list is not trustworthy
	private boolean isValidStartupCommands(WmiCache cache) {
		final int threshold = 50;
		int count = 0;
		for (WmiObject startupCommand: cache.getObjectsOfType("Win32_StartupCommand")) {
			String command = startupCommand.getPropertyValue("Command");
			command = (command != null) ? command.toLowerCase() : null;
			if (command!= null && command.endsWith(".dll")) {
				count ++;
			}
			
			if (count >= threshold) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void process(CachingModelInstanceImpl model, WmiCache cache, ProbeLogger logger) {
		
		// Rejection leaves the operating system without any attribute, not with a partial list.
		if (!isValidStartupCommands(cache)) {
			Logger.getLogger(getClass()).warn("The list of Win32_StartupCommand ("+cache.getObjectsOfType("Win32_StartupCommand").size() + " commands) seems to be invalid. Will not process them.");
			return;
		}
		
		// Character budget summed over user, name and command; a null field adds zero.
		final int maxSize = 16384;
		int size = 0;
		List<List<String>> cmds = new ArrayList<>();
		for (WmiObject startupCommand: cache.getObjectsOfType("Win32_StartupCommand")) {
			List<String> cmd = new ArrayList<>();
			String user = startupCommand.getPropertyValue("User");
			String name = startupCommand.getPropertyValue("Name");
			String command = startupCommand.getPropertyValue("Command");
			
			cmd.add(user);
			cmd.add(name);
			cmd.add(command);
			
			cmds.add(cmd);
			
			size += ((user != null) ? user.length() : 0);
			size += ((name != null) ? name.length() : 0);
			size += ((command != null) ? command.length() : 0);
			// The check runs after the triple is added, so the entry that crosses the limit is
			// kept: sizes of 16000 and then 500 keep both entries, for a total of 16500.
			if (size >= maxSize) {
				break;
			}
		}
		
		if (cmds.isEmpty()) {
			return;
		}
		
		// Only the first OperatingSystem gets the list; if there is none, the list is dropped.
		Iterator<OperatingSystem> iter = model.getElements(OperatingSystem.class).iterator();
		if (iter.hasNext()) {
			ProbeUtil.setCustomAttribute(iter.next(), "startupCommandsList", cmds);
		}
				
	}

}
