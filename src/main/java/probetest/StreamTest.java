/*
 * Writes a VBScript to a temporary file that prints test lines to standard output and standard
 * error, then tries a WMI connection. It runs the script with cscript, waits for it to end, then
 * reads the process streams as UTF-16LE and prints the raw lines.
 */
package probetest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class StreamTest {

	public static void main(String[] args) {
		
		String vbsName = null;
		String vbs = "Set objSWbemLocator = CreateObject(\"WbemScripting.SWbemLocator\")\n";
		vbs += "Const wbemConnectFlagUseMaxWait = 128\n";
		vbs += "WScript.StdOut.WriteLine \"Test Out\"\n";
		vbs += "WScript.StdErr.WriteLine \"Test Error\"\n";
		// With On Error Resume Next the script keeps going after a failed connect, so the error
		// description goes to standard error, followed by the last test line.
		vbs += "On Error Resume Next\n";
		// The host comes from the streamtest.host system property, with a built-in default when
		// the property is not set.
		vbs += "Set objSWbemService = objSWbemLocator.ConnectServer(\"" + System.getProperty("streamtest.host", "192.168.11.1") + "\", \"root\\cimv2\", \"CORP\\Administrator\", \"Bad\",,,wbemConnectFlagUseMaxWait)\n";
		vbs += "If Err.Number <> 0 Then\n";
		vbs += "WScript.StdErr.WriteLine Err.Description\n";
		vbs += "Err.Clear\n";
		vbs += "End If\n";
		vbs += "WScript.StdErr.WriteLine \"Test Error 2\"\n";
		
		try {
			File vbScript = File.createTempFile("script", ".vbs");
			// The temporary file is removed only when the JVM exits normally.
			vbScript.deleteOnExit();
			vbsName = vbScript.getPath();
			FileWriter fw = new FileWriter(vbScript);
			fw.write(vbs);
			fw.close();
			// The //U switch makes cscript write Unicode output, which is why both streams are
			// decoded as UTF-16LE.
			String[] cmd = {"cscript", vbsName, "//U"};
			ProcessBuilder probuilder = new ProcessBuilder(cmd);
			// With the error stream merged into standard output, getErrorStream gives an empty
			// stream, so all script output shows up in the second read.
			probuilder.redirectErrorStream(true);
			
			Process process = probuilder.start();

			process.waitFor();
			
			InputStream is = process.getErrorStream();
			readAll(is, "UTF-16LE");
			is = process.getInputStream();
			readAll(is,"UTF-16LE");
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Reads the stream to its end as lines and prints them as one list. A null encoding falls back
	 * to the platform default charset.
	 */
	private static void readAll(InputStream is, String enc) throws IOException {
		BufferedReader br = null;
		if (enc != null) br = new BufferedReader(new InputStreamReader(is, enc));
		else br = new BufferedReader(new InputStreamReader(is));
		String line;
		List<String> lines = new ArrayList<String>();
		while ((line = br.readLine()) != null) lines.add(line);
		br.close();
		System.out.println("Raw: "+lines);
	}

}
