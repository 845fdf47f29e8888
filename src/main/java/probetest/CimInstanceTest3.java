/*
 * Parses a saved CIM XML file from the test folder and prints the object count and parse time. It
 * then prints every parsed object with its children.
 */
package probetest;

import com.fennerix.discovery.probe.wmi.cimxml.CimObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

public class CimInstanceTest3 {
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
	
	public static void main(String[] args) throws IOException, XPathExpressionException {
		// The file is read once, and the same text feeds both parses below.
		String contents = new CimInstanceTest3().readContents("miis_info1.xml");
		long start = System.currentTimeMillis();
		System.out.println("Objs: "+CimObject.fromXml(contents).size());
		long stop = System.currentTimeMillis();
		System.out.println("Time: "+(stop-start)+" ms");
		// This parses the text a second time, so the time printed above does not include this loop
		// or its output.
		for (CimObject obj : CimObject.fromXml(contents)) {
			System.out.println(obj);
			System.out.println("Children: "+obj.getChildren());
		}
	}
}
