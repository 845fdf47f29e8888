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

/**
 * Reads one speculative-execution mitigation's setting from the speculation-control override
 * values of the Memory Management key (FeatureSettingsOverride and FeatureSettingsOverrideMask),
 * onto the first OperatingSystem: "Disabled" when the override sets the mitigation's bit,
 * "Enabled" when it clears it, "Default" when the override or its mask does not name the bit.
 */
abstract class AbstractSpeculationConfigurationCommandSet extends AbstractCommandSet {

	protected static transient Logger log = Logger.getLogger(AbstractSpeculationConfigurationCommandSet.class);
	private static Pattern rgxPath = Pattern.compile(".*");
	private static Set<String> keyNames = new HashSet<String>();
	static {
		keyNames.add("FeatureSettingsOverride");
		keyNames.add("FeatureSettingsOverrideMask");
	}

	private final long bit;
	private final String attributeName;

	protected AbstractSpeculationConfigurationCommandSet(long bit, String attributeName) {
		this.bit = bit;
		this.attributeName = attributeName;
	}

	@Override
	public Collection<WMICommand> getCommands(WmiProcessor processor) {
		ArrayList<WMICommand> list = new ArrayList<>();
		// The same command as CommandSetRegistryMitigations sends, so the key is read once.
		list.add(new RegistryEnumerateSubTree(Hive.HKLM,
				"System\\CurrentControlSet\\Control\\Session Manager\\Memory Management\\",
				"RegistryKey_MemoryManagement", 0, rgxPath, WmiUtil.keyNamesToRegex(keyNames, ".*")));
		return list;
	}

	private static Long parseLong(String value) {
		if (value == null)
			return null;
		try {
			return Long.parseLong(value);
		} catch (Exception e) {
			log.warn("Failed to parse long: " + value, e);
			return null;
		}
	}

	@Override
	public void process(CachingModelInstanceImpl impl, WmiCache cache, ProbeLogger logger) {

		Set<OperatingSystem> elements = impl.getElements(OperatingSystem.class);
		OperatingSystem os = null;
		if (elements != null && !elements.isEmpty())
			os = elements.iterator().next();
		if (os == null)
			return;

		Long override = null;
		Long mask = null;
		for (WmiObject o : cache.getObjectsOfType("RegistryKey_MemoryManagement")) {
			Long value = parseLong(o.getPropertyValue("FeatureSettingsOverride"));
			if (value != null)
				override = value;
			value = parseLong(o.getPropertyValue("FeatureSettingsOverrideMask"));
			if (value != null)
				mask = value;
		}

		String state = "Default";
		if (override != null && mask != null && (mask & bit) != 0)
			state = (override & bit) != 0 ? "Disabled" : "Enabled";
		os.setCustomAttribute(attributeName, state);
	}

}
