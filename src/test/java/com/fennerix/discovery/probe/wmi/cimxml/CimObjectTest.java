package com.fennerix.discovery.probe.wmi.cimxml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

public class CimObjectTest {

	@Test
	public void parsesSharesWithNestedSecurityObjects() throws Exception {
		// the sample CimInstanceTest reads: shares as the share script prints them
		String xml = new String(Files.readAllBytes(Paths.get("test", "shares-not-working.xml")), "UTF-8");
		List<CimObject> shares = CimObject.fromXml(xml);

		assertEquals(2, shares.size());
		CimObject data = shares.get(0);
		assertEquals("Win32_Share", data.getClassName());
		assertEquals("D:\\Data", data.getPropertyValue("Path"));
		assertEquals("0", data.getPropertyValue("Type"));
		assertEquals("", shares.get(1).getPropertyValue("Path"));

		CimObject security = data.getChildren("Win32_Directory").get(0).getChildren("Win32_LogicalFileSecuritySetting").get(0);
		assertEquals(33796L, ((PropertyValue) security.getProperty("ControlFlags")).getLongValue());
		// an ACE's trustee is an embedded object
		CimObject ace = security.getChildren("Win32_ACE").get(0);
		assertEquals("Sales", ((PropertyObject) ace.getProperty("Trustee")).getObject().getPropertyValue("Name"));
		// owner and group are Win32_Trustee instances told apart by the OBJECT's CLASS
		List<CimObject> trustees = security.getChildren("Win32_Trustee");
		assertEquals("SECOWNER", trustees.get(0).getObjectType());
		assertEquals("SECGROUP", trustees.get(1).getObjectType());
		assertEquals(16, ((PropertyArray) trustees.get(0).getProperty("SID")).getValues().size());
		// a NULLDACL marker has no instance, so it is a child without class name
		CimObject shareSecurity = data.getChildren("Win32_LogicalShareSecuritySetting").get(0);
		assertEquals("NULLDACL", shareSecurity.getChildren(null).get(0).getObjectType());
	}
}
