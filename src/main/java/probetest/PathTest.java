/*
 * Reads one object path per line from test/pathTest.txt and wraps each path in a WmiObject with
 * fixed object text. It prints the raw path and the result of getSplitPath, so the split can be
 * checked line by line.
 */
package probetest;

import com.fennerix.discovery.probe.wmi.WmiObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

public class PathTest {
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
		String contents = new PathTest().readContents("pathTest.txt").trim();
		// StringTokenizer treats runs of newlines as one delimiter, so blank lines in the file
		// give no tokens.
		StringTokenizer st = new StringTokenizer(contents,"\n");
		while (st.hasMoreTokens()) {
			String path = st.nextToken().trim();
			System.out.println("\nPath1: "+path);
			// The object text is the same for every line, so only the path changes what
			// getSplitPath prints.
			WmiObject w = new WmiObject(path,"instance of MSiSCSIInitiator_SessionClass\n{ testAttribute = \"Hej\";\n};");
			System.out.println("Path2: "+w.getSplitPath());
		}
	}
}
