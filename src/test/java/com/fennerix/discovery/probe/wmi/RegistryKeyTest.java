package com.fennerix.discovery.probe.wmi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

public class RegistryKeyTest {

	@Test
	public void parsesRegistryKeyTextIntoClassAndValues() throws Exception {
		// the sample ParseTest reads: one uninstall key as the registry script prints it
		String text = new String(Files.readAllBytes(Paths.get("test", "parseTest3.txt")), "UTF-8");
		RegistryKey key = new RegistryKey("HKLM\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\ContosoBackup\\", text);

		assertEquals("RegistryKey_Uninstall", key.getClassName());
		assertEquals(9, key.getProperties().size());
		// value names may hold spaces and colons; quoted values are unescaped, others kept as written
		assertEquals("C:\\Program Files\\Contoso\\Backup Agent", key.getPropertyValue("Inno Setup: App Path"));
		assertEquals("\"C:\\Program Files\\Contoso\\Backup Agent\\uninst.exe\" /S", key.getPropertyValue("UninstallString"));
		assertEquals("48213", key.getPropertyValue("EstimatedSize"));
		assertEquals("", key.getPropertyValue("HelpLink"));
	}
}
