/*
 * Puts three objects into a WmiAttributeValueCache under one class and attribute, with values that
 * differ only in letter case, and prints two lookups. The output shows how the cache treats case
 * in attribute values.
 */
package probetest;

import com.fennerix.discovery.probe.wmi.WmiAttributeValueCache;
import com.fennerix.discovery.probe.wmi.WmiObject;

public class AttributeCacheTest {
	public static void main(String[] args) {
		WmiAttributeValueCache cache = new WmiAttributeValueCache();
		cache.addObject("Win32Hej", "attr1", "Hej", new WmiObject("Hej1","instance of MSiSCSIInitiator_SessionClass1\n{ testAttribute = \"Hej\";\n};"));
		cache.addObject("Win32Hej", "attr1", "HEJ", new WmiObject("Hej2","instance of MSiSCSIInitiator_SessionClass2\n{ testAttribute = \"HEJ\";\n};"));
		cache.addObject("Win32Hej", "attr1", "hej", new WmiObject("Hej3","instance of MSiSCSIInitiator_SessionClass3\n{ testAttribute = \"hej\";\n};"));
		// Both lookups use the same class and attribute, so any difference between the two printed
		// lists comes only from the case of the value.
		System.out.println("1: " + cache.getObjects("Win32Hej", "attr1", "Hej"));
		System.out.println("2: " + cache.getObjects("Win32Hej", "attr1", "hej"));
	}
}
