package com.fennerix.discovery.probe.wmi;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
}
