package com.fennerix.discovery.probe.wmi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fennerix.cim.network.protocolendpoints.LANEndpoint;
import com.fennerix.cim.policy.PolicyGroup;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class CimUtilTest {

	@Test
	public void parsesCompositeValues() {
		assertEquals(Arrays.asList(1, 2, 10), CimUtil.parseCimCompositeValueInteger("MyField", "{1,2,10}"));
		assertEquals(Arrays.asList(1L, 4294967295L), CimUtil.parseCimCompositeValueLong("{1, 4294967295}"));
		// items spread over lines with spaces around them
		assertEquals(Arrays.asList("boolean", "char16", "uint8"),
				CimUtil.parseCimCompositeValueString("{ \"boolean\", \"char16\", \n\"uint8\" }"));
		// a comma inside a quoted item
		assertEquals(Arrays.asList("Degraded", "Upgrade, then restart."),
				CimUtil.parseCimCompositeValueString("{\"Degraded\", \"Upgrade, then restart.\"}"));
		// one object path holding quotes and commas stays one item
		String path = "\\\\hv01\\root\\virtualization:Msvm_SwitchPort.CreationClassName=\"Msvm_SwitchPort\",Name=\"5796404a\"";
		assertEquals(Arrays.asList(path), CimUtil.parseCimCompositeValueString("{\"" + path + "\"}"));
	}

	@Test
	public void populatesTypedPropertiesFromWmiText() {
		CachingModelInstanceImpl model = new CachingModelInstanceImpl(true);
		LANEndpoint nic = new LANEndpoint(model);
		CimUtil.populate(nic, new WmiObject("\\\\HOST01\\root\\cimv2:Win32_NetworkAdapter.DeviceID=\"7\"",
				"\ninstance of Win32_NetworkAdapter\n{\n\tInstallDate = \"20230115083000.000000+060\";\n\tMACAddress = \"00155D01A2B3\";\n\tName = \"vEthernet\";\n};"));
		// a WMI date (local time +60 minutes) becomes the model's UTC date, a compressed MAC gets colons
		assertEquals("2023-01-15T07:30:00.000Z", nic.getInstallDate());
		assertEquals("00:15:5D:01:A2:B3", nic.getProperty("mACAddress"));
		assertEquals("vEthernet", nic.getName());

		PolicyGroup gpo = new PolicyGroup(model);
		CimUtil.populate(gpo, new WmiObject("\\\\HOST01\\root\\rsop\\computer:RSOP_GPO.id=\"x\"",
				"\ninstance of RSOP_GPO\n{\n\tEnabled = TRUE;\n};"));
		assertEquals(1, gpo.getProperty("enabled"));
	}

	@Test
	public void populatesCustomAttributesWhereTheClassHasNoProperty() {
		LANEndpoint nic = new LANEndpoint(new CachingModelInstanceImpl(true));
		CimUtil.populate(nic, new WmiObject("\\\\HOST01\\root\\cimv2:Win32_NetworkAdapter.DeviceID=\"7\"",
				"\ninstance of Win32_NetworkAdapter\n{\n\tNetEnabled = TRUE;\n\tPermanentAddress = \"00155D01A2B3\";"
						+ "\n\tSpeed = \"10000000000\";\n\tTimeOfLastReset = \"20230115083000.000000-300\";\n};"));
		assertEquals(true, nic.getCustomAttribute("netEnabled"));
		assertEquals("00:15:5D:01:A2:B3", nic.getCustomAttribute("permanentAddress"));
		assertEquals(10000000000L, nic.getCustomAttribute("speed"));
		assertEquals("2023-01-15T13:30:00.000Z", nic.getCustomAttribute("timeOfLastReset"));
	}
}
