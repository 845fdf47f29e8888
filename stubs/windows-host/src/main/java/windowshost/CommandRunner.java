// Stands in for the command interpreters of a Windows host's remote shell (cmd.exe, powershell.exe,
// cscript.exe) and its file system: runs the command lines the probe sends, keeps the files it
// writes in memory, and answers other commands from the inventory.
package windowshost;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class CommandRunner {
	private static final Charset ANSI = Charset.forName("windows-1252");
	private static final Pattern IF_EXIST = Pattern.compile("(?i)^if\\s+(not\\s+)?exist\\s+(\"[^\"]*\"|\\S+)\\s+(.*)$");
	private static final Pattern CONTENT = Pattern.compile("(?i)^(Set|Add)-Content -Value \"");
	private static final Pattern CONTENT_PATH = Pattern.compile("(?i)^\\s*-Path \"([^\"]*)\"\\s*$");
	private static final Pattern LIST = Pattern.compile("(?i)^Get-ChildItem \"([^\"]*)\" \\| Select-Object Name,Length$");
	private static final Pattern CLEAN = Pattern.compile("(?i)Get-ChildItem -Depth (\\d+) \"([^\"]*)\" -Include (\\S+) -Exclude (\\S+) \\| "
			+ "Where-Object \\{\\$_\\.LastWriteTime -lt \\(Get-Date\\)\\.AddHours\\((-?\\d+)\\)\\} \\| Remove-Item$");
	private static final Pattern WMI_OBJECT = Pattern.compile("(?i)^Get-WmiObject\\s+(?:-Class\\s+)?(\\w+)(?:\\s+-Namespace\\s+\"?([^\"\\s]+)\"?)?\\s*\\|\\s*ConvertTo-Xml\\s+-As\\s+Stream$");
	private static final String WINRS_CONFIG = "\r\ncfg                    : http://schemas.microsoft.com/wbem/wsman/1/config/winrs\r\n"
			+ "lang                   : en-US\r\nAllowRemoteShellAccess : true\r\nIdleTimeout            : 7200000\r\n"
			+ "MaxConcurrentUsers     : 10\r\nMaxShellRunTime        : 2147483647\r\nMaxProcessesPerShell   : 25\r\n"
			+ "MaxMemoryPerShellMB    : 1024\r\nMaxShellsPerUser       : " + WsmanService.MAX_SHELLS_PER_USER + "\r\n\r\n\r\n";

	private final Inventory inventory;
	/** Files and directories by lower-cased path: the path as written, and for files the text and last write time. */
	private final Map<String, HostFile> files = new ConcurrentHashMap<>();
	private final Map<String, String> dirs = new ConcurrentHashMap<>();

	CommandRunner(Inventory inventory) {
		this.inventory = inventory;
		mkdirs("C:\\Windows\\Temp");
		mkdirs(profile() + "\\AppData\\Local\\Temp");
	}

	/**
	 * The environment of a new shell: the user's usual variables plus the shell's own.
	 */
	Map<String, String> environment(Map<String, String> shellVariables) {
		Map<String, String> env = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		env.put("COMPUTERNAME", inventory.getComputerName());
		env.put("USERNAME", inventory.getUser());
		env.put("USERDOMAIN", inventory.getDomain());
		env.put("USERPROFILE", profile());
		env.put("SystemRoot", "C:\\Windows");
		env.put("windir", "C:\\Windows");
		env.put("TEMP", profile() + "\\AppData\\Local\\Temp");
		env.put("TMP", profile() + "\\AppData\\Local\\Temp");
		env.putAll(shellVariables);
		return env;
	}

	/**
	 * Runs a command line as cmd.exe /c would: parts joined by "&&" run while each exits with 0.
	 */
	Result run(String commandLine, Map<String, String> env) {
		Result result = new Result();
		for (String part : splitAnd(commandLine)) {
			result.exitCode = runOne(part.trim(), env, result);
			if (result.exitCode != 0) {
				break;
			}
		}
		return result;
	}

	private int runOne(String command, Map<String, String> env, Result result) {
		command = command.replaceFirst("(?i)\\s*<\\s*NUL\\s*$", "");
		String expanded = expand(command, Pattern.compile("%([^%]+)%"), env);
		List<String> args = tokens(expanded);
		String name = args.isEmpty() ? "" : args.get(0).toLowerCase(Locale.ROOT);
		if (name.equals("mode")) {
			return 0;
		}
		if (name.equals("echo") || name.equals("echo.")) {
			result.out(expanded.length() > 5 ? expanded.substring(5) : "", StandardCharsets.UTF_8);
			return 0;
		}
		if (name.equals("if")) {
			Matcher m = IF_EXIST.matcher(expanded);
			if (m.matches()) {
				boolean exists = exists(m.group(2).replace("\"", ""));
				return exists == (m.group(1) == null) ? runOne(m.group(3), env, result) : 0;
			}
		}
		if (name.equals("mkdir") || name.equals("md")) {
			for (String dir : args.subList(1, args.size())) {
				if (exists(dir)) {
					result.err("A subdirectory or file " + dir + " already exists.", StandardCharsets.UTF_8);
					return 1;
				}
				mkdirs(dir);
			}
			return 0;
		}
		if (name.equals("del") || name.equals("erase")) {
			for (String file : args.subList(1, args.size())) {
				if (files.remove(key(file)) == null) {
					result.err("Could Not Find " + normalize(file), StandardCharsets.UTF_8);
				}
			}
			return 0;
		}
		if (name.equals("powershell") || name.equals("powershell.exe")) {
			for (int i = 1; i + 1 < args.size(); i++) {
				if (args.get(i).equalsIgnoreCase("-encodedcommand") || args.get(i).equalsIgnoreCase("-enc")) {
					String script = new String(Base64.getDecoder().decode(args.get(i + 1)), StandardCharsets.UTF_16LE);
					return powerShell(script.trim(), env, result);
				}
			}
		}
		if (name.equals("cscript") || name.equals("cscript.exe")) {
			return cscript(args, env, result);
		}
		String output = inventory.getCommandOutput(command);
		if (output != null) {
			result.out(output, StandardCharsets.UTF_8);
			return 0;
		}
		result.err("'" + (args.isEmpty() ? command : args.get(0)) + "' is not recognized as an internal or external command,\r\n"
				+ "operable program or batch file.", StandardCharsets.UTF_8);
		return 1;
	}

	private int powerShell(String script, Map<String, String> env, Result result) {
		Pattern envPattern = Pattern.compile("(?i)\\$env:([A-Za-z_][A-Za-z0-9_]*)");
		Matcher m = CONTENT.matcher(script);
		if (m.lookingAt()) {
			StringBuilder value = new StringBuilder();
			int i = readPsString(script, m.end(), value);
			Matcher path = CONTENT_PATH.matcher(script.substring(i));
			if (path.matches()) {
				String file = normalize(expand(path.group(1), envPattern, env));
				if (!dirs.containsKey(key(parent(file)))) {
					result.err(m.group(1) + "-Content : Could not find a part of the path '" + file + "'.", StandardCharsets.UTF_8);
					return 1;
				}
				HostFile old = files.get(key(file));
				String text = (m.group(1).equalsIgnoreCase("Add") && old != null ? old.text : "") + value + "\r\n";
				files.put(key(file), new HostFile(file, text));
				return 0;
			}
		}
		if (script.contains("Get-WSManInstance winrm/config/winrs")) {
			result.out(WINRS_CONFIG, StandardCharsets.UTF_8);
			return 0;
		}
		m = LIST.matcher(script);
		if (m.matches()) {
			return list(normalize(expand(m.group(1), envPattern, env)), result);
		}
		m = CLEAN.matcher(script);
		if (m.find()) {
			String dir = normalize(expand(m.group(2), envPattern, env));
			if (!dirs.containsKey(key(dir))) {
				result.err("Get-ChildItem : Cannot find path '" + expand(m.group(2), envPattern, env) + "' because it does not exist.", StandardCharsets.UTF_8);
				return 1;
			}
			int depth = Integer.parseInt(m.group(1));
			long before = System.currentTimeMillis() + Long.parseLong(m.group(5)) * 3600000L;
			Pattern include = glob(m.group(3));
			Pattern exclude = glob(m.group(4));
			files.values().removeIf(f -> f.path.regionMatches(true, 0, dir + "\\", 0, dir.length() + 1)
					&& f.path.substring(dir.length() + 1).split("\\\\").length <= depth + 1
					&& include.matcher(f.name()).matches() && !exclude.matcher(f.name()).matches() && f.written < before);
			return 0;
		}
		m = WMI_OBJECT.matcher(script);
		if (m.matches()) {
			String namespace = m.group(2) != null ? m.group(2) : "root\\cimv2";
			result.out(toXml(namespace, m.group(1), inventory.getInstances(namespace, m.group(1))), StandardCharsets.UTF_8);
			return 0;
		}
		String output = inventory.getCommandOutput(script);
		if (output != null) {
			result.out(output, StandardCharsets.UTF_8);
			return 0;
		}
		String term = script.split("\\s+", 2)[0];
		result.err(term + " : The term '" + term + "' is not recognized as the name of a cmdlet, function, script file, or operable program. "
				+ "Check the spelling of the name, or if a path was included, verify that the path is correct and try again.", StandardCharsets.UTF_8);
		return 1;
	}

	/**
	 * cscript &lt;file&gt; [//U] [//NoLogo]: runs the stored script; //U writes UTF-16LE.
	 */
	private int cscript(List<String> args, Map<String, String> env, Result result) {
		Charset charset = StandardCharsets.UTF_8;
		String file = null;
		for (String arg : args.subList(1, args.size())) {
			if (arg.equalsIgnoreCase("//U")) {
				charset = StandardCharsets.UTF_16LE;
			} else if (!arg.startsWith("//") && file == null) {
				file = normalize(arg);
			}
		}
		HostFile script = file != null ? files.get(key(file)) : null;
		if (script == null) {
			result.err("Input Error: Can not find script file \"" + file + "\".", charset);
			return 1;
		}
		StringBuilder out = new StringBuilder();
		StringBuilder err = new StringBuilder();
		int exitCode = new ScriptHost(inventory).run(script.text, env, out, err);
		result.stdout.writeBytes(out.toString().getBytes(charset));
		result.stderr.writeBytes(err.toString().getBytes(charset));
		return exitCode;
	}

	/**
	 * Get-ChildItem "dir" | Select-Object Name,Length, formatted as a table.
	 */
	private int list(String dir, Result result) {
		if (!dirs.containsKey(key(dir))) {
			result.err("Get-ChildItem : Cannot find path '" + dir + "' because it does not exist.", StandardCharsets.UTF_8);
			return 1;
		}
		Map<String, String> rows = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (String sub : dirs.values()) {
			if (parent(sub).equalsIgnoreCase(dir)) {
				rows.put(sub.substring(dir.length() + 1), "");
			}
		}
		for (HostFile f : files.values()) {
			if (parent(f.path).equalsIgnoreCase(dir)) {
				rows.put(f.name(), String.valueOf(f.text.getBytes(ANSI).length));
			}
		}
		if (rows.isEmpty()) {
			return 0;
		}
		int width = Math.max(4, rows.keySet().stream().mapToInt(String::length).max().getAsInt());
		StringBuilder table = new StringBuilder("\r\n").append(String.format("%-" + width + "s %6s\r\n%-" + width + "s %6s\r\n", "Name", "Length", "----", "------"));
		rows.forEach((name, length) -> table.append(String.format("%-" + width + "s %6s\r\n", name, length)));
		result.out(table.append("\r\n\r\n").toString(), StandardCharsets.UTF_8);
		return 0;
	}

	/**
	 * ConvertTo-Xml -As Stream of WMI instances, one line per string the stream writes.
	 */
	private static String toXml(String namespace, String className, List<Map<String, Object>> instances) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<Objects>\r\n");
		for (Map<String, Object> instance : instances) {
			xml.append("  <Object Type=\"System.Management.ManagementObject#").append(escape(namespace + "\\" + className)).append("\">\r\n");
			for (Map.Entry<String, Object> property : instance.entrySet()) {
				Object value = property.getValue();
				if (value == null) {
					continue;
				}
				xml.append("    <Property Name=\"").append(escape(property.getKey())).append("\" Type=\"");
				if (value instanceof List || value instanceof Object[]) {
					List<?> items = value instanceof List ? (List<?>) value : List.of((Object[]) value);
					String type = items.isEmpty() ? "System.String" : typeOf(items.get(0));
					xml.append(type).append("[]\">\r\n");
					for (Object item : items) {
						xml.append("      <Property Type=\"").append(type).append("\">").append(escape(String.valueOf(item))).append("</Property>\r\n");
					}
					xml.append("    </Property>\r\n");
				} else {
					xml.append(typeOf(value)).append("\">").append(escape(String.valueOf(value))).append("</Property>\r\n");
				}
			}
			xml.append("  </Object>\r\n");
		}
		return xml.append("</Objects>\r\n").toString();
	}

	private static String typeOf(Object value) {
		if (value instanceof Boolean) {
			return "System.Boolean";
		} else if (value instanceof Long) {
			return "System.UInt64";
		} else if (value instanceof Number) {
			return value instanceof Double || value instanceof Float ? "System.Double" : "System.UInt32";
		}
		return "System.String";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Reads a PowerShell double-quoted string from after its opening quote into value (backtick
	 * escapes, "" for a quote); returns the index after the closing quote.
	 */
	private static int readPsString(String text, int i, StringBuilder value) {
		while (i < text.length()) {
			char c = text.charAt(i++);
			if (c == '`' && i < text.length()) {
				char e = text.charAt(i++);
				value.append(e == 'n' ? '\n' : e == 'r' ? '\r' : e == 't' ? '\t' : e == '0' ? '\0' : e);
			} else if (c == '"' && i < text.length() && text.charAt(i) == '"') {
				value.append('"');
				i++;
			} else if (c == '"') {
				break;
			} else {
				value.append(c);
			}
		}
		return i;
	}

	private static List<String> splitAnd(String line) {
		List<String> parts = new ArrayList<>();
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < line.length(); i++) {
			if (line.charAt(i) == '"') {
				quoted = !quoted;
			} else if (!quoted && line.startsWith("&&", i)) {
				parts.add(line.substring(start, i));
				start = i + 2;
				i++;
			}
		}
		parts.add(line.substring(start));
		return parts;
	}

	private static List<String> tokens(String line) {
		List<String> tokens = new ArrayList<>();
		Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
		while (m.find()) {
			tokens.add(m.group(1) != null ? m.group(1) : m.group(2));
		}
		return tokens;
	}

	private static String expand(String text, Pattern variable, Map<String, String> env) {
		Matcher m = variable.matcher(text);
		StringBuilder expanded = new StringBuilder();
		while (m.find()) {
			String value = env.get(m.group(1));
			m.appendReplacement(expanded, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		return m.appendTail(expanded).toString();
	}

	private static Pattern glob(String pattern) {
		return Pattern.compile(("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"), Pattern.CASE_INSENSITIVE);
	}

	private String profile() {
		return "C:\\Users\\" + inventory.getUser();
	}

	private boolean exists(String path) {
		return dirs.containsKey(key(path)) || files.containsKey(key(path));
	}

	private void mkdirs(String path) {
		for (String dir = normalize(path); !dir.isEmpty(); dir = parent(dir)) {
			dirs.put(key(dir), dir);
		}
	}

	private static String normalize(String path) {
		String p = path.replace('/', '\\').replaceAll("\\\\+", "\\\\");
		return p.endsWith("\\") ? p.substring(0, p.length() - 1) : p;
	}

	private static String parent(String path) {
		int at = path.lastIndexOf('\\');
		return at < 0 ? "" : path.substring(0, at);
	}

	private static String key(String path) {
		return normalize(path).toLowerCase(Locale.ROOT);
	}

	private static class HostFile {
		final String path;
		final String text;
		final long written = System.currentTimeMillis();

		HostFile(String path, String text) {
			this.path = path;
			this.text = text;
		}

		String name() {
			return path.substring(path.lastIndexOf('\\') + 1);
		}
	}

	/**
	 * Output of a command line: stdout and stderr bytes and the exit code.
	 */
	static class Result {
		final ByteArrayOutputStream stdout = new ByteArrayOutputStream();
		final ByteArrayOutputStream stderr = new ByteArrayOutputStream();
		int exitCode;

		void out(String text, Charset charset) {
			stdout.writeBytes(line(text).getBytes(charset));
		}

		void err(String text, Charset charset) {
			stderr.writeBytes(line(text).getBytes(charset));
		}

		private static String line(String text) {
			return text.endsWith("\n") ? text : text + "\r\n";
		}
	}
}
