/*
 * Builds a VBScript that connects to a WMI namespace on a host and echoes the connection's
 * authentication level, impersonation level and privileges. It then queries Win32_DiskDrive,
 * reports which VBScript type checks the result passes and echoes each object's text. Optionally
 * it also echoes the text of each object it references. The script is run with VBScript.runStdOut,
 * and the total run time is printed.
 */
package probetest;

import com.fennerix.discovery.probe.wmi.processor.vbscript.VBScript;

import java.io.IOException;

public class TestQueryWMI {
	public TestQueryWMI(String host, String namespace, String user, String pass, boolean runWithRef) throws IOException {
		String vbscript = "Set objSWbemLocator = CreateObject(\"WbemScripting.SWbemLocator\")\n";
		// With a null user the connection uses only host and namespace, and the password is
		// ignored.
		if (user != null) {
			vbscript += "Set objSWbemService = objSWbemLocator.ConnectServer(\""+host+"\", \""+namespace+"\", \""+user+"\", \""+pass+"\")\n";
		} else {
			vbscript += "Set objSWbemService = objSWbemLocator.ConnectServer(\""+host+"\", \""+namespace+"\")\n";
		}
		vbscript += "Wscript.Echo \"AuthenticationLevel: \"+CStr(objSWbemService.Security_.AuthenticationLevel)\n";
		vbscript += "Wscript.Echo \"ImpersonationLevel: \"+CStr(objSWbemService.Security_.ImpersonationLevel)\n";
		vbscript += "For Each obj in objSWbemService.Security_.privileges\n";
		vbscript += "Wscript.Echo \"priv: \"+obj.Name\n";
		vbscript += "Next\n";
		vbscript += "Set objects = objSWbemService.ExecQuery(\"SELECT * FROM Win32_DiskDrive\",,32)\n";
		vbscript += "Wscript.Echo TypeName(objects)\n";
		vbscript += "If IsNull(objects) Then\n";
		vbscript += " Wscript.Echo \"IsNull\"\n";
		vbscript += "End If\n";
		// An empty result ends the script with exit code 0, before the error check and the object
		// loop.
		vbscript += "If IsEmpty(objects) Then\n";
		vbscript += " Wscript.Echo \"IsEmpty\"\n";
		vbscript += " WScript.Quit 0\n";
		vbscript += "End If\n";
		vbscript += "If IsArray(objects) Then\n";
		vbscript += " Wscript.Echo \"IsArray\"\n";
		vbscript += "End If\n";
		vbscript += "If IsObject(objects) Then\n";
		vbscript += " Wscript.Echo \"IsObject\"\n";
		vbscript += "else\n";
		vbscript += " Wscript.Echo \"not IsObject \"+CStr(Err)\n";
		vbscript += "End If\n";
		// Any pending script error is printed with its number and description and then cleared,
		// before the loop runs.
		vbscript += "If Err <> 0 Then\n";
		vbscript += "  Wscript.Echo Err.Number & \" -- \" &  Err.Description\n";
		vbscript += "  Err.Clear\n";
		vbscript += "End If\n";
		vbscript += "For Each obj in objects\n";
		vbscript += "  Wscript.Echo obj.GetObjectText_ \n";
		// The reference loop is added only when runWithRef is true, so each object's text is
		// followed by the text of every object it references.
		if (runWithRef) {
			vbscript += "  For Each robj in obj.References_ \n";
			vbscript += "    Wscript.Echo robj.GetObjectText_ \n";
			vbscript += "  Next\n";
		}
		// The separator line marks where one disk drive's output, with its references, ends.
		vbscript += "  Wscript.Echo \"=======================================\" \n";
		vbscript += "Next\n";
		// The time covers the whole script run, including the connection, the query and all
		// echoes.
		long start = System.currentTimeMillis();
		VBScript.runStdOut(vbscript);
		long stop = System.currentTimeMillis();
		System.out.println("Took: "+(stop-start)+"ms");
	}
	
	public static void main(String[] args) {
		if (args.length < 1) throw new RuntimeException("Need at least host argument");
		// Two arguments are rejected, so the valid counts are one (host only) or three (host, user
		// and password).
		if (args.length > 1 && args.length < 3) throw new RuntimeException("Need pass if user is specified");
		
		try {
			// The namespace is fixed to root\cimv2 and runWithRef is false, so runs from the
			// command line never include references.
			new TestQueryWMI(args[0], "root\\cimv2", args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : null, false);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
