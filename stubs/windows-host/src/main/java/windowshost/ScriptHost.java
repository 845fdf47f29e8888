// Stands in for a Windows machine's script host (cscript) running the project's WMI scripts: it
// reads from a script what the script asks WMI, the registry or the Task Scheduler, answers it
// from the inventory and prints what the script would print. It is no VBScript interpreter; it
// knows the shapes of the scripts in global/vbscript and of the project's inline scripts.
package windowshost;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScriptHost {

	private static final int ACCESS_DENIED = 0x80070005;
	private static final int RPC_UNAVAILABLE = 0x800706BA;
	private static final int NOT_FOUND = 0x80041002;
	private static final int NOT_SUPPORTED = 0x8004100C;
	private static final int INVALID_NAMESPACE = 0x8004100E;
	private static final int INVALID_CLASS = 0x80041010;
	private static final int INVALID_QUERY = 0x80041017;

	private static final Pattern SINGLE_CALL = Pattern.compile("^\\s*Set colObjects = objSWbemService\\.(\\w+)\\((.*)\\)\\s*$", Pattern.MULTILINE);
	private static final Pattern STORE_RESULTS = Pattern.compile("^\\s*Call StoreResults\\((.*)\\)\\s*$", Pattern.MULTILINE);
	private static final Pattern SERVICE_CALL = Pattern.compile("^\\s*objSWbemService\\.(\\w+)\\((.*)\\)\\s*$", Pattern.DOTALL);
	private static final Pattern OUTPUT_CLASS = Pattern.compile("\"StdRegProv ([^\"\\s]+)\"");
	private static final Pattern METHOD_RESULT = Pattern.compile("Call PrintResult\\(\"(\\w+)\"");
	private static final Pattern SELECT = Pattern.compile("^\\s*SELECT\\s+(.+?)\\s+FROM\\s+(\\S+)(?:\\s+WHERE\\s+(.+?))?\\s*$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern PATH = Pattern.compile("(?s)^(?:\\\\\\\\[^\\\\]+\\\\[^:]+:)?[A-Za-z_]\\w*\\.[A-Za-z_]\\w*=.*");
	private static final Pattern TERM = Pattern.compile("(?s)^([A-Za-z_]\\w*)((?:\\.[A-Za-z_]\\w*)*)\\s*(?:\\((.*)\\))?$");
	private static final Pattern FOR_EACH = Pattern.compile("(?i)^for each\\s+(\\w+)\\s+in\\s+(.+)$");
	private static final Pattern WRITE = Pattern.compile("(?i)^wscript\\.(?:(stdout|stderr)\\.(writeline|write)|(echo))\\b\\s*(.*)$");
	private static final Pattern QUIT = Pattern.compile("(?i)^wscript\\.quit\\b\\s*(.*)$");
	private static final Pattern ASSIGN = Pattern.compile("(?i)^(?:set\\s+|const\\s+)?([A-Za-z_]\\w*)\\s*=\\s*(.+)$");

	private final Inventory inventory;
	private final Map<String, Inventory.Instance> instancesByPath = new HashMap<>();

	public ScriptHost(Inventory inventory) {
		this.inventory = inventory;
		for (Inventory.Instance instance : inventory.allInstances()) {
			if (!instance.path.isEmpty()) {
				instancesByPath.putIfAbsent(normalizePath(instance.path), instance);
			}
		}
	}

	/**
	 * Runs a script as cscript would. The environment holds the variables the caller set (the
	 * project passes the password in vspass). Returns the exit code.
	 */
	public int run(String scriptText, Map<String, String> env, StringBuilder out, StringBuilder err) {
		return new Run(scriptText, env != null ? env : Collections.<String, String>emptyMap(), out, err).run();
	}

	/** A failed WMI call: the Err.Number, Err.Source and Err.Description a script sees. */
	private static class WmiException extends Exception {
		private static final long serialVersionUID = 1L;
		final int number;
		final String source;
		final String description;

		WmiException(int number, String source, String description) {
			super(description);
			this.number = number;
			this.source = source;
			this.description = description;
		}
	}

	/** A class as WMI returns it for SubclassesOf and meta_class queries. */
	private static class ClassObject {
		final String namespace;
		final String name;

		ClassObject(String namespace, String name) {
			this.namespace = namespace;
			this.name = name;
		}
	}

	private class Run {
		private final String script;
		private final List<String> lines;
		private final Map<String, String> env;
		private final StringBuilder out;
		private final StringBuilder err;

		Run(String script, Map<String, String> env, StringBuilder out, StringBuilder err) {
			this.script = script;
			this.lines = Arrays.asList(script.split("\r?\n", -1));
			this.env = env;
			this.out = out;
			this.err = err;
		}

		int run() {
			if (script.contains("Sub StoreResults(")) {
				return multiCommand();
			}
			if (script.contains("Sub EnumerateKey(")) {
				return registry();
			}
			if (script.contains("Schedule.Service")) {
				return tasks();
			}
			if (script.contains("Sub PrintShare(")) {
				return shares();
			}
			if (script.contains("MIIS_ManagementAgent")) {
				return identityIntegrationServer();
			}
			Matcher single = SINGLE_CALL.matcher(script);
			if (single.find()) {
				return singleCommand(single.group(1), single.group(2));
			}
			return new Walker().run();
		}

		// --- the scripts of global/vbscript ---

		private int singleCommand(String command, String parameters) {
			String namespace;
			try {
				namespace = connectScript();
			} catch (WmiException e) {
				return fail(e);
			}
			writeLine(out, "[SCRIPT_STARTED]");
			try {
				printObjects(call(namespace, command, arguments(parameters)));
			} catch (WmiException e) {
				writeLine(out, errorLine(e));
			}
			writeLine(out, "[SCRIPT_FINISHED]");
			return 0;
		}

		private int multiCommand() {
			String namespace;
			try {
				namespace = connectScript();
			} catch (WmiException e) {
				return fail(e);
			}
			writeLine(out, "[SCRIPT_STARTED]");
			Matcher m = STORE_RESULTS.matcher(script);
			while (m.find()) {
				List<String> args = splitArguments(m.group(1));
				Matcher call = SERVICE_CALL.matcher(args.size() == 2 ? args.get(1) : "");
				if (!call.matches()) {
					continue;
				}
				String debugLine = unquote(args.get(0).trim());
				writeLine(out, "PRINT-START:[Time:" + clock() + " Command:" + debugLine + "]");
				try {
					printObjects(call(namespace, call.group(1), arguments(call.group(2))));
				} catch (WmiException e) {
					writeLine(out, errorLine(e));
				}
				writeLine(out, "PRINT-END:[Time:" + clock() + " Command:" + debugLine + "]");
			}
			writeLine(out, "[SCRIPT_FINISHED]");
			return 0;
		}

		private int registry() {
			try {
				connectScript();
			} catch (WmiException e) {
				return fail(e);
			}
			writeLine(out, "[SCRIPT_STARTED]");
			String key = assigned("strKeyPath");
			if (!key.isEmpty() && !key.endsWith("\\")) {
				key += "\\";
			}
			Matcher className = OUTPUT_CLASS.matcher(script);
			className.find();
			enumerateKey(assigned("strHive"), key, 0, Integer.parseInt(assigned("intMaxDepth")), className.group(1),
					Pattern.compile(assigned("objPathFilter.Pattern"), Pattern.CASE_INSENSITIVE),
					Pattern.compile(assigned("objNameFilter.Pattern"), Pattern.CASE_INSENSITIVE));
			writeLine(out, "[SCRIPT_FINISHED]");
			return 0;
		}

		private void enumerateKey(String hive, String path, int depth, int maxDepth, String className, Pattern pathFilter, Pattern nameFilter) {
			Inventory.RegistryKey key = inventory.registryKey(hive, path);
			if (key == null) {
				return;
			}
			if (pathFilter.matcher(path).find()) {
				writeLine(out, "Path: " + path);
				writeLine(out, "StdRegProv " + className);
				writeLine(out, "{");
				for (Map.Entry<String, Inventory.RegistryValue> value : key.values.entrySet()) {
					if (!value.getKey().equals("@") && nameFilter.matcher(value.getKey()).find()) {
						writeLine(out, "  " + value.getKey() + " = " + registryText(value.getValue()) + ";");
					}
				}
				writeLine(out, "};");
			}
			if (maxDepth >= 0 && depth >= maxDepth) {
				return;
			}
			for (String subKey : key.subKeys) {
				enumerateKey(hive, path + subKey + "\\", depth + 1, maxDepth, className, pathFilter, nameFilter);
			}
		}

		private int tasks() {
			String user = assigned("strUser");
			String domain = assigned("strDomain");
			WmiException error = reach(assigned("strComputer"));
			if (error == null && !user.isEmpty()) {
				error = logon(assigned("strComputer"), domain.isEmpty() ? user : domain + "\\" + user, envPassword());
			}
			if (error != null) {
				writeLine(err, "Schedule.Service: " + error.description);
				return error.number;
			}
			writeLine(out, "[SCRIPT_STARTED]");
			Matcher className = OUTPUT_CLASS.matcher(script);
			className.find();
			printTaskFolder("", className.group(1));
			writeLine(out, "[SCRIPT_FINISHED]");
			return 0;
		}

		private void printTaskFolder(String folder, String className) {
			Map<String, String> subFolders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			for (Map<String, Object> task : inventory.tasks()) {
				String path = (String) task.get("Path");
				String taskFolder = path.substring(0, path.lastIndexOf('\\'));
				if (taskFolder.equalsIgnoreCase(folder)) {
					writeLine(out, "Path: " + path);
					writeLine(out, "StdRegProv " + className);
					writeLine(out, "{");
					writeLine(out, "  Name = " + quote(String.valueOf(task.get("Name"))) + ";");
					writeLine(out, "  Enabled = " + quote(Boolean.FALSE.equals(task.get("Enabled")) ? "False" : "True") + ";");
					writeLine(out, "  State = " + taskValue(task, "State", 3L) + ";");
					writeLine(out, "  LastRunTime = " + quote(String.valueOf(taskValue(task, "LastRunTime", ""))) + ";");
					writeLine(out, "  NextRunTime = " + quote(String.valueOf(taskValue(task, "NextRunTime", ""))) + ";");
					writeLine(out, "  LastTaskResult = " + taskValue(task, "LastTaskResult", 0L) + ";");
					writeLine(out, "  NumberOfMissedRuns = " + taskValue(task, "NumberOfMissedRuns", 0L) + ";");
					writeLine(out, "  XML = " + quote(String.valueOf(taskValue(task, "XML", "")).replace("\r", "").replace("\n", "")) + ";");
					writeLine(out, "};");
				} else if (taskFolder.toLowerCase(Locale.ROOT).startsWith(folder.toLowerCase(Locale.ROOT) + "\\")) {
					int end = taskFolder.indexOf('\\', folder.length() + 1);
					String subFolder = end < 0 ? taskFolder : taskFolder.substring(0, end);
					subFolders.putIfAbsent(subFolder, subFolder);
				}
			}
			for (String subFolder : subFolders.values()) {
				printTaskFolder(subFolder, className);
			}
		}

		private Object taskValue(Map<String, Object> task, String name, Object defaultValue) {
			Object value = task.get(name);
			return value != null ? value : defaultValue;
		}

		private int shares() {
			String namespace;
			try {
				namespace = connectScript();
			} catch (WmiException e) {
				return fail(e);
			}
			writeLine(out, "[SCRIPT_STARTED]");
			String shareName = assigned("strShareName");
			if (shareName == null) {
				for (Inventory.Instance share : inventory.instances(namespace, "Win32_Share")) {
					printShare(namespace, share);
				}
			} else {
				Inventory.Instance share = find(namespace, "Win32_Share", "Name", unescape(shareName));
				if (share == null) {
					writeLine(out, errorLine(new WmiException(NOT_FOUND, "SWbemServicesEx", "Not found ")));
				} else {
					printShare(namespace, share);
				}
			}
			writeLine(out, "[SCRIPT_FINISHED]");
			return 0;
		}

		private void printShare(String namespace, Inventory.Instance share) {
			String name = String.valueOf(Inventory.property(share.properties, "Name"));
			writeLine(out, "<OBJECT CLASS=\"Win32_Share\">");
			writeLine(out, cimXml(share.className, share.properties));
			for (Inventory.Instance directory : associators(namespace, share, "Win32_ShareToDirectory")) {
				writeLine(out, "<OBJECT CLASS=\"Win32_Directory\">");
				writeLine(out, cimXml(directory.className, directory.properties));
				Inventory.Instance setting = find(namespace, "Win32_LogicalFileSecuritySetting", "Path", String.valueOf(Inventory.property(directory.properties, "Name")));
				if (setting != null) {
					printSecurity(setting);
				}
				writeLine(out, "</OBJECT>");
			}
			Inventory.Instance setting = find(namespace, "Win32_LogicalShareSecuritySetting", "Name", name);
			if (setting != null) {
				printSecurity(setting);
			}
			for (Inventory.Instance connection : inventory.instances(namespace, "Win32_ServerConnection")) {
				if (name.equalsIgnoreCase(String.valueOf(Inventory.property(connection.properties, "ShareName")))) {
					writeLine(out, "<OBJECT CLASS=\"Win32_ServerConnection\">");
					writeLine(out, cimXml(connection.className, connection.properties));
					writeLine(out, "</OBJECT>");
				}
			}
			writeLine(out, "</OBJECT>");
		}

		@SuppressWarnings("unchecked")
		private void printSecurity(Inventory.Instance setting) {
			writeLine(out, "<OBJECT CLASS=\"" + setting.className + "\">");
			writeLine(out, cimXml(setting.className, setting.properties));
			Object descriptor = setting.methodResults.get("GetSecurityDescriptor");
			if (descriptor instanceof Map) {
				Map<String, Object> map = (Map<String, Object>) descriptor;
				Object dacl = map.get("DACL");
				if (dacl == null) {
					writeLine(out, "<OBJECT CLASS=\"NULLDACL\"></OBJECT>");
				} else {
					for (Object ace : (List<Object>) dacl) {
						writeLine(out, "<OBJECT CLASS=\"Win32_ACE\">");
						writeLine(out, cimXml((Map<String, Object>) ace));
						writeLine(out, "</OBJECT>");
					}
				}
				for (String owner : new String[] { "Owner", "Group" }) {
					if (map.get(owner) instanceof Map) {
						String objectClass = owner.equals("Owner") ? "SECOWNER" : "SECGROUP";
						writeLine(out, "<OBJECT CLASS=\"" + objectClass + "\">");
						writeLine(out, cimXml((Map<String, Object>) map.get(owner)));
						writeLine(out, "</OBJECT>");
					}
				}
			}
			writeLine(out, "</OBJECT>");
		}

		private int identityIntegrationServer() {
			String namespace;
			try {
				namespace = connectScript();
			} catch (WmiException e) {
				return fail(e);
			}
			writeLine(out, "[SCRIPT_STARTED]");
			if (!classExists(namespace, "MIIS_ManagementAgent")) {
				writeLine(out, errorLine(new WmiException(INVALID_CLASS, "SWbemObjectSet", "Invalid class ")));
			} else {
				for (Inventory.Instance agent : inventory.instances(namespace, "MIIS_ManagementAgent")) {
					writeLine(out, "<OBJECT CLASS=\"MIIS_ManagementAgent\">");
					writeLine(out, cimXml(agent.className, agent.properties));
					Matcher method = METHOD_RESULT.matcher(script);
					while (method.find()) {
						Object result = agent.methodResults.get(method.group(1));
						if (result != null) {
							writeLine(out, "<OBJPROPERTY NAME=\"" + method.group(1) + "\">" + xml(text(result)) + "</OBJPROPERTY>");
						}
					}
					writeLine(out, "</OBJECT>");
				}
			}
			writeLine(out, "[SCRIPT_FINISHED]");
			return 0;
		}

		/** Connects as the scripts of global/vbscript do; returns the namespace. */
		private String connectScript() throws WmiException {
			String user = assigned("strUser");
			return connect(assigned("strComputer"), assigned("strNamespace"), user, user == null || user.isEmpty() ? "" : envPassword());
		}

		private int fail(WmiException e) {
			writeLine(err, e.source + ": " + e.description);
			return e.number;
		}

		private String errorLine(WmiException e) {
			return "ERROR-OCCURED:[" + String.format("%X", e.number) + " " + e.source + ": " + e.description + "]";
		}

		private void printObjects(List<Object> objects) {
			for (Object object : objects) {
				writeLine(out, "Path: " + pathOf(object));
				writeLine(out, mofText(object));
			}
		}

		/** The string or number assigned to a name in the script (name = "text"), or null. */
		private String assigned(String name) {
			Matcher m = Pattern.compile("^\\s*" + Pattern.quote(name) + "\\s*=\\s*(\".*\"|-?[0-9]+)\\s*$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE).matcher(script);
			if (!m.find()) {
				return null;
			}
			return unquote(m.group(1));
		}

		/** The password the project passes in the environment variable vspass as comma-separated UTF-16 code units. */
		private String envPassword() {
			String encoded = null;
			for (Map.Entry<String, String> entry : env.entrySet()) {
				if (entry.getKey().equalsIgnoreCase("vspass")) {
					encoded = entry.getValue();
				}
			}
			StringBuilder password = new StringBuilder();
			if (encoded != null && !encoded.isEmpty()) {
				for (String code : encoded.split(",")) {
					password.append((char) Integer.parseInt(code.trim()));
				}
			}
			return password.toString();
		}

		// --- the project's inline scripts ---

		/**
		 * Steps through a plain script: assignments, If/Else blocks, For Each loops, output,
		 * WScript.Quit and On Error Resume Next, with the few expressions the project's inline
		 * scripts use. Function and Sub bodies are passed over; a password passed in a variable is
		 * the one decoded from vspass.
		 */
		private class Walker {
			private final Map<String, Object> variables = new HashMap<>();
			private boolean resumeNext;
			private WmiException error;

			int run() {
				try {
					block(0, lines.size());
				} catch (Quit quit) {
					return quit.code;
				} catch (ScriptError e) {
					writeLine(err, "script.vbs(" + e.line + ", 1) " + e.error.source + ": " + e.error.description);
					return 1;
				}
				return 0;
			}

			private void block(int from, int to) {
				int i = from;
				while (i < to) {
					String line = lines.get(i).trim();
					String lower = line.toLowerCase(Locale.ROOT);
					if (line.isEmpty() || line.startsWith("'")) {
						i++;
					} else if (lower.startsWith("function ") || lower.startsWith("sub ")) {
						i = blockEnd(i, lower.startsWith("sub ") ? "end sub" : "end function", null, to) + 1;
					} else if (lower.startsWith("if ") && lower.endsWith(" then")) {
						int end = blockEnd(i, "end if", "if ", to);
						int otherwise = -1;
						int depth = 0;
						for (int j = i + 1; j < end; j++) {
							String inner = lines.get(j).trim().toLowerCase(Locale.ROOT);
							if (inner.startsWith("if ") && inner.endsWith(" then")) {
								depth++;
							} else if (inner.startsWith("end if")) {
								depth--;
							} else if (depth == 0 && inner.equals("else")) {
								otherwise = j;
							}
						}
						Boolean condition = condition(line.substring(3, line.length() - 5).trim(), i);
						if (Boolean.TRUE.equals(condition)) {
							block(i + 1, otherwise >= 0 ? otherwise : end);
						} else if (Boolean.FALSE.equals(condition) && otherwise >= 0) {
							block(otherwise + 1, end);
						}
						i = end + 1;
					} else if (lower.startsWith("for each ")) {
						int end = blockEnd(i, "next", "for ", to);
						Matcher m = FOR_EACH.matcher(line);
						Object collection = m.matches() ? evaluate(m.group(2), i) : null;
						if (collection instanceof List) {
							for (Object item : (List<?>) collection) {
								variables.put(m.group(1).toLowerCase(Locale.ROOT), item);
								block(i + 1, end);
							}
						}
						i = end + 1;
					} else {
						statement(line, i);
						i++;
					}
				}
			}

			/** The line that closes the block opened at start, counting nested blocks that open with the given start. */
			private int blockEnd(int start, String end, String nested, int to) {
				int depth = 0;
				for (int j = start + 1; j < to; j++) {
					String inner = lines.get(j).trim().toLowerCase(Locale.ROOT);
					if (nested != null && inner.startsWith(nested) && (!nested.equals("if ") || inner.endsWith(" then"))) {
						depth++;
					} else if (inner.startsWith(end)) {
						if (depth == 0) {
							return j;
						}
						depth--;
					}
				}
				return to;
			}

			private void statement(String line, int index) {
				String lower = line.toLowerCase(Locale.ROOT);
				if (lower.equals("on error resume next")) {
					resumeNext = true;
					error = null;
					return;
				}
				if (lower.startsWith("on error goto 0")) {
					resumeNext = false;
					error = null;
					return;
				}
				if (lower.equals("err.clear")) {
					error = null;
					return;
				}
				Matcher m = QUIT.matcher(line);
				if (m.matches()) {
					Object code = m.group(1).isEmpty() ? null : evaluate(m.group(1), index);
					throw new Quit(code instanceof Number ? ((Number) code).intValue() : 0);
				}
				m = WRITE.matcher(line);
				if (m.matches()) {
					String text = text(evaluate(m.group(4), index));
					StringBuilder target = "stderr".equalsIgnoreCase(m.group(1)) ? err : out;
					target.append(text);
					if (m.group(3) != null || "writeline".equalsIgnoreCase(m.group(2))) {
						target.append("\r\n");
					}
					return;
				}
				m = ASSIGN.matcher(line);
				if (m.matches()) {
					variables.put(m.group(1).toLowerCase(Locale.ROOT), evaluate(m.group(2), index));
				}
			}

			private Boolean condition(String text, int index) {
				List<String> parts = split(text, "<>");
				boolean notEqual = parts.size() == 2;
				if (!notEqual) {
					parts = split(text, "=");
				}
				if (parts.size() == 2) {
					Object left = evaluate(parts.get(0), index);
					Object right = evaluate(parts.get(1), index);
					boolean equal = left instanceof Number && right instanceof Number
							? ((Number) left).longValue() == ((Number) right).longValue() : text(left).equals(text(right));
					return equal != notEqual;
				}
				Object value = evaluate(text, index);
				return value instanceof Boolean ? (Boolean) value : null;
			}

			private Object evaluate(String text, int index) {
				try {
					return expression(text.trim());
				} catch (WmiException e) {
					if (!resumeNext) {
						throw new ScriptError(index + 1, e);
					}
					error = e;
					return null;
				}
			}

			private Object expression(String text) throws WmiException {
				List<String> parts = split(text, "&");
				if (parts.size() == 1) {
					parts = split(text, "+");
				}
				if (parts.size() == 1) {
					return term(text);
				}
				StringBuilder sb = new StringBuilder();
				for (String part : parts) {
					sb.append(text(term(part.trim())));
				}
				return sb.toString();
			}

			private Object term(String text) throws WmiException {
				if (text.startsWith("\"")) {
					return unquote(text);
				}
				if (text.matches("-?[0-9]+")) {
					return Long.valueOf(text);
				}
				Matcher m = TERM.matcher(text);
				if (!m.matches()) {
					return null;
				}
				String base = m.group(1).toLowerCase(Locale.ROOT);
				String args = m.group(3);
				if (m.group(2).isEmpty()) {
					if (args != null) {
						return function(base, splitArguments(args));
					}
					if (base.equals("err")) {
						return error != null ? (long) error.number : 0L;
					}
					return variables.get(base);
				}
				String[] members = m.group(2).substring(1).split("\\.");
				if (base.equals("err")) {
					String member = members[0].toLowerCase(Locale.ROOT);
					if (member.equals("number")) {
						return error != null ? (long) error.number : 0L;
					}
					return error == null ? "" : member.equals("source") ? error.source : member.equals("description") ? error.description : null;
				}
				Object value = variables.get(base);
				for (int i = 0; i < members.length; i++) {
					value = member(value, members[i].toLowerCase(Locale.ROOT), i == members.length - 1 && args != null ? splitArguments(args) : null);
				}
				return value;
			}

			private Object function(String name, List<String> args) throws WmiException {
				Object first = args.isEmpty() ? null : expression(args.get(0).trim());
				switch (name) {
				case "createobject":
					return new String[] { text(first) };
				case "cstr":
					return text(first);
				case "typename":
					return first == null ? "Empty" : first instanceof List ? "SWbemObjectSet" : first instanceof String ? "String" : "Object";
				case "isnull":
				case "isarray":
					return Boolean.FALSE;
				case "isempty":
					return first == null;
				case "isobject":
					return first != null && !(first instanceof String) && !(first instanceof Number) && !(first instanceof Boolean);
				default:
					return null;
				}
			}

			private Object member(Object target, String name, List<String> args) throws WmiException {
				switch (name) {
				case "connectserver":
					List<Object> values = new ArrayList<>();
					for (String arg : args) {
						values.add(arg.trim().isEmpty() ? null : expression(arg.trim()));
					}
					String password = "";
					if (args.size() > 3 && !args.get(3).trim().isEmpty()) {
						password = args.get(3).trim().startsWith("\"") ? text(values.get(3)) : envPassword();
					}
					return new Object[] { connect(text(values.get(0)), values.size() > 1 ? (String) values.get(1) : null, values.size() > 2 ? text(values.get(2)) : "", password) };
				case "execquery":
				case "instancesof":
				case "subclassesof":
					List<Object> arguments = new ArrayList<>();
					for (String arg : args) {
						arguments.add(arg.trim().isEmpty() ? null : expression(arg.trim()));
					}
					if (!(target instanceof Object[])) {
						throw new WmiException(424, "Microsoft VBScript runtime error", "Object required");
					}
					return call((String) ((Object[]) target)[0], name, arguments);
				case "authenticationlevel":
					return 6L;
				case "impersonationlevel":
					return 3L;
				case "privileges":
					return new ArrayList<>();
				case "getobjecttext_":
					return mofText(target);
				default:
					return target;
				}
			}
		}

		// --- WMI ---

		/** Connects to a namespace as user (empty: the caller's own account); returns the namespace. */
		private String connect(String host, String namespace, String user, String password) throws WmiException {
			WmiException error = reach(host);
			if (error == null && user != null && !user.isEmpty()) {
				error = logon(host, user, password);
			}
			if (error != null) {
				throw error;
			}
			String ns = inventory.namespace(namespace);
			if (ns == null) {
				throw new WmiException(INVALID_NAMESPACE, "SWbemLocator", "Invalid namespace ");
			}
			return ns;
		}

		/** Null when the host is this machine: a loopback address, its name or one of its addresses. */
		private WmiException reach(String host) {
			String name = host == null ? "" : host.trim().toLowerCase(Locale.ROOT).replaceAll("^\\[|\\]$", "");
			String computer = inventory.getComputerName().toLowerCase(Locale.ROOT);
			if (name.isEmpty() || name.equals(".") || name.equals("localhost") || name.startsWith("127.") || name.equals("::1") || name.equals(computer)
					|| (inventory.getDomain() != null && name.equals(computer + "." + inventory.getDomain().toLowerCase(Locale.ROOT))) || inventory.addresses().contains(name)) {
				return null;
			}
			return new WmiException(RPC_UNAVAILABLE, "SWbemLocator", "The RPC server is unavailable. ");
		}

		/** Null when the account (user, DOMAIN\\user, COMPUTER\\user or user@domain) and password are the inventory's. */
		private WmiException logon(String host, String user, String password) {
			String name = user;
			String prefix = null;
			if (user.indexOf('\\') >= 0) {
				prefix = user.substring(0, user.indexOf('\\'));
				name = user.substring(user.indexOf('\\') + 1);
			} else if (user.indexOf('@') >= 0) {
				prefix = user.substring(user.indexOf('@') + 1);
				name = user.substring(0, user.indexOf('@'));
			}
			String domain = inventory.getDomain() != null ? inventory.getDomain() : "";
			boolean knownPrefix = prefix == null || prefix.equals(".") || prefix.equalsIgnoreCase(inventory.getComputerName()) || prefix.equalsIgnoreCase(domain)
					|| prefix.equalsIgnoreCase(domain.split("\\.")[0]) || prefix.equalsIgnoreCase(host);
			if (knownPrefix && name.equalsIgnoreCase(inventory.getUser()) && inventory.getPassword().equals(password)) {
				return null;
			}
			return new WmiException(ACCESS_DENIED, "SWbemLocator", "Access is denied. ");
		}

		/** An SWbemServices call: ExecQuery, InstancesOf or SubclassesOf. */
		private List<Object> call(String namespace, String command, List<Object> args) throws WmiException {
			Object first = args.isEmpty() ? null : args.get(0);
			switch (command.toLowerCase(Locale.ROOT)) {
			case "execquery":
				if (args.size() > 1 && args.get(1) != null && !"WQL".equalsIgnoreCase(String.valueOf(args.get(1)))) {
					throw new WmiException(INVALID_QUERY, "SWbemServicesEx", "Invalid query ");
				}
				return query(namespace, String.valueOf(first));
			case "instancesof":
				String className = String.valueOf(first);
				if (!classExists(namespace, className)) {
					throw new WmiException(INVALID_CLASS, "SWbemObjectSet", "Invalid class ");
				}
				return new ArrayList<>(inventory.instances(namespace, className));
			case "subclassesof":
				List<Object> result = new ArrayList<>();
				String superclass = first != null ? String.valueOf(first) : "";
				for (String name : inventory.classNames(namespace)) {
					if (superclass.isEmpty() || (!name.equalsIgnoreCase(superclass) && inventory.isA(namespace, name, superclass))) {
						result.add(new ClassObject(namespace, name));
					}
				}
				return result;
			default:
				throw new WmiException(NOT_SUPPORTED, "SWbemServicesEx", "Not supported ");
			}
		}

		private boolean classExists(String namespace, String className) {
			if (className.startsWith("__")) {
				return true;
			}
			for (String name : inventory.classNames(namespace)) {
				if (name.equalsIgnoreCase(className) || inventory.isA(namespace, name, className)) {
					return true;
				}
			}
			return inventory.wmiClass(namespace, className) != null;
		}

		/** A WQL query: SELECT list FROM class (or meta_class) [WHERE comparisons joined by AND, OR and brackets]. */
		private List<Object> query(String namespace, String wql) throws WmiException {
			Matcher m = SELECT.matcher(wql);
			if (!m.matches()) {
				throw new WmiException(INVALID_QUERY, "SWbemObjectSet", "Invalid query ");
			}
			String from = m.group(2);
			Condition where = m.group(3) != null ? new Wql(m.group(3)).parse() : v -> true;
			List<Object> result = new ArrayList<>();
			if (from.equalsIgnoreCase("meta_class")) {
				for (String name : inventory.classNames(namespace)) {
					List<String> derivation = inventory.derivation(namespace, name);
					Map<String, Object> system = new HashMap<>();
					system.put("__class", name);
					system.put("__superclass", derivation.isEmpty() ? null : derivation.get(0));
					system.put("__dynasty", derivation.isEmpty() ? name : derivation.get(derivation.size() - 1));
					system.put("__namespace", namespace);
					if (where.test(p -> system.get(p.toLowerCase(Locale.ROOT)))) {
						result.add(new ClassObject(namespace, name));
					}
				}
				return result;
			}
			if (!classExists(namespace, from)) {
				throw new WmiException(INVALID_CLASS, "SWbemObjectSet", "Invalid class ");
			}
			String select = m.group(1).trim();
			for (Inventory.Instance instance : inventory.instances(namespace, from)) {
				if (where.test(p -> Inventory.property(instance.properties, p))) {
					result.add(select.equals("*") ? instance : project(instance, select.split("\\s*,\\s*")));
				}
			}
			return result;
		}

		/** An instance with only the selected properties; it keeps its path only when all keys are selected. */
		private Inventory.Instance project(Inventory.Instance instance, String[] names) {
			Inventory.Instance projected = new Inventory.Instance();
			projected.namespace = instance.namespace;
			projected.className = instance.className;
			for (Map.Entry<String, Object> entry : instance.properties.entrySet()) {
				for (String name : names) {
					if (entry.getKey().equalsIgnoreCase(name)) {
						projected.properties.put(entry.getKey(), entry.getValue());
					}
				}
			}
			boolean allKeys = true;
			for (String key : inventory.keys(instance.namespace, instance.className)) {
				allKeys &= Inventory.property(projected.properties, key) != null;
			}
			projected.path = allKeys ? instance.path : "";
			return projected;
		}

		/** The instances the given association class links to an instance. */
		private List<Inventory.Instance> associators(String namespace, Inventory.Instance instance, String associationClass) {
			List<Inventory.Instance> result = new ArrayList<>();
			String self = normalizePath(instance.path);
			for (Inventory.Instance association : inventory.instances(namespace, associationClass)) {
				boolean linked = false;
				List<String> others = new ArrayList<>();
				for (Object value : association.properties.values()) {
					if (value instanceof String && PATH.matcher((String) value).matches()) {
						if (normalizePath((String) value).equals(self)) {
							linked = true;
						} else {
							others.add((String) value);
						}
					}
				}
				for (String other : linked ? others : Collections.<String>emptyList()) {
					Inventory.Instance found = instancesByPath.get(normalizePath(other));
					if (found != null) {
						result.add(found);
					}
				}
			}
			return result;
		}

		private Inventory.Instance find(String namespace, String className, String property, String value) {
			for (Inventory.Instance instance : inventory.instances(namespace, className)) {
				if (value.equalsIgnoreCase(String.valueOf(Inventory.property(instance.properties, property)))) {
					return instance;
				}
			}
			return null;
		}

		// --- output forms ---

		private String pathOf(Object object) {
			if (object instanceof ClassObject) {
				ClassObject classObject = (ClassObject) object;
				return "\\\\" + inventory.getComputerName() + "\\" + classObject.namespace + ":" + classObject.name;
			}
			return object instanceof Inventory.Instance ? ((Inventory.Instance) object).path : "";
		}

		/** The MOF text of GetObjectText_. */
		private String mofText(Object object) {
			StringBuilder sb = new StringBuilder("\n");
			if (object instanceof ClassObject) {
				ClassObject classObject = (ClassObject) object;
				List<String> derivation = inventory.derivation(classObject.namespace, classObject.name);
				List<String> keys = inventory.keys(classObject.namespace, classObject.name);
				Map<String, Object> properties = new LinkedHashMap<>();
				for (String key : keys) {
					properties.put(key, "");
				}
				for (Inventory.Instance instance : inventory.instances(classObject.namespace, classObject.name)) {
					if (instance.className.equalsIgnoreCase(classObject.name)) {
						for (Map.Entry<String, Object> entry : instance.properties.entrySet()) {
							if (!properties.containsKey(entry.getKey()) || "".equals(properties.get(entry.getKey()))) {
								properties.put(entry.getKey(), entry.getValue());
							}
						}
					}
				}
				sb.append("class ").append(classObject.name);
				if (!derivation.isEmpty()) {
					sb.append(" : ").append(derivation.get(0));
				}
				sb.append("\n{\n");
				for (Map.Entry<String, Object> entry : properties.entrySet()) {
					Object value = entry.getValue();
					boolean array = value instanceof List;
					if (array) {
						value = ((List<?>) value).isEmpty() ? "" : ((List<?>) value).get(0);
					}
					sb.append('\t').append(keys.contains(entry.getKey()) ? "[key] " : "").append(cimType(value)).append(' ').append(entry.getKey()).append(array ? "[]" : "").append(";\n");
				}
				return sb.append("};\n").toString();
			}
			if (!(object instanceof Inventory.Instance)) {
				return "";
			}
			Inventory.Instance instance = (Inventory.Instance) object;
			return sb.append(instanceText(instance.className, instance.properties)).append(";\n").toString();
		}

		private String instanceText(String className, Map<String, Object> properties) {
			StringBuilder sb = new StringBuilder("instance of ").append(className).append("\n{\n");
			for (Map.Entry<String, Object> entry : properties.entrySet()) {
				if (!entry.getKey().startsWith("__") && entry.getValue() != null) {
					sb.append('\t').append(entry.getKey()).append(" = ").append(mof(entry.getValue())).append(";\n");
				}
			}
			return sb.append("}").toString();
		}

		@SuppressWarnings("unchecked")
		private String mof(Object value) {
			if (value instanceof String) {
				return "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n") + "\"";
			}
			if (value instanceof Boolean) {
				return (Boolean) value ? "TRUE" : "FALSE";
			}
			if (value instanceof List) {
				StringBuilder sb = new StringBuilder("{");
				for (Object item : (List<?>) value) {
					sb.append(sb.length() > 1 ? ", " : "").append(mof(item));
				}
				return sb.append("}").toString();
			}
			if (value instanceof Map) {
				Map<String, Object> map = (Map<String, Object>) value;
				return "\n" + instanceText(String.valueOf(map.get("__CLASS")), map);
			}
			return String.valueOf(value);
		}

		private String cimXml(Map<String, Object> embedded) {
			return cimXml(String.valueOf(embedded.get("__CLASS")), embedded);
		}

		/** The CIM DTD 2.0 text of GetText_(1). */
		@SuppressWarnings("unchecked")
		private String cimXml(String className, Map<String, Object> properties) {
			StringBuilder sb = new StringBuilder("<INSTANCE CLASSNAME=\"").append(xml(className)).append("\">");
			for (Map.Entry<String, Object> entry : properties.entrySet()) {
				String name = xml(entry.getKey());
				Object value = entry.getValue();
				if (name.startsWith("__") || value == null) {
					continue;
				}
				if (value instanceof Map) {
					Map<String, Object> map = (Map<String, Object>) value;
					sb.append("<PROPERTY.OBJECT NAME=\"").append(name).append("\" REFERENCECLASS=\"").append(xml(String.valueOf(map.get("__CLASS")))).append("\"><VALUE.OBJECT>")
							.append(cimXml(map)).append("</VALUE.OBJECT></PROPERTY.OBJECT>");
				} else if (value instanceof List) {
					List<?> list = (List<?>) value;
					sb.append("<PROPERTY.ARRAY NAME=\"").append(name).append("\" TYPE=\"").append(cimType(list.isEmpty() ? "" : list.get(0))).append("\"><VALUE.ARRAY>");
					for (Object item : list) {
						sb.append("<VALUE>").append(xml(cimValue(item))).append("</VALUE>");
					}
					sb.append("</VALUE.ARRAY></PROPERTY.ARRAY>");
				} else {
					sb.append("<PROPERTY NAME=\"").append(name).append("\" TYPE=\"").append(cimType(value)).append("\"><VALUE>").append(xml(cimValue(value))).append("</VALUE></PROPERTY>");
				}
			}
			return sb.append("</INSTANCE>").toString();
		}

		private String cimValue(Object value) {
			return value instanceof Boolean ? ((Boolean) value ? "TRUE" : "FALSE") : String.valueOf(value);
		}

		private String cimType(Object value) {
			if (value instanceof Boolean) {
				return "boolean";
			}
			if (value instanceof Long) {
				long number = (Long) value;
				return number < 0 ? "sint64" : number > 0xFFFFFFFFL ? "uint64" : "uint32";
			}
			if (value instanceof Map) {
				return "object";
			}
			return value instanceof String && Inventory.isDateTime((String) value) ? "datetime" : "string";
		}

		private String registryText(Inventory.RegistryValue value) {
			switch (value.type) {
			case Inventory.REG_DWORD:
			case Inventory.REG_QWORD:
				return String.valueOf(value.data);
			case Inventory.REG_MULTI_SZ:
				StringBuilder sb = new StringBuilder("{");
				for (Object item : (List<?>) value.data) {
					sb.append(sb.length() > 1 ? ", " : "").append(quote(String.valueOf(item)));
				}
				return sb.append("}").toString();
			case Inventory.REG_BINARY:
				StringBuilder hex = new StringBuilder();
				for (byte b : (byte[]) value.data) {
					hex.append(hex.length() > 0 ? "," : "").append(String.format("%02x", b & 0xff));
				}
				return hex.toString();
			default:
				return quote(String.valueOf(value.data));
			}
		}
	}

	/** Ends a script with an exit code (WScript.Quit). */
	private static class Quit extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		Quit(int code) {
			this.code = code;
		}
	}

	/** A runtime error outside On Error Resume Next: cscript prints it and stops. */
	private static class ScriptError extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int line;
		final WmiException error;

		ScriptError(int line, WmiException error) {
			this.line = line;
			this.error = error;
		}
	}

	private interface Condition {
		boolean test(Function<String, Object> properties);
	}

	/** The WHERE part of a WQL query. */
	private static class Wql {
		private final List<String> tokens = new ArrayList<>();
		private int pos;

		Wql(String where) throws WmiException {
			Matcher m = Pattern.compile("\\s*(?:('(?:[^'\\\\]|\\\\.)*')|(\"(?:[^\"\\\\]|\\\\.)*\")|(<>|!=|<=|>=|=|<|>|\\(|\\))|([^\\s=<>!()'\"]+))").matcher(where);
			int end = 0;
			while (end < where.length() && m.find(end) && m.start() == end) {
				String token = m.group().trim();
				if (!token.isEmpty()) {
					tokens.add(token);
				}
				end = m.end();
			}
			if (!where.substring(end).trim().isEmpty()) {
				throw new WmiException(INVALID_QUERY, "SWbemObjectSet", "Invalid query ");
			}
		}

		Condition parse() throws WmiException {
			Condition condition = or();
			if (pos != tokens.size()) {
				throw new WmiException(INVALID_QUERY, "SWbemObjectSet", "Invalid query ");
			}
			return condition;
		}

		private Condition or() throws WmiException {
			Condition left = and();
			while (accept("OR")) {
				Condition first = left;
				Condition second = and();
				left = v -> first.test(v) || second.test(v);
			}
			return left;
		}

		private Condition and() throws WmiException {
			Condition left = comparison();
			while (accept("AND")) {
				Condition first = left;
				Condition second = comparison();
				left = v -> first.test(v) && second.test(v);
			}
			return left;
		}

		private Condition comparison() throws WmiException {
			if (accept("(")) {
				Condition inner = or();
				expect(")");
				return inner;
			}
			String property = next();
			String operator = next();
			if (!Arrays.asList("=", "<>", "!=", "<", ">", "<=", ">=").contains(operator)) {
				throw new WmiException(INVALID_QUERY, "SWbemObjectSet", "Invalid query ");
			}
			Object literal = literal(next());
			return v -> compare(v.apply(property), operator, literal);
		}

		private Object literal(String token) {
			if (token.startsWith("'") || token.startsWith("\"")) {
				return unescape(token.substring(1, token.length() - 1));
			}
			if (token.equalsIgnoreCase("TRUE") || token.equalsIgnoreCase("FALSE")) {
				return Boolean.valueOf(token);
			}
			if (token.equalsIgnoreCase("NULL")) {
				return null;
			}
			try {
				return Double.valueOf(token);
			} catch (NumberFormatException e) {
				return token;
			}
		}

		private boolean accept(String word) {
			if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word)) {
				pos++;
				return true;
			}
			return false;
		}

		private void expect(String word) throws WmiException {
			if (!accept(word)) {
				throw new WmiException(INVALID_QUERY, "SWbemObjectSet", "Invalid query ");
			}
		}

		private String next() throws WmiException {
			if (pos >= tokens.size()) {
				throw new WmiException(INVALID_QUERY, "SWbemObjectSet", "Invalid query ");
			}
			return tokens.get(pos++);
		}
	}

	/**
	 * One WQL comparison. Strings compare without case, object paths by class and keys, WMI
	 * datetimes by their digits; a missing property matches nothing.
	 */
	private static boolean compare(Object value, String operator, Object literal) {
		if (value == null || literal == null || value instanceof List || value instanceof Map) {
			return false;
		}
		int order;
		if (value instanceof Boolean || literal instanceof Boolean) {
			order = text(value).equalsIgnoreCase(text(literal)) ? 0 : 1;
		} else if (value instanceof Number || literal instanceof Number) {
			try {
				order = Double.compare(Double.parseDouble(text(value)), Double.parseDouble(text(literal)));
			} catch (NumberFormatException e) {
				order = text(value).compareToIgnoreCase(text(literal));
			}
		} else if ((PATH.matcher(text(value)).matches() || PATH.matcher(text(literal)).matches()) && (operator.equals("=") || operator.equals("<>") || operator.equals("!="))) {
			order = normalizePath(text(value)).equals(normalizePath(text(literal))) ? 0 : 1;
		} else if (Inventory.isDateTime(text(value))) {
			String digits = text(literal).replaceAll("[^0-9]", "");
			order = text(value).substring(0, 14).compareTo((digits + "00000000000000").substring(0, 14));
		} else {
			order = text(value).compareToIgnoreCase(text(literal));
		}
		switch (operator) {
		case "=":
			return order == 0;
		case "<>":
		case "!=":
			return order != 0;
		case "<":
			return order < 0;
		case ">":
			return order > 0;
		case "<=":
			return order <= 0;
		default:
			return order >= 0;
		}
	}

	/** An object path reduced for comparison: class and sorted keys in lower case, without server and namespace. */
	static String normalizePath(String path) {
		String p = path.trim();
		int equals = p.indexOf('=');
		int colon = p.lastIndexOf(':', equals < 0 ? p.length() : equals);
		if (colon >= 0) {
			p = p.substring(colon + 1);
		}
		int dot = p.indexOf('.');
		if (dot < 0) {
			return p.toLowerCase(Locale.ROOT);
		}
		List<String> keys = new ArrayList<>();
		for (String pair : split(p.substring(dot + 1), ",")) {
			int separator = pair.indexOf('=');
			if (separator < 0) {
				continue;
			}
			String value = pair.substring(separator + 1).trim();
			if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
				value = unescape(value.substring(1, value.length() - 1));
			} else if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
				value = value.substring(1, value.length() - 1);
			}
			keys.add(pair.substring(0, separator).trim() + "=" + value);
		}
		Collections.sort(keys, String.CASE_INSENSITIVE_ORDER);
		return (p.substring(0, dot) + "." + String.join(",", keys)).toLowerCase(Locale.ROOT);
	}

	/** Splits at a separator outside quotes and brackets. */
	private static List<String> split(String text, String separator) {
		List<String> parts = new ArrayList<>();
		int depth = 0;
		char quote = 0;
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (quote != 0) {
				if (c == '\\' && quote == '\'') {
					i++;
				} else if (c == quote) {
					quote = 0;
				}
			} else if (c == '"' || c == '\'') {
				quote = c;
			} else if (c == '(' || c == '{') {
				depth++;
			} else if (c == ')' || c == '}') {
				depth--;
			} else if (depth == 0 && text.startsWith(separator, i)) {
				parts.add(text.substring(start, i));
				i += separator.length() - 1;
				start = i + 1;
			}
		}
		parts.add(text.substring(start));
		return parts;
	}

	/** The arguments of a VBScript call, each as written. */
	private static List<String> splitArguments(String text) {
		return text.trim().isEmpty() ? new ArrayList<>() : split(text, ",");
	}

	/** The values of VBScript arguments that are literals: strings, numbers, null or nothing. */
	private static List<Object> arguments(String text) {
		List<Object> values = new ArrayList<>();
		for (String arg : splitArguments(text)) {
			String value = arg.trim();
			if (value.startsWith("\"")) {
				values.add(unquote(value));
			} else if (value.matches("-?[0-9]+")) {
				values.add(Long.valueOf(value));
			} else {
				values.add(null);
			}
		}
		return values;
	}

	/** A VBScript string literal's text ("" stands for a quote); other text as it is. */
	private static String unquote(String literal) {
		if (literal.length() >= 2 && literal.startsWith("\"") && literal.endsWith("\"")) {
			return literal.substring(1, literal.length() - 1).replace("\"\"", "\"");
		}
		return literal;
	}

	/** Removes backslash escapes. */
	private static String unescape(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < text.length()) {
				c = text.charAt(++i);
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/** A quoted string with \ and " escaped, as the registry and task scripts print strings. */
	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** A value as VBScript's CStr shows it; Empty is "". */
	private static String text(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof Boolean) {
			return (Boolean) value ? "True" : "False";
		}
		return value instanceof String || value instanceof Number ? String.valueOf(value) : "";
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String clock() {
		LocalTime now = LocalTime.now();
		return now.getHour() + ":" + now.getMinute() + ":" + now.getSecond();
	}

	private static void writeLine(StringBuilder target, String text) {
		target.append(text).append("\r\n");
	}
}
