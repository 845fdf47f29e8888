package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiObject;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.commands.ExecQuery;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This CommandSet is defined to get the full list of by SID user profiles in order to get RSOPs of those users
 * To achieve that we use WMI ('root\cimv2') Win32_UserProfile instances which have an SID attribute
 * We have to ignore special profiles (not user ones)
 * and don't consider a non active profile.
 */
@SuppressWarnings("unused")
public class CommandSetActiveUserProfilesRSOP extends AbstractChainedCommandSet {

	private String namespace = "root\\cimv2";

	@Override
	public List<CommandSet> getChainedCommandSets (WmiCache cache) {
		// SIDs are compared after upper-casing, so a lower-case "s-1-5-18" is ignored too.
		Set<String> ignoreSIDs = new HashSet<String> ();
		ignoreSIDs.add ("S-1-5-18"); // S-1-5-18 - SYSTEM
		ignoreSIDs.add ("S-1-5-19"); // S-1-5-19 - LOCAL SERVICE
		ignoreSIDs.add ("S-1-5-20"); // S-1-5-20 - NETWORK SERVICE

		List<CommandSet> csList = new ArrayList<CommandSet> ();
		Collection<WmiObject> objects = cache.getObjectsOfType("Win32_UserProfile");
		for (WmiObject object : objects) {
			String sid = object.getPropertyValue ("SID");
			String loaded = object.getPropertyValue ("Loaded");
			// Profiles that lack a SID or a Loaded value are skipped rather than treated as
			// inactive.
			if (sid != null && loaded != null && !ignoreSIDs.contains (sid.toUpperCase ())) {
				try {
					// Only "true", in any case, counts as loaded. Any other text parses to false.
					Boolean active = Boolean.parseBoolean (loaded);
					if (active != null && active) {
						csList.add (new CommandSetRSOPUser ("root\\rsop\\user\\" + sid.replace ("-", "_")));
					}
				} catch (Exception ex) {
					;
				}
			}
		}

		return csList;
	}

	@Override
	public Collection<WMICommand> getCommands (WmiProcessor processor) {
		List<WMICommand> commands = new ArrayList<WMICommand> ();
		// getChainedCommandSets reads only SID and Loaded from this result.
		commands.add (new ExecQuery (namespace, "Select SID,LastUseTime,Loaded,Special,RefCount FROM Win32_UserProfile"));
		return commands;
	}

	@Override
	public void process (CachingModelInstanceImpl model, WmiCache cache, ProbeLogger logger) {
		// This CommandSet is intended to be a chained model and hence does not contain any processing here
	}
}
