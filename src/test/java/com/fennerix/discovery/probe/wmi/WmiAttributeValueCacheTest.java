package com.fennerix.discovery.probe.wmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class WmiAttributeValueCacheTest {

	@Test
	public void valuesIgnoreCaseButClassAndAttributeNamesDoNot() {
		WmiAttributeValueCache cache = new WmiAttributeValueCache();
		cache.addObject("Win32_Service", "StartName", "LocalSystem", new WmiObject("s1", "instance of Win32_Service\n{\n\tStartName = \"LocalSystem\";\n};"));
		cache.addObject("Win32_Service", "StartName", "localsystem", new WmiObject("s2", "instance of Win32_Service\n{\n\tStartName = \"localsystem\";\n};"));

		assertEquals(2, cache.getObjects("Win32_Service", "StartName", "LOCALSYSTEM").size());
		assertTrue(cache.getObjects("Win32_Service", "startname", "LocalSystem").isEmpty());
		assertTrue(cache.getObjects("win32_service", "StartName", "LocalSystem").isEmpty());
	}
}
