/*
 * Reads Remote Desktop settings from the Terminal Server key and its RDP-Tcp WinStation and models
 * them as a ProtocolService provided by the operating system. getCommands issues two enumerations
 * both tagged "RegistryKey_RDP": the Terminal Server key with level argument 0 and the WinStations
 * subtree with 3, each limited to the seven names in keyNames. process sorts values by key-path
 * suffix, then creates the service only when fDenyTSConnections was found and no service with this
 * cache's ID exists. Flags "1" and "0" become booleans, the port becomes a Long, and the enabled
 * state is derived from four of the flags.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.core.service.ProtocolService;
import com.fennerix.cim.core.service.Service;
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
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class CommandSetRegistryRDP extends AbstractCommandSet {

	protected static transient Logger log = Logger.getLogger(CommandSetRegistryRDP.class);
	/**
	 * Every path is accepted; process itself picks the two keys it needs by path suffix.
	 */
	private static Pattern rgxPath = Pattern.compile(".*");
	private static Set<String> keyNames = new HashSet<String>();
	static {
		keyNames.add("fDenyTSConnections");
		keyNames.add("ProductVersion");
		keyNames.add("TSUserEnabled");
		keyNames.add("TSEnabled");
		keyNames.add("fEnableWinStation");
		keyNames.add("fLogonDisabled");
		keyNames.add("PortNumber");
	}

	@Override
	public Collection<WMICommand> getCommands(WmiProcessor processor) {
		ArrayList<WMICommand> list = new ArrayList<WMICommand>();
		list.add(new RegistryEnumerateSubTree(Hive.HKLM,
				"System\\CurrentControlSet\\Control\\Terminal Server\\",
				"RegistryKey_RDP", 0, rgxPath, WmiUtil.keyNamesToRegex(keyNames, ".*")));
		list.add(new RegistryEnumerateSubTree(Hive.HKLM,
				"System\\CurrentControlSet\\Control\\Terminal Server\\WinStations\\",
				"RegistryKey_RDP", 3, rgxPath, WmiUtil.keyNamesToRegex(keyNames, ".*")));
		return list;
	}

	@Override
	public void process(CachingModelInstanceImpl impl, WmiCache cache, ProbeLogger logger) {

		// Takes the first OperatingSystem in the set; with none the method returns before reading
		// any values.
		Set<OperatingSystem> elements = impl.getElements(OperatingSystem.class);
		OperatingSystem os = null;
		if (elements != null && !elements.isEmpty())
			os = (OperatingSystem) elements.iterator().next();
		if (os == null)
			return;

		String fDenyTSConnections = null;
		String productVersion = null;
		String TSEnabled = null;
		String TSUserEnabled = null;
		String fEnableWinStation = null;
		String fLogonDisabled = null;
		String portNumber = null;

		for (WmiObject o : cache.getObjectsOfType("RegistryKey_RDP")) {
			// Exact suffix match on the Terminal Server key itself; its subkeys fall through to
			// the next test, and the last matching object wins.
			if (o.getPath().endsWith("\\Terminal Server\\")) {
				fDenyTSConnections = o.getPropertyValue("fDenyTSConnections");
				productVersion = o.getPropertyValue("ProductVersion");
				TSUserEnabled = o.getPropertyValue("TSUserEnabled");
				TSEnabled = o.getPropertyValue("TSEnabled");
			} else if (o.getPath().endsWith("\\Terminal Server\\WinStations\\RDP-Tcp\\")) {
				fEnableWinStation = o.getPropertyValue("fEnableWinStation");
				fLogonDisabled = o.getPropertyValue("fLogonDisabled");
				portNumber = o.getPropertyValue("PortNumber");
			}
		}

		// Without fDenyTSConnections from the Terminal Server key no service is created, even if
		// RDP-Tcp values were found.
		if (fDenyTSConnections != null) {
			// One service per host cache, e.g. "<uniqueID>.service.RDP".
			String elementId = cache.getUniqueID() + ".service" + ".RDP";
			Service service = impl.getElement(ProtocolService.class, elementId);
			// All attributes and the association below are set only when the service is created;
			// an existing service is left untouched.
			if (service == null) {
				service = new ProtocolService(impl);
				service.setInstanceID(elementId);
				service.setElementName("WindowsRDPService");
				// May be null when ProductVersion is absent.
				service.setCustomAttribute("productVersion", productVersion);
				// Values other than "1" or "0" leave the attribute unset, so a missing or
				// unexpected flag stays distinct from false; the same holds for the four flags
				// below.
				if (Objects.equals(fDenyTSConnections, "1"))
					service.setCustomAttribute("fDenyTSConnections", true);
				else if (Objects.equals(fDenyTSConnections, "0"))
					service.setCustomAttribute("fDenyTSConnections", false);
				if (Objects.equals(TSEnabled, "1"))
					service.setCustomAttribute("TSEnabled", true);
				else if (Objects.equals(TSEnabled, "0"))
					service.setCustomAttribute("TSEnabled", false);
				if (Objects.equals(TSUserEnabled, "1"))
					service.setCustomAttribute("TSUserEnabled", true);
				else if (Objects.equals(TSUserEnabled, "0"))
					service.setCustomAttribute("TSUserEnabled", false);
				if (Objects.equals(fEnableWinStation, "1"))
					service.setCustomAttribute("fEnableWinStation", true);
				else if (Objects.equals(fEnableWinStation, "0"))
					service.setCustomAttribute("fEnableWinStation", false);
				if (Objects.equals(fLogonDisabled, "1"))
					service.setCustomAttribute("fLogonDisabled", true);
				else if (Objects.equals(fLogonDisabled, "0"))
					service.setCustomAttribute("fLogonDisabled", false);
				try {
					// "3389" is stored as 3389L; a missing port stores null, while a non-numeric
					// one throws, is swallowed below, and leaves the attribute unset.
					service.setCustomAttribute("portNumber", portNumber != null ? Long.parseLong(portNumber) : null);
				} catch (Exception e) {
				}
				// Disabled (3) unless no setting turns RDP off, then Enabled (2).
				service.setEnabledState(3);
				// Example: fDenyTSConnections "0", TSEnabled absent, fEnableWinStation "1" and
				// fLogonDisabled "0" give 2; fDenyTSConnections "1" alone keeps 3.
				if ((fDenyTSConnections == null || !fDenyTSConnections.equals("1"))
						&& (TSEnabled == null || !TSEnabled.equals("0"))
						&& (fEnableWinStation == null || !fEnableWinStation.equals("0"))
						&& (fLogonDisabled == null || !fLogonDisabled.equals("1"))) {
					service.setEnabledState(2);
				}
				// Linked only when the service is new, so repeated runs add no duplicate
				// association.
				os.assocAddServiceAvailableToElementServiceProvided(service);
			}
		}
	}
}
