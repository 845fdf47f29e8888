/*
 * Reads FeatureSettingsOverride and FeatureSettingsOverrideMask from the Memory Management
 * registry key and stores them as Long custom attributes on the operating system. getCommands tags
 * the results "RegistryKey_MemoryManagement" with a value filter built from keyNames, and process
 * reads them back by that tag. Once an operating system exists, both attributes are written on
 * every run, using -1 when no value could be read.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiObject;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.WmiUtil;
import com.fennerix.discovery.probe.wmi.commands.Hive;
import com.fennerix.discovery.probe.wmi.commands.RegistryEnumerateSubTree;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class CommandSetRegistryMitigations extends AbstractCommandSet {

	protected static transient Logger log = Logger.getLogger(CommandSetRegistryMitigations.class);
	private static Pattern rgxPath = Pattern.compile(".*");
	private static Set<String> keyNames = new HashSet<String>();
	static {
		keyNames.add("FeatureSettingsOverride");
		keyNames.add("FeatureSettingsOverrideMask");
	}

	@Override
	public Collection<WMICommand> getCommands(WmiProcessor processor) {
		ArrayList<WMICommand> list = new ArrayList<>();
		list.add(new RegistryEnumerateSubTree(Hive.HKLM,
				"System\\CurrentControlSet\\Control\\Session Manager\\Memory Management\\",
				"RegistryKey_MemoryManagement", 0, rgxPath, WmiUtil.keyNamesToRegex(keyNames, ".*")));
		return list;
	}

	@Override
	public void process(CachingModelInstanceImpl impl, WmiCache cache, ProbeLogger logger) {

		// Takes the first OperatingSystem in the set; with none the method returns and neither
		// attribute is written.
		Set<OperatingSystem> elements = impl.getElements(OperatingSystem.class);
		OperatingSystem os = null;
		if(elements != null && !elements.isEmpty())
			os = elements.iterator().next();
		if(os == null)
			return;
		
		// -1 when the value is absent or unparsable
		Long featureSettingsOverride = -1L;
		Long featureSettingsOverrideMask = -1L;
		
		// Each object's value overwrites the previous one, so with several objects the last parsed
		// value wins, while an object lacking a value keeps the earlier result.
		for (WmiObject o : cache.getObjectsOfType("RegistryKey_MemoryManagement")) {
			String prop = o.getPropertyValue("FeatureSettingsOverride");
			if (prop != null) {
				try {
					// Parses decimal text only: "3" gives 3, but a string such as "0x3" throws, is
					// logged as a warning, and leaves the previous value (-1 if none) in place.
					featureSettingsOverride = Long.parseLong(prop);
				} catch (Exception e) {
					log.warn("Failed to parse long: " + prop, e);
				}
			}
			prop = o.getPropertyValue("FeatureSettingsOverrideMask");
			if (prop != null) {
				try {
					featureSettingsOverrideMask = Long.parseLong(prop);
				} catch (Exception e) {
					log.warn("Failed to parse long: " + prop, e);
				}
			}
		}

		// Written unconditionally, so an older value on the operating system is replaced even when
		// the result is -1.
		os.setCustomAttribute("featureSettingsOverride", featureSettingsOverride);
		os.setCustomAttribute("featureSettingsOverrideMask", featureSettingsOverrideMask);
	}

}
