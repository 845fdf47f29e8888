// Stands in for a Windows machine: what one Windows computer holds (its account, WMI namespaces,
// classes and instances, registry, scheduled tasks and the output of some commands), read from
// an inventory file.
package windowshost;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The inventory of one Windows computer. The file is read line by line; '#' starts a comment
 * line. Sections:
 * <ul>
 * <li>{@code [host]}: {@code name}, {@code domain}, {@code user}, {@code password}.</li>
 * <li>{@code [namespaces]}: one WMI namespace a line (parents are implied); their
 * {@code __NAMESPACE} instances are made from this list and the instances' namespaces.</li>
 * <li>{@code [classes <namespace>]}: {@code Class [: Superclass] [key Key1, Key2]} a line. A
 * class not declared has its first property as key.</li>
 * <li>{@code [<namespace>:<Class>]} or {@code [<Class>]} (root\cimv2): one instance, a
 * {@code Property = value} a line. Values: {@code "text"} ({@code ""} for a quote), numbers,
 * {@code TRUE}, {@code FALSE}, arrays {@code {v, v}}, embedded objects
 * {@code instance of Class { P = v; ... }}, references {@code ref [namespace:]Class(key values in
 * declared key order)}. A property whose name starts with '@' is no WMI property but the result
 * of the method of that name. A value may go on over lines while a bracket is open.</li>
 * <li>{@code [HKLM\<key path>]} (HKLM, HKCU, HKU, HKCR, HKCC or HKEY_...): a registry key,
 * {@code Name = value} a line ({@code @} is the default value; a quoted name may hold spaces).
 * Values: {@code "text"}, {@code expand:"text"}, numbers or {@code dword:n}, {@code qword:n},
 * {@code {"a", "b"}} or {@code multi:{...}}, {@code hex:01,02}.</li>
 * <li>{@code [task <task path>]}: a scheduled task, its properties as for instances.</li>
 * <li>{@code [output <text>]}: the output of the commands that contain the text, one line a
 * line, each after a '|'.</li>
 * </ul>
 */
public class Inventory {

	static final int REG_SZ = 1;
	static final int REG_EXPAND_SZ = 2;
	static final int REG_BINARY = 3;
	static final int REG_DWORD = 4;
	static final int REG_MULTI_SZ = 7;
	static final int REG_QWORD = 11;

	private static final String DEFAULT_NAMESPACE = "root\\cimv2";
	private static final Pattern HIVE = Pattern.compile("^(HKLM|HKCU|HKU|HKCR|HKCC|HKEY_[A-Z_]+)(?:\\\\(.*))?$", Pattern.CASE_INSENSITIVE);
	private static final Pattern CLASS_LINE = Pattern.compile("^(\\S+)\\s*(?::\\s*(\\S+))?\\s*(?:key\\s+(.+))?$");
	private static final Pattern DATETIME = Pattern.compile("^[0-9]{14}\\.[0-9]{6}[+-][0-9]{3}$");

	private String computerName;
	private String domain;
	private String user;
	private String password;
	/** Lower case name to the name as written. */
	private final Map<String, String> namespaces = new LinkedHashMap<>();
	/** Keyed by lower case "namespace:class". */
	private final Map<String, WmiClass> classes = new LinkedHashMap<>();
	private final List<Instance> instances = new ArrayList<>();
	/** Keyed by lower case "HIVE\path", the path without a trailing backslash. */
	private final Map<String, RegistryKey> registry = new LinkedHashMap<>();
	private final List<Map<String, Object>> tasks = new ArrayList<>();
	private final Map<String, String> outputs = new LinkedHashMap<>();

	/** A declared WMI class. */
	static class WmiClass {
		String namespace;
		String name;
		String superclass;
		List<String> keys = new ArrayList<>();
	}

	/** A WMI instance; properties hold String, Long, Boolean, List and embedded Map values. */
	static class Instance {
		String namespace;
		String className;
		Map<String, Object> properties = new LinkedHashMap<>();
		Map<String, Object> methodResults = new LinkedHashMap<>();
		String path = "";
	}

	/** A registry key: its subkey names and its values. */
	static class RegistryKey {
		String name;
		List<String> subKeys = new ArrayList<>();
		Map<String, RegistryValue> values = new LinkedHashMap<>();
	}

	static class RegistryValue {
		int type;
		Object data;

		RegistryValue(int type, Object data) {
			this.type = type;
			this.data = data;
		}
	}

	/** A reference written in the file, turned into an object path once everything is read. */
	private static class Reference {
		String namespace;
		String className;
		List<Object> keyValues = new ArrayList<>();
	}

	public static Inventory load(Path file) throws IOException {
		Inventory inventory = new Inventory();
		inventory.read(Files.readAllLines(file, StandardCharsets.UTF_8));
		return inventory;
	}

	public String getComputerName() {
		return computerName;
	}

	public String getDomain() {
		return domain;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * The stored output of the first [output] section whose text the command line contains
	 * (case and runs of white space ignored), or null.
	 */
	public String getCommandOutput(String commandLine) {
		String command = commandLine.replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
		for (Map.Entry<String, String> entry : outputs.entrySet()) {
			if (command.contains(entry.getKey())) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * The instances of a class and its subclasses in a namespace: the system properties (__GENUS,
	 * __CLASS, __SUPERCLASS, __DYNASTY, __RELPATH, __PROPERTY_COUNT, __DERIVATION, __SERVER,
	 * __NAMESPACE, __PATH) followed by the properties. Empty for an unknown class or namespace.
	 */
	public List<Map<String, Object>> getInstances(String namespace, String className) {
		List<Map<String, Object>> result = new ArrayList<>();
		for (Instance instance : instances(namespace, className)) {
			Map<String, Object> map = new LinkedHashMap<>();
			List<String> derivation = derivation(instance.namespace, instance.className);
			map.put("__GENUS", 2L);
			map.put("__CLASS", instance.className);
			map.put("__SUPERCLASS", derivation.isEmpty() ? null : derivation.get(0));
			map.put("__DYNASTY", derivation.isEmpty() ? instance.className : derivation.get(derivation.size() - 1));
			map.put("__RELPATH", instance.path.isEmpty() ? null : instance.path.substring(instance.path.indexOf(':') + 1));
			map.put("__PROPERTY_COUNT", (long) instance.properties.size());
			map.put("__DERIVATION", derivation);
			map.put("__SERVER", computerName);
			map.put("__NAMESPACE", instance.namespace);
			map.put("__PATH", instance.path.isEmpty() ? null : instance.path);
			map.putAll(instance.properties);
			result.add(map);
		}
		return result;
	}

	/** All namespaces, as written. */
	public List<String> getNamespaces() {
		return new ArrayList<>(namespaces.values());
	}

	/** The namespace as written, or null if there is none of that name. */
	String namespace(String name) {
		String ns = name == null || name.isEmpty() ? DEFAULT_NAMESPACE : name;
		ns = ns.replace('/', '\\').replaceFirst("^\\\\\\\\[^\\\\]+\\\\", "").replaceFirst("^\\\\+", "");
		return namespaces.get(ns.toLowerCase(Locale.ROOT));
	}

	/** The instances of a class and its subclasses, in file order. */
	List<Instance> instances(String namespace, String className) {
		List<Instance> result = new ArrayList<>();
		String ns = namespace(namespace);
		for (Instance instance : instances) {
			if (instance.namespace.equals(ns) && isA(ns, instance.className, className)) {
				result.add(instance);
			}
		}
		return result;
	}

	List<Instance> allInstances() {
		return instances;
	}

	/** The classes of a namespace: the declared ones and those of its instances. */
	List<String> classNames(String namespace) {
		String ns = namespace(namespace);
		Map<String, String> names = new LinkedHashMap<>();
		for (WmiClass wmiClass : classes.values()) {
			if (wmiClass.namespace.equals(ns)) {
				names.putIfAbsent(wmiClass.name.toLowerCase(Locale.ROOT), wmiClass.name);
			}
		}
		for (Instance instance : instances) {
			if (instance.namespace.equals(ns)) {
				names.putIfAbsent(instance.className.toLowerCase(Locale.ROOT), instance.className);
			}
		}
		return new ArrayList<>(names.values());
	}

	/** The superclasses of a class, nearest first. */
	List<String> derivation(String namespace, String className) {
		List<String> result = new ArrayList<>();
		WmiClass wmiClass = wmiClass(namespace, className);
		while (wmiClass != null && wmiClass.superclass != null && result.size() < 32) {
			result.add(wmiClass.superclass);
			wmiClass = wmiClass(namespace, wmiClass.superclass);
		}
		return result;
	}

	boolean isA(String namespace, String className, String ancestor) {
		if (className.equalsIgnoreCase(ancestor)) {
			return true;
		}
		for (String superclass : derivation(namespace, className)) {
			if (superclass.equalsIgnoreCase(ancestor)) {
				return true;
			}
		}
		return false;
	}

	/** The key properties of a class: declared (also on a superclass) or else the first property of its first instance. */
	List<String> keys(String namespace, String className) {
		WmiClass wmiClass = wmiClass(namespace, className);
		if (wmiClass != null && !wmiClass.keys.isEmpty()) {
			return wmiClass.keys;
		}
		for (String superclass : derivation(namespace, className)) {
			WmiClass declared = wmiClass(namespace, superclass);
			if (declared != null && !declared.keys.isEmpty()) {
				return declared.keys;
			}
		}
		for (Instance instance : instances) {
			if (instance.namespace.equals(namespace) && instance.className.equalsIgnoreCase(className) && !instance.properties.isEmpty()) {
				return Collections.singletonList(instance.properties.keySet().iterator().next());
			}
		}
		return Collections.emptyList();
	}

	WmiClass wmiClass(String namespace, String className) {
		return classes.get((namespace + ":" + className).toLowerCase(Locale.ROOT));
	}

	/** A registry key, or null. A path "" is the hive itself. */
	RegistryKey registryKey(String hive, String path) {
		return registry.get(registryId(hive, path));
	}

	List<Map<String, Object>> tasks() {
		return tasks;
	}

	/** The IPv4 addresses of the network adapter configurations. */
	List<String> addresses() {
		List<String> result = new ArrayList<>();
		for (Instance instance : instances(DEFAULT_NAMESPACE, "Win32_NetworkAdapterConfiguration")) {
			Object value = instance.properties.get("IPAddress");
			if (value instanceof List) {
				for (Object address : (List<?>) value) {
					result.add(String.valueOf(address));
				}
			}
		}
		return result;
	}

	/** The object path of an instance: \\COMPUTER\namespace:Class.Key="value",... with keys in alphabetical order. */
	String path(String namespace, String className, Map<String, Object> keyValues) {
		List<String> names = new ArrayList<>(keyValues.keySet());
		names.sort(String.CASE_INSENSITIVE_ORDER);
		StringBuilder path = new StringBuilder("\\\\").append(computerName).append('\\').append(namespace).append(':').append(className);
		if (names.isEmpty()) {
			return path.append("=@").toString();
		}
		String separator = ".";
		for (String name : names) {
			Object value = keyValues.get(name);
			path.append(separator).append(name).append('=');
			if (value instanceof String) {
				path.append('"').append(((String) value).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
			} else if (value instanceof Boolean) {
				path.append((Boolean) value ? "TRUE" : "FALSE");
			} else {
				path.append(value);
			}
			separator = ",";
		}
		return path.toString();
	}

	static boolean isDateTime(String text) {
		return DATETIME.matcher(text).matches();
	}

	private void read(List<String> lines) throws IOException {
		String kind = null;
		String argument = null;
		Instance instance = null;
		RegistryKey key = null;
		Map<String, Object> task = null;
		StringBuilder output = null;
		Map<String, StringBuilder> outputTexts = new LinkedHashMap<>();
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i).trim();
			if ("output".equals(kind) && line.startsWith("|")) {
				output.append(line.substring(1)).append("\r\n");
				continue;
			}
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			if (line.startsWith("[") && line.endsWith("]")) {
				String header = line.substring(1, line.length() - 1).trim();
				String lower = header.toLowerCase(Locale.ROOT);
				Matcher hive = HIVE.matcher(header);
				argument = header.indexOf(' ') > 0 ? header.substring(header.indexOf(' ') + 1).trim() : null;
				if (lower.equals("host") || lower.equals("namespaces")) {
					kind = lower;
				} else if (lower.equals("classes") || lower.startsWith("classes ")) {
					kind = "classes";
					argument = addNamespace(argument != null ? argument : DEFAULT_NAMESPACE);
				} else if (lower.startsWith("output ")) {
					kind = "output";
					output = new StringBuilder();
					outputTexts.put(argument.replaceAll("\\s+", " ").toLowerCase(Locale.ROOT), output);
				} else if (lower.startsWith("task ")) {
					kind = "task";
					task = new LinkedHashMap<>();
					task.put("Path", argument);
					task.put("Name", argument.substring(argument.lastIndexOf('\\') + 1));
					tasks.add(task);
				} else if (hive.matches()) {
					kind = "registry";
					key = addRegistryKey(hive.group(1), hive.group(2) != null ? hive.group(2) : "");
				} else {
					kind = "instance";
					int colon = header.lastIndexOf(':');
					instance = new Instance();
					instance.namespace = addNamespace(colon > 0 ? header.substring(0, colon) : DEFAULT_NAMESPACE);
					instance.className = header.substring(colon + 1).trim();
					instances.add(instance);
				}
				continue;
			}
			if (kind == null) {
				throw new IOException("Line " + (i + 1) + ": no section");
			}
			if (kind.equals("namespaces")) {
				addNamespace(line);
				continue;
			}
			if (kind.equals("classes")) {
				addClass(argument, line, i);
				continue;
			}
			StringBuilder text = new StringBuilder(line);
			while (openBrackets(text) > 0 && i + 1 < lines.size()) {
				text.append(' ').append(lines.get(++i).trim());
			}
			String name;
			String valueText;
			if (text.charAt(0) == '"') {
				int end = text.indexOf("\"", 1);
				name = text.substring(1, end);
				valueText = text.substring(text.indexOf("=", end) + 1).trim();
			} else {
				int equals = text.indexOf("=");
				if (equals < 0) {
					throw new IOException("Line " + (i + 1) + ": expected name = value");
				}
				name = text.substring(0, equals).trim();
				valueText = text.substring(equals + 1).trim();
			}
			Object value;
			try {
				ValueReader reader = new ValueReader(valueText, instance != null ? instance.namespace : DEFAULT_NAMESPACE);
				value = reader.value();
				reader.end();
			} catch (IllegalArgumentException e) {
				throw new IOException("Line " + (i + 1) + ": " + e.getMessage());
			}
			if (kind.equals("host")) {
				setHost(name, String.valueOf(value));
			} else if (kind.equals("instance")) {
				if (name.startsWith("@")) {
					instance.methodResults.put(name.substring(1), value);
				} else if (value != null) {
					instance.properties.put(name, value);
				}
			} else if (kind.equals("registry")) {
				key.values.put(name, registryValue(value));
			} else if (kind.equals("task")) {
				task.put(name, value);
			}
		}
		for (Map.Entry<String, StringBuilder> entry : outputTexts.entrySet()) {
			outputs.put(entry.getKey(), entry.getValue().toString());
		}
		for (String ns : new ArrayList<>(namespaces.values())) {
			int slash = ns.lastIndexOf('\\');
			if (slash > 0) {
				Instance child = new Instance();
				child.namespace = ns.substring(0, slash);
				child.className = "__NAMESPACE";
				child.properties.put("Name", ns.substring(slash + 1));
				instances.add(child);
			}
		}
		for (Instance each : instances) {
			for (Map.Entry<String, Object> entry : each.properties.entrySet()) {
				entry.setValue(resolve(entry.getValue()));
			}
			for (Map.Entry<String, Object> entry : each.methodResults.entrySet()) {
				entry.setValue(resolve(entry.getValue()));
			}
		}
		for (Instance each : instances) {
			Map<String, Object> keyValues = new LinkedHashMap<>();
			List<String> keys = keys(each.namespace, each.className);
			for (String name : keys) {
				Object value = property(each.properties, name);
				if (value != null) {
					keyValues.put(name, value);
				}
			}
			if (keyValues.size() == keys.size()) {
				each.path = path(each.namespace, each.className, keyValues);
			}
		}
	}

	private void setHost(String name, String value) throws IOException {
		switch (name.toLowerCase(Locale.ROOT)) {
		case "name":
			computerName = value;
			break;
		case "domain":
			domain = value;
			break;
		case "user":
			user = value;
			break;
		case "password":
			password = value;
			break;
		default:
			throw new IOException("Unknown host setting: " + name);
		}
	}

	/** Adds a namespace and its parents; returns it as first written. */
	private String addNamespace(String name) {
		String ns = name.trim().replace('/', '\\').replaceFirst("^\\\\+", "");
		String[] parts = ns.split("\\\\");
		String current = null;
		for (String part : parts) {
			String next = current == null ? part : current + "\\" + part;
			String known = namespaces.get(next.toLowerCase(Locale.ROOT));
			if (known == null) {
				namespaces.put(next.toLowerCase(Locale.ROOT), next);
				known = next;
			}
			current = known;
		}
		return current;
	}

	private void addClass(String namespace, String line, int lineIndex) throws IOException {
		Matcher m = CLASS_LINE.matcher(line);
		if (!m.matches()) {
			throw new IOException("Line " + (lineIndex + 1) + ": expected Class [: Superclass] [key Key, ...]");
		}
		WmiClass wmiClass = new WmiClass();
		wmiClass.namespace = namespace;
		wmiClass.name = m.group(1);
		wmiClass.superclass = m.group(2);
		if (m.group(3) != null) {
			for (String keyName : m.group(3).split(",")) {
				wmiClass.keys.add(keyName.trim());
			}
		}
		classes.put((namespace + ":" + wmiClass.name).toLowerCase(Locale.ROOT), wmiClass);
	}

	private RegistryKey addRegistryKey(String hiveName, String path) {
		String hive = hiveName(hiveName);
		String trimmed = path.replaceAll("^\\\\+|\\\\+$", "");
		RegistryKey key = registry.get(registryId(hive, trimmed));
		if (key != null) {
			return key;
		}
		key = new RegistryKey();
		key.name = trimmed.substring(trimmed.lastIndexOf('\\') + 1);
		registry.put(registryId(hive, trimmed), key);
		if (!trimmed.isEmpty()) {
			int slash = trimmed.lastIndexOf('\\');
			RegistryKey parent = addRegistryKey(hive, slash > 0 ? trimmed.substring(0, slash) : "");
			parent.subKeys.add(key.name);
		}
		return key;
	}

	private static String registryId(String hive, String path) {
		String trimmed = path == null ? "" : path.replaceAll("^\\\\+|\\\\+$", "");
		return (hiveName(hive) + "\\" + trimmed).toLowerCase(Locale.ROOT);
	}

	private static String hiveName(String hive) {
		switch (hive.toUpperCase(Locale.ROOT)) {
		case "HKEY_LOCAL_MACHINE":
			return "HKLM";
		case "HKEY_CURRENT_USER":
			return "HKCU";
		case "HKEY_USERS":
			return "HKU";
		case "HKEY_CLASSES_ROOT":
			return "HKCR";
		case "HKEY_CURRENT_CONFIG":
			return "HKCC";
		default:
			return hive.toUpperCase(Locale.ROOT);
		}
	}

	private static RegistryValue registryValue(Object value) {
		if (value instanceof RegistryValue) {
			return (RegistryValue) value;
		}
		if (value instanceof Long) {
			return new RegistryValue(REG_DWORD, value);
		}
		if (value instanceof List) {
			return new RegistryValue(REG_MULTI_SZ, value);
		}
		return new RegistryValue(REG_SZ, String.valueOf(value));
	}

	private Object resolve(Object value) {
		if (value instanceof Reference) {
			Reference reference = (Reference) value;
			String ns = addNamespace(reference.namespace);
			List<String> keys = keys(ns, reference.className);
			Map<String, Object> keyValues = new LinkedHashMap<>();
			for (int i = 0; i < keys.size() && i < reference.keyValues.size(); i++) {
				keyValues.put(keys.get(i), reference.keyValues.get(i));
			}
			return path(ns, reference.className, keyValues);
		}
		if (value instanceof List) {
			List<Object> list = new ArrayList<>();
			for (Object item : (List<?>) value) {
				list.add(resolve(item));
			}
			return list;
		}
		if (value instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) value;
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				entry.setValue(resolve(entry.getValue()));
			}
		}
		return value;
	}

	/** A property by name, ignoring case. */
	static Object property(Map<String, Object> properties, String name) {
		for (Map.Entry<String, Object> entry : properties.entrySet()) {
			if (entry.getKey().equalsIgnoreCase(name)) {
				return entry.getValue();
			}
		}
		return null;
	}

	private static int openBrackets(CharSequence text) {
		int depth = 0;
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '"') {
				quoted = !quoted;
			} else if (!quoted && (c == '{' || c == '(')) {
				depth++;
			} else if (!quoted && (c == '}' || c == ')')) {
				depth--;
			}
		}
		return depth;
	}

	/** Reads one value of the inventory syntax. */
	private static class ValueReader {
		private final String text;
		private final String namespace;
		private int pos;

		ValueReader(String text, String namespace) {
			this.text = text;
			this.namespace = namespace;
		}

		Object value() {
			skipSpaces();
			if (pos >= text.length()) {
				throw new IllegalArgumentException("missing value");
			}
			char c = text.charAt(pos);
			if (c == '"') {
				return string();
			}
			if (c == '{') {
				pos++;
				List<Object> list = new ArrayList<>();
				skipSpaces();
				if (peek('}')) {
					pos++;
					return list;
				}
				while (true) {
					list.add(value());
					skipSpaces();
					if (peek(',')) {
						pos++;
					} else {
						expect('}');
						return list;
					}
				}
			}
			if (c == '-' || Character.isDigit(c)) {
				int start = pos++;
				while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
					pos++;
				}
				return Long.valueOf(text.substring(start, pos));
			}
			String word = word();
			switch (word.toLowerCase(Locale.ROOT)) {
			case "true":
				return Boolean.TRUE;
			case "false":
				return Boolean.FALSE;
			case "null":
				return null;
			case "instance":
				return embedded();
			case "ref":
				return reference();
			case "dword:":
				return new RegistryValue(REG_DWORD, value());
			case "qword:":
				return new RegistryValue(REG_QWORD, value());
			case "expand:":
				return new RegistryValue(REG_EXPAND_SZ, value());
			case "multi:":
				return new RegistryValue(REG_MULTI_SZ, value());
			case "hex:":
				return new RegistryValue(REG_BINARY, bytes());
			default:
				throw new IllegalArgumentException("unknown value: " + word);
			}
		}

		void end() {
			skipSpaces();
			if (pos < text.length()) {
				throw new IllegalArgumentException("unexpected text: " + text.substring(pos));
			}
		}

		private Map<String, Object> embedded() {
			if (!word().equalsIgnoreCase("of")) {
				throw new IllegalArgumentException("expected instance of");
			}
			Map<String, Object> map = new LinkedHashMap<>();
			map.put("__CLASS", word());
			skipSpaces();
			expect('{');
			while (true) {
				skipSpaces();
				if (peek('}')) {
					pos++;
					return map;
				}
				String name = word();
				skipSpaces();
				expect('=');
				Object value = value();
				if (value != null) {
					map.put(name, value);
				}
				skipSpaces();
				if (peek(';')) {
					pos++;
				}
			}
		}

		private Reference reference() {
			Reference reference = new Reference();
			String name = word();
			int colon = name.lastIndexOf(':');
			reference.namespace = colon > 0 ? name.substring(0, colon) : namespace;
			reference.className = name.substring(colon + 1);
			skipSpaces();
			expect('(');
			while (true) {
				reference.keyValues.add(value());
				skipSpaces();
				if (peek(',')) {
					pos++;
				} else {
					expect(')');
					return reference;
				}
			}
		}

		private byte[] bytes() {
			List<Byte> list = new ArrayList<>();
			skipSpaces();
			while (pos + 1 < text.length() && Character.digit(text.charAt(pos), 16) >= 0) {
				list.add((byte) Integer.parseInt(text.substring(pos, pos + 2), 16));
				pos += 2;
				if (peek(',')) {
					pos++;
				}
			}
			byte[] bytes = new byte[list.size()];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = list.get(i);
			}
			return bytes;
		}

		private String string() {
			StringBuilder sb = new StringBuilder();
			pos++;
			while (true) {
				if (pos >= text.length()) {
					throw new IllegalArgumentException("unterminated string");
				}
				char c = text.charAt(pos++);
				if (c == '"') {
					if (peek('"')) {
						sb.append('"');
						pos++;
					} else {
						return sb.toString();
					}
				} else {
					sb.append(c);
				}
			}
		}

		/** A name: letters, digits, _, \, . and a trailing ':' for the registry type prefixes. */
		private String word() {
			skipSpaces();
			int start = pos;
			while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "_\\.:".indexOf(text.charAt(pos)) >= 0)) {
				pos++;
				if (text.charAt(pos - 1) == ':' && pos - start > 1 && text.substring(start, pos).matches("(?i)dword:|qword:|expand:|multi:|hex:")) {
					break;
				}
			}
			if (pos == start) {
				throw new IllegalArgumentException("unexpected text: " + text.substring(pos));
			}
			return text.substring(start, pos);
		}

		private boolean peek(char c) {
			return pos < text.length() && text.charAt(pos) == c;
		}

		private void expect(char c) {
			skipSpaces();
			if (!peek(c)) {
				throw new IllegalArgumentException("expected '" + c + "' at: " + text.substring(Math.min(pos, text.length())));
			}
			pos++;
		}

		private void skipSpaces() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
		}
	}
}
