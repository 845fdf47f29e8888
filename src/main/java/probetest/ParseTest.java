/*
 * Reads a text file from the test folder and builds a RegistryKey from it under a dummy path. It
 * prints the key, its property count and each parsed property.
 */
package probetest;

import com.fennerix.discovery.probe.wmi.RegistryKey;
import com.fennerix.discovery.probe.wmi.WmiObject;
import com.fennerix.discovery.probe.wmi.WmiObjectProperty;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class ParseTest {
	public String readContents(String path) throws IOException {
		File file = new File("test/" + path);
		BufferedReader r = new BufferedReader(new FileReader(file));
		try {
			String line = null;
			StringBuilder sb = new StringBuilder();
			while ((line = r.readLine()) != null) {
				sb.append(line).append('\n');
			}
			return sb.toString();
		} finally {
			r.close();
		}
	}
	
	public static void main(String[] args) throws IOException {
		String input = new ParseTest().readContents("parseTest3.txt");
		// The RegistryKey is held as a WmiObject, so its properties are read through the general
		// WmiObject accessor.
		WmiObject key = new RegistryKey("DummyPath", input);
		System.out.println(key+" ("+key.getProperties().size()+")");
		for (WmiObjectProperty property : key.getProperties()) {
			// Each property is printed after a blank line, so entries that span several lines stay
			// apart.
			System.out.println("\nEntry: "+property);
		}
		
	}
}
