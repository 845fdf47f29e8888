package com.fennerix.discovery.probe.wmi.commandsets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.probe.wmi.RegistryKey;
import com.fennerix.discovery.probe.wmi.SWbemObject;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiObject;
import com.fennerix.discovery.probe.wmi.commands.Command;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
}
