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
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Reads the Automatic Updates settings, the group policy (WindowsUpdate and its AU subkey) ahead of
 * the local Auto Update key, onto the first OperatingSystem as custom attributes.
 */
public class CommandSetRegistryWindowsAutoUpdate extends AbstractCommandSet {

	protected static transient Logger log = Logger.getLogger(CommandSetRegistryWindowsAutoUpdate.class);
	private static Pattern rgxPath = Pattern.compile(".*");
	private static Set<String> policyKeyNames = new HashSet<String>();
	private static Set<String> localKeyNames = new HashSet<String>();
	static {
		policyKeyNames.add("WUServer");
		policyKeyNames.add("UseWUServer");
		policyKeyNames.add("NoAutoUpdate");
		policyKeyNames.add("AUOptions");
		localKeyNames.add("AUOptions");
	}

	@Override
	public Collection<WMICommand> getCommands(WmiProcessor processor) {
		ArrayList<WMICommand> list = new ArrayList<>();
		// Depth 1 takes in the AU subkey, where all values but WUServer are.
		list.add(new RegistryEnumerateSubTree(Hive.HKLM,
				"SOFTWARE\\Policies\\Microsoft\\Windows\\WindowsUpdate\\",
				"RegistryKey_WindowsUpdatePolicy", 1, rgxPath, WmiUtil.keyNamesToRegex(policyKeyNames, ".*")));
		list.add(new RegistryEnumerateSubTree(Hive.HKLM,
				"SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\WindowsUpdate\\Auto Update\\",
				"RegistryKey_WindowsAutoUpdate", 0, rgxPath, WmiUtil.keyNamesToRegex(localKeyNames, ".*")));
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

		Long localOptions = null;
		for (WmiObject o : cache.getObjectsOfType("RegistryKey_WindowsAutoUpdate")) {
			Long value = parseLong(o.getPropertyValue("AUOptions"));
			if (value != null)
				localOptions = value;
		}

		Long policyOptions = null;
		Long noAutoUpdate = null;
		Long useWUServer = null;
		String wuServer = null;
		// The values sit in two keys, WindowsUpdate and AU, so they are gathered from every object.
		for (WmiObject o : cache.getObjectsOfType("RegistryKey_WindowsUpdatePolicy")) {
			Long value = parseLong(o.getPropertyValue("AUOptions"));
			if (value != null)
				policyOptions = value;
			value = parseLong(o.getPropertyValue("NoAutoUpdate"));
			if (value != null)
				noAutoUpdate = value;
			value = parseLong(o.getPropertyValue("UseWUServer"));
			if (value != null)
				useWUServer = value;
			if (o.getPropertyValue("WUServer") != null)
				wuServer = o.getPropertyValue("WUServer");
		}

		// AUOptions: 1 never check, 2 notify before download, 3 download and notify before install,
		// 4 download and install on a schedule, 5 the local administrator chooses.
		Long options = (policyOptions != null) ? policyOptions : localOptions;
		ProbeUtil.setCustomAttribute(os, "autoUpdateOptions", options);

		// Disabled by the NoAutoUpdate policy or by "never check"; unknown when neither key says.
		if (noAutoUpdate != null || options != null) {
			boolean enabled = !Long.valueOf(1).equals(noAutoUpdate) && !Long.valueOf(1).equals(options);
			os.setCustomAttribute("autoUpdateEnabled", enabled);
		}

		// The update server counts only when the policy says to use it.
		if (Long.valueOf(1).equals(useWUServer))
			ProbeUtil.setCustomAttribute(os, "wsusServer", wuServer);
	}

}
