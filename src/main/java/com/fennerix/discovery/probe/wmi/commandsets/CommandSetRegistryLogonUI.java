/*
 * Reads the LogonUI registry key under HKLM and records the last logged-on user on the model's
 * operating system element. getCommands queues one subtree enumeration tagged
 * "RegistryKey_LogonUI" whose value filter admits only the four names in keyNames, and process
 * reads the cached objects back by that same tag, so the tag string must match in both methods.
 * process stores the user as a one-element "lastLogins" list, but only when the operating system
 * has no such attribute yet.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.ProbeUtil;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiObject;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.WmiUtil;
import com.fennerix.discovery.probe.wmi.commands.Hive;
import com.fennerix.discovery.probe.wmi.commands.RegistryEnumerateSubTree;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class CommandSetRegistryLogonUI extends AbstractCommandSet {

	protected static transient Logger log = Logger.getLogger(CommandSetRegistryLogonUI.class);
	/**
	 * Accepts every key path, so the only filtering comes from the value-name regex built from
	 * keyNames.
	 */
	private static Pattern rgxPath = Pattern.compile(".*");
	/**
	 * Filled once by the static block below and turned into a value-name regex by
	 * WmiUtil.keyNamesToRegex in getCommands.
	 */
	private static Set<String> keyNames = new HashSet<String>();
	static {
		keyNames.add("IdleTime");
		keyNames.add("LastLoggedOnUser");
		keyNames.add("LastLoggedOnSAMUser");
		keyNames.add("LastLoggedOnUserSID");
	}

	@Override
	public Collection<WMICommand> getCommands(WmiProcessor processor) {
		ArrayList<WMICommand> list = new ArrayList<>();
		list.add(new RegistryEnumerateSubTree(Hive.HKLM,
				"SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Authentication\\LogonUI\\",
				"RegistryKey_LogonUI", 0, rgxPath, WmiUtil.keyNamesToRegex(keyNames, ".*")));
		return list;
	}

	@Override
	public void process(CachingModelInstanceImpl impl, WmiCache cache, ProbeLogger logger) {

		// Uses the first OperatingSystem the set yields; with none (or a null set) the method
		// returns and changes nothing.
		Set<OperatingSystem> elements = impl.getElements(OperatingSystem.class);
		OperatingSystem os = null;
		if(elements != null && !elements.isEmpty())
			os = elements.iterator().next();
		if(os == null)
			return;
		

		String lastLoggedOnUser = null;

		for (WmiObject o: cache.getObjectsOfType("RegistryKey_LogonUI")) {
			// Only the LogonUI key itself counts, not any subkey below it; if several cached
			// objects end this way, the last one read wins.
			if(o.getPath().endsWith("\\LogonUI\\")) {
				// Only the last logged on user is used; the other values are read but ignored.
				o.getPropertyValue("IdleTime");
				lastLoggedOnUser = o.getPropertyValue("LastLoggedOnUser");
				o.getPropertyValue("LastLoggedOnSAMUser");
				o.getPropertyValue("LastLoggedOnUserSID");
			}
		}

		// A missing value leaves the model untouched.
		if (lastLoggedOnUser != null) {
			Object o = os.getCustomAttribute("lastLogins");
	        // An existing "lastLogins" value is kept as is, so this only fills the attribute when
	        // nothing else has set it.
	        if (o == null) {
	            ProbeUtil.setCustomAttribute(os, "lastLogins", Arrays.asList(new String[] { lastLoggedOnUser }));
	        }
		}		
	}

}
