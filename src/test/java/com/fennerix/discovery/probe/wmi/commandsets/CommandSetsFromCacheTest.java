package com.fennerix.discovery.probe.wmi.commandsets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fennerix.cim.core.service.Service;
import com.fennerix.cim.core.settings.ConfigurationData;
import com.fennerix.cim.network.protocolendpoints.LANEndpoint;
import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.cim.system.systemelements.VirtualSystemSettingData;
import com.fennerix.discovery.probe.wmi.HyperVNameSpaceVersion;
import com.fennerix.discovery.probe.wmi.RegistryKey;
import com.fennerix.discovery.probe.wmi.SWbemObject;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiObject;
import com.fennerix.discovery.probe.wmi.commands.Command;
import com.fennerix.discovery.probe.wmi.commands.PowerShellCommand;
import com.fennerix.model.AssociationClass;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Each command set reads objects of the kind its own commands return from a cache and writes them
 * onto the model.
 */
public class CommandSetsFromCacheTest {

	private final CachingModelInstanceImpl model = new CachingModelInstanceImpl(true);
	private final OperatingSystem os = new OperatingSystem(model);
	private final WmiCache cache = new WmiCache("10.0.0.5", "host01");

	private static SWbemObject registryKey(String className, String key, String values) {
		return new RegistryKey("\\\\HOST01\\root\\default:StdRegProv.Key=\"" + key + "\"",
				"\ninstance of StdRegProv " + className + "\n{" + values + "\n};");
	}

	private void cache(SWbemObject... objects) {
		cache.addQueryResult(new Command() {}, Arrays.asList(objects));
	}

	@Test
	public void windowsInformationKeysGoOntoTheOperatingSystem() {
		cache(registryKey("RegistryKey_WindowsInformation", "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\",
				"\n\tDisplayVersion = \"22H2\";\n\tEditionID = \"ServerStandard\";\n\tUBR = 3570;"));
		new CommandSetRegistryWindowsInformationKeys().process(model, cache, null);
		assertEquals("22H2", os.getCustomAttribute("displayVersion"));
		assertEquals("ServerStandard", os.getCustomAttribute("editionId"));
		assertEquals(3570L, os.getCustomAttribute("ubr"));
	}

	@Test
	public void autoUpdatePolicyOverridesTheLocalSetting() {
		cache(registryKey("RegistryKey_WindowsAutoUpdate", "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\WindowsUpdate\\Auto Update\\",
				"\n\tAUOptions = 4;"),
				registryKey("RegistryKey_WindowsUpdatePolicy", "SOFTWARE\\Policies\\Microsoft\\Windows\\WindowsUpdate\\",
						"\n\tWUServer = \"http://wsus01:8530\";"),
				registryKey("RegistryKey_WindowsUpdatePolicy", "SOFTWARE\\Policies\\Microsoft\\Windows\\WindowsUpdate\\AU\\",
						"\n\tAUOptions = 3;\n\tNoAutoUpdate = 0;\n\tUseWUServer = 1;"));
		new CommandSetRegistryWindowsAutoUpdate().process(model, cache, null);
		assertEquals(3L, os.getCustomAttribute("autoUpdateOptions"));
		assertEquals(true, os.getCustomAttribute("autoUpdateEnabled"));
		assertEquals("http://wsus01:8530", os.getCustomAttribute("wsusServer"));
	}

	@Test
	public void speculationOverrideDisablingOnlyBranchTargetInjection() {
		cache(registryKey("RegistryKey_MemoryManagement", "System\\CurrentControlSet\\Control\\Session Manager\\Memory Management\\",
				"\n\tFeatureSettingsOverride = 1;\n\tFeatureSettingsOverrideMask = 3;"));
		new CommandSetSpeculationConfigurationBTI().process(model, cache, null);
		new CommandSetSpeculationConfigurationKVA().process(model, cache, null);
		assertEquals("Disabled", os.getCustomAttribute("speculationControlBTI"));
		assertEquals("Enabled", os.getCustomAttribute("speculationControlKVA"));
	}

	@Test
	public void routesGoOntoTheMainComputerSystem() {
		ComputerSystem system = new ComputerSystem(model);
		model.setElementByContextId(system, "main");
		List<SWbemObject> routes = new ArrayList<SWbemObject>();
		routes.add(new WmiObject("\\\\HOST01\\root\\cimv2:Win32_IP4RouteTable.Destination=\"0.0.0.0\",InterfaceIndex=12,Mask=\"0.0.0.0\",NextHop=\"10.0.0.1\"",
				"\ninstance of Win32_IP4RouteTable\n{\n\tDestination = \"0.0.0.0\";\n\tInterfaceIndex = 12;\n\tMask = \"0.0.0.0\";\n\tMetric1 = 25;\n\tNextHop = \"10.0.0.1\";\n};"));
		cache.addQueryResult(new Command() {}, routes);
		new CommandSetRoutingTable().process(model, cache, null);
		assertEquals(Arrays.asList("0.0.0.0/0.0.0.0 via 10.0.0.1 interface 12 metric 25"), system.getCustomAttribute("routingTable"));
	}

	private static String reference(String path) {
		return path.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	@Test
	public void adapterWithoutItsOwnMacKeepsTheConfigurationMac() {
		String adapter = "\\\\HOST01\\root\\cimv2:Win32_NetworkAdapter.DeviceID=\"7\"";
		String config = "\\\\HOST01\\root\\cimv2:Win32_NetworkAdapterConfiguration.Index=7";
		cache(new WmiObject("\\\\HOST01\\root\\cimv2:Win32_ComputerSystem.Name=\"HOST01\"",
				"\ninstance of Win32_ComputerSystem\n{\n\tName = \"HOST01\";\n};"),
				new WmiObject(adapter, "\ninstance of Win32_NetworkAdapter\n{\n\tDeviceID = \"7\";\n\tName = \"Teamed NIC\";\n};"),
				new WmiObject(config, "\ninstance of Win32_NetworkAdapterConfiguration\n{\n\tIndex = 7;\n\tMACAddress = \"00:15:5D:0A:01:07\";\n};"),
				new WmiObject("\\\\HOST01\\root\\cimv2:Win32_NetworkAdapterSetting.Element=\"x\",Setting=\"y\"",
						"\ninstance of Win32_NetworkAdapterSetting\n{\n\tElement = \"" + reference(adapter) + "\";\n\tSetting = \"" + reference(config) + "\";\n};"));
		new CommandSetBasic().process(model, cache, null);
		Set<LANEndpoint> endpoints = model.getElements(LANEndpoint.class);
		assertEquals(1, endpoints.size());
		assertEquals("00:15:5D:0A:01:07", endpoints.iterator().next().getMACAddress());
	}

	@Test
	public void serviceCommandLineIsTheExecutablePath() {
		model.setElementByContextId(new ComputerSystem(model), "main");
		cache(new WmiObject("\\\\HOST01\\root\\cimv2:Win32_NetworkAdapter.DeviceID=\"1\"",
				"\ninstance of Win32_NetworkAdapter\n{\n\tDeviceID = \"1\";\n\tMACAddress = \"3C:52:82:11:22:33\";\n\tPNPDeviceID = \"PCI\\\\VEN_8086\";\n};"),
				new WmiObject("\\\\HOST01\\root\\cimv2:Win32_Service.Name=\"Spooler\"",
						"\ninstance of Win32_Service\n{\n\tName = \"Spooler\";\n\tPathName = \"C:\\\\Windows\\\\System32\\\\spoolsv.exe\";\n};"));
		new CommandSetServices().process(model, cache, null);
		Service service = model.getElements(Service.class).iterator().next();
		assertEquals("C:\\Windows\\System32\\spoolsv.exe", service.getCustomAttribute("commandLine"));
	}

	private static String iisSite(String name, String id) {
		return "<Property Type=\"System.Management.Automation.PSCustomObject\"><Property Name=\"name\" Type=\"System.String\">" + name
				+ "</Property><Property Name=\"id\" Type=\"System.Int64\">" + id + "</Property></Property>";
	}

	private static String iisBinding(String site, String id, String protocol, String info) {
		return "<Property Type=\"Microsoft.IIs.PowerShell.Framework.ConfigurationElement\"><Property Name=\"protocol\" Type=\"System.String\">" + protocol
				+ "</Property><Property Name=\"bindingInformation\" Type=\"System.String\">" + info
				+ "</Property><Property Name=\"ItemXPath\" Type=\"System.String\">/system.applicationHost/sites/site[@name='" + site + "' and @id='" + id
				+ "']</Property><Property Name=\"ElementTagName\" Type=\"System.String\">binding</Property></Property>";
	}

	@Test
	public void eachIisSiteListsOnlyItsOwnBindings() {
		ComputerSystem system = new ComputerSystem(model);
		system.setInstanceID("host01");
		model.setElementByContextId(system, "main");
		system.assocSetRunningOSAntecedent(os);
		cache.addPowerShellResult(new PowerShellCommand("CommandSetIISGetSites", true, false, false, ""),
				"<Objects><Object Type=\"System.Object[]\">" + iisSite("Default Web Site", "1") + iisSite("Shop", "2") + "</Object></Objects>");
		cache.addPowerShellResult(new PowerShellCommand("CommandSetIISGetBindings", true, false, false, ""),
				"<Objects><Object Type=\"System.Object[]\">" + iisBinding("Default Web Site", "1", "http", "*:80:")
						+ iisBinding("Shop", "2", "https", "10.0.0.5:443:shop.example.com") + iisBinding("Shop", "2", "http", "[2001:db8::5]:80:")
						+ "</Object></Objects>");
		new CommandSetIIS().process(model, cache, null);
		Map<Object, Object> bindings = new HashMap<Object, Object>();
		Map<Object, Object> urls = new HashMap<Object, Object>();
		for (ConfigurationData data : model.getElements(ConfigurationData.class)) {
			if ("IISSite".equals(data.getElementName())) {
				bindings.put(data.getCustomAttribute("name"), data.getCustomAttribute("bindings"));
			} else if (data.getCustomAttribute("url") != null) {
				urls.put(data.getCustomAttribute("url"), data.getCustomAttribute("url"));
			}
		}
		assertEquals("[http *:80]", bindings.get("Default Web Site"));
		assertEquals("[https 10.0.0.5:443:shop.example.com, http 2001:db8::5:80]", bindings.get("Shop"));
		assertEquals("http://[2001:db8::5]:80", urls.get("http://[2001:db8::5]:80"));
	}

	@Test
	public void snapshotChildDependsOnItsParent() {
		String ns = "\\\\HV01\\root\\virtualization\\v2:";
		String parentPath = ns + "Msvm_VirtualSystemSettingData.InstanceID=\"Microsoft:P\"";
		String childPath = ns + "Msvm_VirtualSystemSettingData.InstanceID=\"Microsoft:C\"";
		WmiObject parent = new WmiObject(parentPath, "\ninstance of Msvm_VirtualSystemSettingData\n{\n\tInstanceID = \"Microsoft:P\";\n};");
		WmiObject child = new WmiObject(childPath, "\ninstance of Msvm_VirtualSystemSettingData\n{\n\tInstanceID = \"Microsoft:C\";\n};");
		cache(parent, child, new WmiObject(ns + "Msvm_ParentChildSettingData.Antecedent=\"P\",Dependent=\"C\"",
				"\ninstance of Msvm_ParentChildSettingData\n{\n\tAntecedent = \"" + reference(parentPath) + "\";\n\tDependent = \"" + reference(childPath) + "\";\n};"));
		VirtualSystemSettingData parentElement = new VirtualSystemSettingData(model);
		VirtualSystemSettingData childElement = new VirtualSystemSettingData(model);
		parent.setManagedElement(parentElement);
		child.setManagedElement(childElement);
		new VCommandSetSnapShots(HyperVNameSpaceVersion.VERSION_2).process(model, cache, null);
		AssociationClass link = (AssociationClass) childElement.getAssociations().iterator().next();
		assertEquals("Dependent", link.getRole(childElement));
		assertEquals(parentElement, link.getOtherEnd(childElement));
	}
}
