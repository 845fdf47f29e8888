// Stands in for cscript.exe, the console Windows Script Host: started by the cscript launcher beside
// the inventory, it runs a script file through ScriptHost and writes what the script prints as
// cscript does (//U: UTF-16LE, else the platform charset; //NoLogo: no banner).
package windowshost;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class CScript {

	/** Arguments: the inventory file, then cscript's (host options start with //, the first other one is the script file). */
	public static void main(String[] args) throws IOException {
		boolean unicode = false;
		boolean logo = true;
		String file = null;
		for (int i = 1; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("//U")) {
				unicode = true;
			} else if (args[i].equalsIgnoreCase("//NoLogo")) {
				logo = false;
			} else if (!args[i].startsWith("//") && file == null) {
				file = args[i];
			}
		}
		StringBuilder out = new StringBuilder();
		StringBuilder err = new StringBuilder();
		if (logo) {
			out.append("Microsoft (R) Windows Script Host Version 5.812\r\nCopyright (C) Microsoft Corporation. All rights reserved.\r\n\r\n");
		}
		String script = new String(Files.readAllBytes(Paths.get(file)), Charset.defaultCharset());
		int exitCode = new ScriptHost(Inventory.load(Paths.get(args[0]))).run(script, System.getenv(), out, err);
		Charset charset = unicode ? StandardCharsets.UTF_16LE : Charset.defaultCharset();
		System.out.write(out.toString().getBytes(charset));
		System.out.flush();
		System.err.write(err.toString().getBytes(charset));
		System.err.flush();
		System.exit(exitCode);
	}
}
