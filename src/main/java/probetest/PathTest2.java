/*
 * Reads the same path list as PathTest and builds a SplitPath directly from each line. It prints
 * the raw path and the SplitPath's string form.
 */
package probetest;

import com.fennerix.discovery.probe.wmi.SplitPath;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

public class PathTest2 {
	public String readContents(String path) throws IOException {
		File file = new File("test/" + path);
		BufferedReader r = new BufferedReader(new FileReader(file));
		String line = null;
		StringBuilder sb = new StringBuilder();
		while ((line = r.readLine()) != null) {
			sb.append(line).append('\n');
		}
		return sb.toString();
	}
	
	public static void main(String[] args) throws IOException {
		// The file is read through PathTest's readContents, not this class's own method, so it
		// comes from test/pathTest.txt.
		String contents = new PathTest().readContents("pathTest.txt").trim();
		StringTokenizer st = new StringTokenizer(contents,"\n");
		while (st.hasMoreTokens()) {
			String path = st.nextToken().trim();
			System.out.println("\nPath 1: "+path);
			// SplitPath is built straight from the trimmed path, with no object text around it.
			SplitPath p = new SplitPath(path);
			System.out.println("\nPath 2: "+p);
		}
	}
}
