package com.fennerix.discovery.probe.wmi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

public class WmiObjectTest {

	private static SplitPath split(String path) {
		return new WmiObject(path, "instance of Win32_Group\n{\n\tName = \"x\";\n};").getSplitPath();
	}

	@Test
	public void splitsPathIntoNamespaceAndClassAndKeys() {
		SplitPath p = split("\\\\WS01\\root\\cimv2:Win32_Group.Domain=\"CORP\",Name=\"Sales, EMEA\"");
		// server replaced by ".", lowered, a comma inside quotes stays in its key
		assertEquals("\\\\.\\root\\cimv2", p.getNameSpace());
		assertEquals(new HashSet<>(Arrays.asList("win32_group", "domain=\"corp\"", "name=\"sales, emea\"")), p.getAttributes());

		// key order, letter case and server name do not matter; Win32_Account means Win32_UserAccount
		assertEquals(split("\\\\.\\root\\cimv2:Win32_UserAccount.Name=\"jdoe\",Domain=\"CORP\""),
				split("\\\\WS01\\root\\cimv2:Win32_Account.Domain=\"corp\",Name=\"JDOE\""));
	}
}
