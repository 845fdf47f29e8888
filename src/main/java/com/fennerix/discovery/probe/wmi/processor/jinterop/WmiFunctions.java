/*
 * Queries a remote Windows host over DCOM through WMI automation. It can run WMI commands and
 * collect their result objects, read object paths, MOF text, properties and class derivations,
 * print the class tree and dump registry subtrees. runCommand converts a WMICommand's parameters
 * with getCommandParams, invokes the named method on the given services dispatch and drains the
 * returned collection through its _NewEnum enumerator. enumerateRegistrySubTree fetches StdRegProv
 * through the same kind of dispatch, lists each key's values, formats each one with
 * getRegistryValueAsString and recurses into subkeys. Every member is static, and nothing is held
 * beyond constants and the logger.
 */
package com.fennerix.discovery.probe.wmi.processor.jinterop;

import com.fennerix.discovery.probe.wmi.commands.Hive;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.IJIComObject;
import org.jinterop.dcom.core.JIArray;
import org.jinterop.dcom.core.JIComServer;
import org.jinterop.dcom.core.JIProgId;
import org.jinterop.dcom.core.JISession;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIUnsignedInteger;
import org.jinterop.dcom.core.JIVariant;
import org.jinterop.dcom.impls.JIObjectFactory;
import org.jinterop.dcom.impls.automation.IJIDispatch;
import org.jinterop.dcom.impls.automation.IJIEnumVariant;

public class WmiFunctions {

	/**
	 * Registry value type codes compared against the per-value types that EnumValues returns; any
	 * other code falls to the default branch of getRegistryValueAsString.
	 */
	private static final int REG_SZ = 1;
	private static final int REG_EXPAND_SZ = 2;
	private static final int REG_BINARY = 3;
	private static final int REG_DWORD = 4;
	private static final int REG_MULTI_SZ = 7;
	private static transient Logger log = Logger.getLogger(WmiFunctions.class);

	/**
	 * Creates an SWbemNamedValueSet instance on the host at ip_address within the given session
	 * and narrows it to a dispatch interface so that its members can be called by name.
	 */
	private static IJIDispatch getNamedValueSet(String ip_address,
			JISession session) throws UnknownHostException, JIException {

		JIProgId valueSetProgId = JIProgId
				.valueOf("WbemScripting.SWbemNamedValueSet");
		JIComServer svrWbemNamedValueSet = new JIComServer(
				valueSetProgId, ip_address,
				session);
		IJIComObject unknownWbemNamedValueSet = svrWbemNamedValueSet
				.createInstance();
		/* Casting to the specific interface */
		IJIDispatch dispWbemNamedValueSet = (IJIDispatch) JIObjectFactory
				.narrowObject(unknownWbemNamedValueSet.queryInterface("00020400-0000-0000-c000-000000000046"));

		return dispWbemNamedValueSet;
	}

	/**
	 * Returns null both for a null variant and when narrowing fails with a JIException; the
	 * failure is only logged at debug level, so callers must treat null as "not a COM object".
	 */
	protected static IJIDispatch toIDispatch(JIVariant variant) {

		if (variant == null)
			return null;

		IJIDispatch disp;
		try {
			disp = (IJIDispatch) JIObjectFactory
					.narrowObject(variant.getObjectAsComObject());
			return disp;
		} catch (JIException e) {
			log.debug("toIDispatch JIException:" + e);
		}
		return null;
	}

	/**
	 * Reads the Path property of the object's Path_ sub-object; on a JIException the empty string
	 * is returned instead of a path.
	 */
	protected static String getObjectPath(IJIDispatch value) {

		String path_dot = "";

		try {
			IJIDispatch pathDisp = toIDispatch(value.get("Path_"));
			JIVariant pathVar = pathDisp.get("Path");
			path_dot = pathVar.getObjectAsString2();

		} catch (JIException e) {
			log.debug("getPath failed for '" + value + "' : " + e);
		}

		return path_dot;
	}

	/**
	 * Collects the Derivation_ array as plain strings in the order WMI returns them; a JIException
	 * yields the entries gathered so far, possibly none.
	 */
	private static ArrayList<String> getDerivation(IJIDispatch dispValue) {

		ArrayList<String> derivation = new ArrayList<String>();

		try {
			JIVariant derivationVar = dispValue.get("Derivation_");
			JIArray derivationArray = derivationVar.getObjectAsArray();
			JIVariant[] derivationSet = (JIVariant[]) derivationArray
					.getArrayInstance();
			for (JIVariant current : derivationSet) {
				derivation.add(current.getObjectAsString().getString());
			}

		} catch (JIException e) {
			log.debug("getDerivation failed for '" + dispValue + "' : " + e);
		}

		return derivation;
	}

	/**
	 * Takes the first Derivation_ entry, which WMI lists as the immediate superclass; a root class
	 * has an empty derivation, so the result is "".
	 */
	private static String getSuperClass(IJIDispatch dispValue) {

		String superClass = "";

		ArrayList<String> derivation = getDerivation(dispValue);
		if (derivation.size() > 0) {
			superClass = derivation.get(0);

		}

		return superClass;
	}

	/**
	 * Runs an ASSOCIATORS OF query restricted to class definitions for the object's path and logs
	 * the MOF text of each associated class; a failure on one class is logged and the loop moves
	 * on to the next.
	 */
	private static void printAllAvailableClasses(IJIDispatch dispValue,
			IJIDispatch wbemServices) {
		log.debug("Printing available classes...");
		String path = "";
		try {
			IJIDispatch pathDisp = toIDispatch(dispValue.get("Path_"));
			JIVariant pathVar = pathDisp.get("Path");
			path = pathVar.getObjectAsString2();

			WMICommand cmd = new WMICommand("root", "ExecQuery", null, null,
					"ASSOCIATORS OF {" + path + "} WHERE ClassDefsOnly");
			Collection<JIVariant> values = runCommand(wbemServices, cmd);
			log.debug(values.size() + " classes found:");
			for (JIVariant value : values) {
				try {
					String methods = toIDispatch(value)
							.callMethodA("GetObjectText_").getObjectAsString2();
					log.debug("class name: " + methods);

				} catch (JIException e) {
					log.debug("getPropertyAsString failed for '" + value
							+ "' : " + e);
				}
			}
		} catch (JIException e) {
		}

	}

	/**
	 * A null superClass starts from the top-level classes in meta_class. Each level adds one '-' to the
	 * spacer, so a child of a top-level class prints as "|- Name" when the spacer starts as "".
	 */
	private static void RecursivePrint(IJIDispatch wbemServices, String spacer,
			String superClass) throws JIException, IOException {
		// The query depends on superClass: null selects root classes, and any other value selects
		// the direct children of that class, so each recursive call descends exactly one level.
		Collection<JIVariant> values;
		if (superClass == null) {
			WMICommand cmd = new WMICommand("root", "ExecQuery", null, null,
					"SELECT * FROM meta_class WHERE __SuperClass IS NULL");
			values = runCommand(wbemServices, cmd);
		} else {
			WMICommand cmd = new WMICommand("root", "ExecQuery", null, null,
					"SELECT * FROM meta_class WHERE __SuperClass = '"
							+ superClass + "'");
			values = runCommand(wbemServices, cmd);
		}

		for (JIVariant value : values) {
			IJIDispatch valueDisp = toIDispatch(value);
			IJIDispatch pathDisp = toIDispatch(valueDisp.get("Path_"));
			JIVariant classVar = pathDisp.get("Class");
			String className = classVar.getObjectAsString().getString();
			// Output goes to standard output rather than the logger, depth first, so each class is
			// followed immediately by its whole subtree.
			System.out.println("|" + spacer + " " + className);
			RecursivePrint(wbemServices, spacer + "-", className);
		}
	}

	/**
	 * Maps WMICommand parameters to COM arguments: null becomes an optional placeholder, String
	 * becomes JIString and Integer becomes an int variant. Any other type is logged and left out,
	 * which shifts every later argument one position earlier.
	 */
	private static Object[] getCommandParams(WMICommand cmd) {
		List<Object> param_list = new ArrayList<Object>();
		for (Object param : cmd.getParameters()) {
			if (param == null) {
				param_list.add(JIVariant.OPTIONAL_PARAM());
			} else if (param instanceof String) {
				param_list.add(new JIString((String) param));
			} else if (param instanceof Integer) {
				param_list.add(new JIVariant(((Integer) param).intValue()));
			} else {
				log.warn("Command Param of type'" + param.getClass()
						+ "' not handled.");
			}
		}
		return param_list.toArray();
	}

	/**
	 * Reads one value through the StdRegProv Get* method matching dataType and returns it in
	 * double quotes, or null if the call returns nonzero, yields no data or gives an empty string.
	 * Example: a DWORD of 5 becomes "UNSIGNED: 5" in quotes, and a type code outside the handled
	 * ones becomes "NOT SUPPORTED!" in quotes.
	 */
	private static String getRegistryValueAsString(IJIDispatch regDispValue,
			Hive hiveKey, String keyName, String valueName, int dataType) throws JIException {

		if (regDispValue == null || keyName == null)
			return null;

		String valueData = null;

		// Values are read from the hive the key was enumerated in
		switch (dataType) {
		case REG_SZ: {
			JIVariant rvSZ[] = regDispValue.callMethodA(
					"GetStringValue",
					new Object[] { new JIVariant(hiveKey.getHexValue().intValue()),
							new JIString(keyName), new JIString(valueName),
							JIVariant.OUTPARAMforType(JIString.class, false) });
			// Element 0 is the method's return code, where 0 means success; element 1 holds the
			// output parameter.
			if (rvSZ[0].getObjectAsInt() == 0 && rvSZ.length >= 2
					&& rvSZ[1].getObject() != null) {
				valueData = rvSZ[1].getObjectAsString2();
			}
		}
			break;
		case REG_EXPAND_SZ: {
			JIVariant rvEXPAND_SZ[] = regDispValue.callMethodA(
					"GetExpandedStringValue",
					new Object[] { new JIVariant(hiveKey.getHexValue().intValue()),
							new JIString(keyName), new JIString(valueName),
							JIVariant.OUTPARAMforType(JIString.class, false) });
			if (rvEXPAND_SZ[0].getObjectAsInt() == 0 && rvEXPAND_SZ.length >= 2
					&& rvEXPAND_SZ[1].getObject() != null) {
				valueData = rvEXPAND_SZ[1].getObjectAsString2();
			}
		}
			break;
		case REG_DWORD: {
			JIVariant rvDWORD[] = regDispValue.callMethodA(
					"GetDWORDValue",
					new Object[] {
							new JIVariant(hiveKey.getHexValue().intValue()),
							new JIString(keyName),
							new JIString(valueName),
							JIVariant.OUTPARAMforType(JIUnsignedInteger.class,
									false) });
			if (rvDWORD[0].getObjectAsInt() == 0 && rvDWORD.length >= 2
					&& rvDWORD[1].getObject() != null) {
				valueData = "UNSIGNED: "
						+ rvDWORD[1].getObjectAsUnsigned().getValue();
			}
		}
			break;
		case REG_MULTI_SZ: {
			JIVariant rvMULTI_SZ[] = regDispValue.callMethodA(
					"GetMultiStringValue",
					new Object[] {
							new JIVariant(hiveKey.getHexValue().intValue()),
							new JIString(keyName),
							new JIString(valueName),
							JIVariant.OUTPARAMforType(JIVariant.class, true) });
			if (rvMULTI_SZ[0].getObjectAsInt() == 0 && rvMULTI_SZ.length >= 2
					&& rvMULTI_SZ[1].getObject() != null) {
				// Multi-string values are joined with ", " and the trailing separator is then
				// stripped, so the entries a and b give "a, b".
				JIVariant valueVar[] = (JIVariant[]) rvMULTI_SZ[1]
						.getObjectAsArray().getArrayInstance();
				valueData = "";
				for (JIVariant value : valueVar) {
					valueData += value.getObjectAsString2() + ", ";
				}
				valueData = valueData.replaceAll(", $", "");
			}

		}
			break;
		default:
			valueData = "NOT SUPPORTED!";
			break;
		}

		// Data already starting with a quote is returned unchanged, so it is never quoted twice.
		if (valueData == null || valueData.isEmpty()) {
			return null;
		} else if (valueData.startsWith("\"")) {
			return valueData;
		} else {
			return "\"" + valueData + "\"";
		}
	}

	/**
	 * Returns a text block for the key and each subkey below it: "Path: key", "StdRegProv alias",
	 * then the braced "name = value;" lines. iteration is the current depth, starting at 0. A
	 * negative maxDepth means no limit; with maxDepth 1 the root and its children are listed and
	 * grandchildren return "".
	 */
	protected static String enumerateRegistrySubTree(IJIDispatch registry,
			Hive hiveKey, String keyName, String alias, int iteration,
			int maxDepth) throws IOException {

		// The key is normalized to end with a backslash, so subkey paths can be built by simple
		// concatenation.
		if (!keyName.endsWith("\\")) {
			keyName += "\\";
		}

		String result = "";

		if (maxDepth >= 0 && iteration > maxDepth)
			return result;

		try {
			// StdRegProv is fetched again at every level of the recursion, each time through the
			// same registry dispatch.
			JIVariant regClass[] = registry.callMethodA("Get",
					new Object[] { new JIString("StdRegProv"), });
			if (regClass != null) {
				IJIDispatch regDispValue = (IJIDispatch) JIObjectFactory
						.narrowObject(regClass[0].getObjectAsComObject()); // Specific
																			// Interface

				if (iteration == 0) {

					// Only the top-level call checks access, and it always checks
					// System\CurrentControlSet under HKLM, whatever hive and key were requested.
					// The resulting IOException is not caught by the JIException handler below, so
					// it reaches the caller.
					JIVariant accessEnumKey[] = regDispValue.callMethodA(
							"CheckAccess",
							new Object[] {
									new JIVariant(Hive.HKLM.getHexValue().intValue()),
									new JIString("System\\CurrentControlSet"),
									new JIVariant(65536),
									JIVariant.OUTPARAMforType(
											JIVariant.class, false) });
					if (accessEnumKey[0].getObjectAsInt() != 0
							|| accessEnumKey.length < 2
							|| accessEnumKey[1].getObjectAsVariant() == null
							|| !accessEnumKey[1].getObjectAsVariant()
									.getObjectAsBoolean()) {
						throw new IOException(
								"Access denied to registry (System\\CurrentControlSet)");
					}
				}

				JIVariant rvNames[] = regDispValue.callMethodA("EnumValues",
						new Object[] {
								new JIVariant(hiveKey.getHexValue().intValue()),
								new JIString(keyName),
								JIVariant.OUTPARAMforType(JIVariant.class, true),
								JIVariant.OUTPARAMforType(JIVariant.class, true) });

				result += "Path: " + keyName + "\n";
				result += "StdRegProv " + alias + "\n";
				result += "{\n";
				// Index 1 is read as the type codes and index 2 as the value names; the two arrays
				// are walked in parallel by the same index.
				if (rvNames[0].getObjectAsInt() == 0 && rvNames.length >= 3) {
					JIArray rvTypes = rvNames[1].getObjectAsArray();
					JIArray rvProperties = rvNames[2].getObjectAsArray();
					if (rvProperties != null && rvTypes != null) {
						JIVariant propertiesVar[] = (JIVariant[]) rvProperties
								.getArrayInstance();
						JIVariant typesVar[] = (JIVariant[]) rvTypes
								.getArrayInstance();
						for (int i = 0; i < propertiesVar.length; i++) {
							String valueName = propertiesVar[i]
									.getObjectAsString2();
							int dataType = typesVar[i].getObjectAsInt();

							String valueData = getRegistryValueAsString(
									regDispValue, hiveKey, keyName, valueName, dataType);

							// Values that format to null, such as empty or unreadable ones, are
							// left out of the block entirely.
							if (valueData != null) {
								result += "  " + valueName + " = " + valueData
										+ ";\n";
							}
						}
					}
				}
				result += "};\n";

				// Recurse
				JIVariant rvSubKeys[] = regDispValue.callMethodA("EnumKey",
						new Object[] { new JIVariant(hiveKey.getHexValue().intValue()),
								new JIString(keyName),
								JIVariant.OUTPARAMforType(JIVariant.class, true) });
				if (rvSubKeys[0].getObjectAsInt() == 0 && rvSubKeys.length >= 2
						&& rvSubKeys[1].getObject() != null) {
					JIArray rvSubKeysArr = rvSubKeys[1].getObjectAsArray();
					JIVariant valueVar[] = (JIVariant[]) rvSubKeysArr
							.getArrayInstance();
					for (JIVariant value : valueVar) {
						String subKeyName = value.getObjectAsString2();
						// Each child's text is appended directly after the parent's closing "};",
						// giving a flat, depth-first listing.
						result += enumerateRegistrySubTree(registry, hiveKey,
								keyName + subKeyName + "\\", alias,
								iteration + 1, maxDepth);
					}
				}
			}
		} catch (JIException e) {
			// A JIException ends this level, and the text built so far is returned.
			log.warn("JIException occured: " + e);
		}

		return result;
	}

	/**
	 * Returns a set of the result objects, so their order is not kept and equal variants appear
	 * once. A null command gives an empty set, and a JIException stops collection and returns
	 * whatever was gathered up to that point.
	 */
	protected static Collection<JIVariant> runCommand(IJIDispatch wbemServices,
			WMICommand cmd) {
		log.debug("Running command... (\"" + cmd + "\")");

		Set<JIVariant> set = new HashSet<JIVariant>();

		if (cmd == null)
			return set;

		try {

			Object[] input = getCommandParams(cmd);

			JIVariant pQueryResultSetVar;

			// Only the first element of the call's return array is used, and it is taken to be the
			// result collection object.
			pQueryResultSetVar = wbemServices.callMethodA(cmd.getCommand(),
					input)[0];

			IJIDispatch pQueryResultSetDisp = (IJIDispatch) JIObjectFactory
					.narrowObject(pQueryResultSetVar.getObjectAsComObject());

			JIVariant pQueryResultSetVar_NewEnum = pQueryResultSetDisp
					.get("_NewEnum");

			IJIComObject unknown = pQueryResultSetVar_NewEnum
					.getObjectAsComObject();

			IJIEnumVariant enumVariant = (IJIEnumVariant) JIObjectFactory
					.narrowObject(unknown
							.queryInterface("00020404-0000-0000-C000-000000000046"));

			Object[] array;
			// Items are fetched from the enumerator one at a time until next returns null; each
			// call wraps its items in a JIArray, which is unpacked into the set.
			while ((array = enumVariant.next(1)) != null) {
				JIVariant[] varArray = (JIVariant[]) ((JIArray) array[0])
						.getArrayInstance();
				List<JIVariant> collection = Arrays.asList(varArray);
				set.addAll(collection);
			}
		} catch (JIException e) {
		}

		log.debug("Command complete. " + set.size() + " results.");
		return set;
	}

	/**
	 * Calls Methods_ on the object and returns the result as a string, or "" if the call fails.
	 */
	private static String getObjectMethods(IJIDispatch dispFiles) {

		String methods = "";

		try {
			JIVariant methodsVar = dispFiles.callMethodA("Methods_");
			methods = methodsVar.getObjectAsString2();

		} catch (JIException e) {
			log.debug("Calling COM Methods_() failed for '" + dispFiles
					+ "' : " + e);
		}

		return methods;
	}

	/**
	 * Returns the object's MOF text from GetObjectText_, or "" on a JIException.
	 */
	protected static String getObjectAsText(IJIDispatch value) {

		String mof = "";
		try {
			JIVariant mofVar = value.callMethodA("GetObjectText_");
			mof = mofVar.getObjectAsString2();
		} catch (JIException e) {
			log.debug("getObjectAsMof failed for '" + value + "' : " + e);
		}
		return mof;
	}

	/**
	 * Catches every Exception, not only JIException, and returns "" when the property is missing
	 * or cannot be read as a string.
	 */
	protected static String getPropertyAsString(IJIDispatch value,
			String propertyName) {

		try {
			JIVariant propertyNameVar = value.get(propertyName);
			return propertyNameVar.getObjectAsString2();
		} catch (Exception e) {
			log.debug("getPropertyAsString failed for '" + propertyName
					+ "' : " + e);
		}

		return "";
	}

	/**
	 * Any failure to read or convert the property yields false, which callers cannot tell apart
	 * from a real false value.
	 */
	protected static boolean getPropertyAsBoolean(IJIDispatch value,
			String propertyName) {
		try {
			JIVariant propertyNameVar = value.get(propertyName);
			return propertyNameVar.getObjectAsBoolean();
		} catch (Exception e) {
			log.debug("getPropertyAsBoolean failed for '" + propertyName
					+ "' : " + e);
		}

		return false;
	}

	/**
	 * Reads an array property into a set of strings, so duplicate entries collapse and order is
	 * lost; on a JIException the entries read so far are returned.
	 */
	protected static HashSet<String> getPropertyAsArray(IJIDispatch value,
			String propertyName) {

		HashSet<String> set = new HashSet<String>();

		try {
			JIVariant segmentsVar = value.get(propertyName);
			JIArray segmentsArray = segmentsVar.getObjectAsArray();
			JIVariant[] segmentsSet = (JIVariant[]) segmentsArray
					.getArrayInstance();
			for (JIVariant current : segmentsSet) {
				set.add(current.getObjectAsString2());
			}

		} catch (JIException e) {
			log.debug("getPropertyAsArray failed for '" + propertyName + "' : "
					+ e);
		}

		return set;
	}
}
