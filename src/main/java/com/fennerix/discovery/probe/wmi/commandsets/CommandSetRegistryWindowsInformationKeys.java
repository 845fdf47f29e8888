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
 * Reads the version values of the Windows NT CurrentVersion key that WMI does not give (release,
 * display version, update build revision, edition and installation type) onto the first
 * OperatingSystem as custom attributes.
 */
public class CommandSetRegistryWindowsInformationKeys extends AbstractCommandSet {

	protected static transient Logger log = Logger.getLogger(CommandSetRegistryWindowsInformationKeys.class);
	private static Pattern rgxPath = Pattern.compile(".*");
	private static Set<String> keyNames = new HashSet<String>();
	static {
		keyNames.add("ReleaseId");
		keyNames.add("DisplayVersion");
		keyNames.add("UBR");
		keyNames.add("EditionID");
		keyNames.add("InstallationType");
	}

	@Override
	public Collection<WMICommand> getCommands(WmiProcessor processor) {
		ArrayList<WMICommand> list = new ArrayList<>();
		list.add(new RegistryEnumerateSubTree(Hive.HKLM,
				"SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\",
				"RegistryKey_WindowsInformation", 0, rgxPath, WmiUtil.keyNamesToRegex(keyNames, ".*")));
		return list;
	}

	@Override
	public void process(CachingModelInstanceImpl impl, WmiCache cache, ProbeLogger logger) {

		Set<OperatingSystem> elements = impl.getElements(OperatingSystem.class);
		OperatingSystem os = null;
		if (elements != null && !elements.isEmpty())
			os = elements.iterator().next();
		if (os == null)
			return;

		// Missing values leave their attribute unset.
		for (WmiObject o : cache.getObjectsOfType("RegistryKey_WindowsInformation")) {
			ProbeUtil.setCustomAttribute(os, "releaseId", o.getPropertyValue("ReleaseId"));
			ProbeUtil.setCustomAttribute(os, "displayVersion", o.getPropertyValue("DisplayVersion"));
			ProbeUtil.setCustomAttribute(os, "editionId", o.getPropertyValue("EditionID"));
			ProbeUtil.setCustomAttribute(os, "installationType", o.getPropertyValue("InstallationType"));
			String ubr = o.getPropertyValue("UBR");
			if (ubr != null) {
				try {
					// The update build revision, e.g. 3570 for build 17763.3570
					os.setCustomAttribute("ubr", Long.parseLong(ubr));
				} catch (Exception e) {
					log.warn("Failed to parse long: " + ubr, e);
				}
			}
		}
	}

}
