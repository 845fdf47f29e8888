package com.fennerix.discovery.probe.wmi;

import com.fennerix.cim.application.installedproduct.InstalledProduct;
import com.fennerix.cim.core.coreelements.ConcreteJob;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.core.productfru.Product;
import com.fennerix.cim.core.service.ProtocolService;
import com.fennerix.cim.device.storagedevices.DiskDrive;
import com.fennerix.cim.policy.PolicyGroup;
import com.fennerix.cim.system.fileelements.Directory;
import com.fennerix.cim.system.fileelements.FileSystem;
import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.cim.system.systemelements.VirtualComputerSystem;
import com.fennerix.discovery.ProbeUtil;
import com.fennerix.discovery.probe.wmi.cimxml.CimObject;
import com.fennerix.discovery.probe.wmi.cimxml.Property;
import com.fennerix.discovery.probe.wmi.cimxml.PropertyArray;
import com.fennerix.discovery.probe.wmi.cimxml.PropertyValue;
import com.fennerix.model.ModelUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Helpers for populating model elements from CIM and WMI objects.
 */
public class CimUtil
{
	private static final Logger log = Logger.getLogger(CimUtil.class);

	// Known parameters that are not propagated to our model.
	private static final Set<String> globalIgnoredProps = new HashSet<>();
	/**
	 * ignoreProps applies when the model type declares the property. ignoreCustomProps applies
	 * when the value would become a custom attribute.
	 */
	private static final Map<Class<? extends ManagedElement>, Set<String>> ignoreProps;
	private static final Map<Class<? extends ManagedElement>, Set<String>> ignoreCustomProps;

	// Initialize our ignore parameter maps.
	static
	{
		// Global parameters that are ignored everywhere.
		globalIgnoredProps.add("systemCreationClassName");

		// Parameters that are ignored for built-in model attributes.
		ignoreProps = new HashMap<>();
		ignoreProps.put(ComputerSystem.class, Set.of("roles"));
		ignoreProps.put(OperatingSystem.class, Set.of("sizeStoredInPagingFiles"));
		ignoreProps.put(DiskDrive.class, Set.of("capabilities", "capabilityDescriptions", "maxUnitsBeforeCleaning"));
		ignoreProps.put(Directory.class, Set.of("lastAccessed"));
		ignoreProps.put(ProtocolService.class, Set.of("creationClassName", "systemName"));
		ignoreProps.put(ConcreteJob.class, Set.of("uri"));
		ignoreProps.put(InstalledProduct.class,
				Set.of("parentDisplayName", "uRLInfoAbout", "uRLUpdateInfo", "helpLink", "displayName", "publisher",
						"displayVersion"));
		ignoreProps.put(Product.class,
				Set.of("parentDisplayName", "uRLInfoAbout", "uRLUpdateInfo", "helpLink", "displayName", "publisher",
						"displayVersion"));

		// Parameters that are ignored for custom attributes.
		ignoreCustomProps = new HashMap<>();
		ignoreCustomProps.put(PolicyGroup.class, Set.of("securityDescriptor", "fileSystemPath", "filterAllowed", "accessDenied", "filterId", "extensionIds"));
		ignoreCustomProps.put(FileSystem.class, Set.of("quotasDisabled", "maximumComponentLength", "volumeDirty",
				"supportsFileBasedCompression", "quotasRebuilding", "volumeSerialNumber", "compressed",
				"supportsDiskQuotas", "compressionMethod", "quotasIncomplete"));

		ignoreCustomProps.put(ProtocolService.class,
				Set.of("acceptStop", "acceptPause", "exitCode", "waitHint", "desktopInteract",
						"serviceSpecificExitCode", "errorControl", "checkPoint", "tagId", "delayedAutoStart",
						"serviceType", "startName", "creationClassName", "systemName"));
		ignoreCustomProps.put(ConcreteJob.class, Set.of("uri"));

		ignoreCustomProps.put(InstalledProduct.class,
				Set.of("parentDisplayName", "uRLInfoAbout", "uRLUpdateInfo", "helpLink", "displayName", "publisher",
						"displayVersion"));
		ignoreCustomProps.put(Product.class,
				Set.of("parentDisplayName", "uRLInfoAbout", "uRLUpdateInfo", "helpLink", "displayName", "publisher",
						"displayVersion"));


		// Parameters that are ignored for virtual computers.
		ignoreCustomProps.put(VirtualComputerSystem.class, Set.of("replicationMode"));
		}


	/**
	 * If this is an ignored model property.
	 * @param element The element being processed.
	 * @param propName The model property to check for ignoring.
	 * @return If this is an ignored model property.
	 */
	private static boolean isIgnoredProp(ManagedElement element, String propName)
	{
		// A null element or name is never ignored.
		if (element == null || propName == null)
			return false;
		if (globalIgnoredProps.contains(propName))
			return true;
		// The lookup is by exact runtime class, so a subclass of a listed type does not inherit
		// its set and needs its own entry.
		Set<String> ignores = ignoreProps.get(element.getClass());
		if (ignores != null && ignores.contains(propName))
			return true;

		return false;
	}

	/**
	 * If this is an ignored custom property.
	 * @param element The element being processed.
	 * @param propName The custom property to check for ignoring.
	 * @return If this is an ignored custom property.
	 */
	private static boolean isIgnoredCustomProp(ManagedElement element, String propName)
	{
		if (element == null || propName == null)
			return false;
		if (globalIgnoredProps.contains(propName))
			return true;
		Set<String> ignores = ignoreCustomProps.get(element.getClass());
		if (ignores != null && ignores.contains(propName))
			return true;

		return false;
	}

	/**
	 * Prints all model properties of an element to standard output.
	 * @param element The model element to print properties for.
	 */
	public static void printFields(ManagedElement element)
	{
		Collection<String> props = ModelUtil.getAllPropertyNames(element.getClass());
		System.out.println("Fields for '" + element.getInstanceID() + "':");
		for (String propName : props)
			System.out.println(propName + " = " + element.getProperty(propName));
	}

	/**
	 * This method will smart-populate a single specific parameter from a {@link PropertyValue} or {@link PropertyArray}.
	 * @param element The top-level element to set the parameter on.
	 * @param parameterName The name of the parameter
	 * @param parameterType The type of the parameter.
	 * @param genericParameterType The generic type, in case the parameter is of generic type List or Set.
	 * @param property The value of the parameter. Is handled divergently depending on the specified type. The caller is responsible for passing the correct types.
	 * @throws IllegalArgumentException 
	 * @throws IllegalAccessException 
	 */
	private static void set(ManagedElement element, String parameterName, Class<?> parameterType, Class<?> genericParameterType, Property property) throws IllegalArgumentException, IllegalAccessException
	{
		// A value whose type matches none of the branches is ignored silently. Only a Property
		// that is neither value nor array throws.
		if (property instanceof PropertyValue)
		{
			String propertyValue = ((PropertyValue)property).getValue();
			if (propertyValue != null)
			{
				// Any casing of "null" leaves the property unset.
				if (propertyValue.toLowerCase().equals("null"))
					return;

				if (String.class.isAssignableFrom(parameterType))
					element.setProperty(parameterName, propertyValue);
				else if (Long.class.isAssignableFrom(parameterType))
				{
					// This is the largest unsigned 64-bit value and does not fit in a long, so it
					// is skipped rather than letting parseLong throw. Any other value above
					// Long.MAX_VALUE still throws to the caller.
					if (!propertyValue.equals("18446744073709551615"))
						element.setProperty(parameterName, Long.parseLong(propertyValue));
				}
				else if (Integer.class.isAssignableFrom(parameterType))
					element.setProperty(parameterName,  Integer.parseInt(propertyValue));
				else if (Boolean.class.isAssignableFrom(parameterType))
					element.setProperty(parameterName,  Boolean.parseBoolean(propertyValue));
			}
		}
		else if (property instanceof PropertyArray)
		{
			PropertyArray keyArray = (PropertyArray)property;
			if (List.class.isAssignableFrom(parameterType))
			{
				if (genericParameterType != null)
				{
					List<?> vals = null;
					if (String.class.isAssignableFrom(genericParameterType))
						vals = keyArray.getValues();
					else if (Integer.class.isAssignableFrom(genericParameterType))
						vals = keyArray.getIntValues();
					else if (Long.class.isAssignableFrom(genericParameterType))
						vals = keyArray.getLongValues();

					// Empty arrays, and element types other than String, Integer or Long, leave
					// the property untouched.
					if (vals != null && !vals.isEmpty())
						element.setProperty(parameterName, vals);
				}
			}
			else if (Set.class.isAssignableFrom(parameterType))
			{
				if (genericParameterType != null)
				{
					if (String.class.isAssignableFrom(genericParameterType))
					{
						List<String> vals = keyArray.getValues();
						if (vals != null && !vals.isEmpty())
							element.setProperty(parameterName, new HashSet<>(vals));
					}
					else if (Integer.class.isAssignableFrom(genericParameterType))
					{
						List<Integer> vals = keyArray.getIntValues();
						if (vals != null && !vals.isEmpty())
							element.setProperty(parameterName, new HashSet<>(vals));
					}
					else if (Long.class.isAssignableFrom(genericParameterType))
					{
						List<Long> vals = keyArray.getLongValues();
						if (vals != null && !vals.isEmpty())
							element.setProperty(parameterName, new HashSet<>(vals));
					}
				}
			}
		}
		else
			throw new RuntimeException("Unknown parameter type " + parameterType.getSimpleName() + " for " + element.getClass().getSimpleName() + "." + parameterName + "  " + property);
	}

	/**
	 * This method will smart-populate a single specific parameter.
	 * @param element The top-level element to set the parameter on.
	 * @param parameterName The name of the parameter
	 * @param parameterType The type of the parameter.
	 * @param genericParameterType The generic type, in case the parameter is of generic type List or Set.
	 * @param propertyValue The value of the parameter. Is handled divergently depending on the specified type. The caller is responsible for passing the correct types.
	 * @throws IllegalArgumentException 
	 * @throws IllegalAccessException 
	 */
	private static void set(ManagedElement element, String parameterName, Class<?> parameterType, Class<?> genericParameterType, String propertyValue) throws IllegalArgumentException, IllegalAccessException
	{
		// Only the exact upper-case "NULL" is skipped here. A null value reaches setProperty for a
		// String property, and for Long or Integer it throws.
		if (Objects.equals(propertyValue, "NULL"))
			return;

		if (String.class.isAssignableFrom(parameterType))
			element.setProperty(parameterName, propertyValue);
		else if (Long.class.isAssignableFrom(parameterType))
		{
			if (!propertyValue.equals("18446744073709551615"))
				element.setProperty(parameterName, Long.parseLong(propertyValue));
		}
		else if (Integer.class.isAssignableFrom(parameterType))
			element.setProperty(parameterName,  Integer.parseInt(propertyValue));
		else if (Boolean.class.isAssignableFrom(parameterType))
			element.setProperty(parameterName,  Boolean.parseBoolean(propertyValue));
		else if (List.class.isAssignableFrom(parameterType))
		{
			if (genericParameterType != null)
			{
				List<?> vals = null;
				if (String.class.isAssignableFrom(genericParameterType))
					vals = parseCimCompositeValueString(propertyValue);
				else if (Integer.class.isAssignableFrom(genericParameterType))
					vals = parseCimCompositeValueInteger(parameterName, propertyValue);
				else if (Long.class.isAssignableFrom(genericParameterType))
					vals = parseCimCompositeValueLong(propertyValue);

				if (vals != null && !vals.isEmpty())
					element.setProperty(parameterName, vals);
			}
		}
		else if (Set.class.isAssignableFrom(parameterType))
		{
			if (genericParameterType != null)
			{
				if (String.class.isAssignableFrom(genericParameterType))
				{
					List<String> vals = parseCimCompositeValueString(propertyValue);
					if (vals != null && !vals.isEmpty())
						element.setProperty(parameterName, new HashSet<>(vals));
				}
				else if (Integer.class.isAssignableFrom(genericParameterType))
				{
					List<Integer> vals = parseCimCompositeValueInteger(parameterName, propertyValue);
					if (vals != null && !vals.isEmpty())
						element.setProperty(parameterName, new HashSet<>(vals));
				}
				else if (Long.class.isAssignableFrom(genericParameterType))
				{
					List<Long> vals = parseCimCompositeValueLong(propertyValue);
					if (vals != null && !vals.isEmpty())
						element.setProperty(parameterName, new HashSet<>(vals));
				}
			}
		}
		else
			throw new RuntimeException("Unknown parameter type " + parameterType.getSimpleName() + " for " + element.getClass().getSimpleName() + "." + parameterName + "  " + propertyValue);
	}

	/**
	 * This method will smart-populate all the simple type CIM parameters on top-level for a {@link CimObject}.
	 * @param modelElement The model element to set the CIM parameters on.
	 * @param cimObject The CIM object containing the values to set.
	 */
	public static void populate(ManagedElement modelElement, CimObject cimObject)
	{
		// Unlike the WmiObject overload, this one consults neither ignore map. It always stores
		// unmatched properties as custom attributes.
		try
		{
			Map <String, Long> dates = new HashMap<>();

			Map<String, Property> properties = cimObject.getProperties();
			for (Map.Entry<String, Property> entry : properties.entrySet())
			{
				String key = entry.getKey();
				Property keyProp = entry.getValue();
				if (key == null || keyProp == null)
					continue;
				// Keys beginning with an underscore are never mapped.
				if (key.startsWith("_"))
					continue;

				// Only the first character is lowered to match the model name, e.g. "FreeSpace"
				// becomes "freeSpace".
				String paramName = key.substring(0, 1).toLowerCase() + key.substring(1);
				Class<?> parameterType = ModelUtil.getPropertyType(modelElement.getClass(), paramName);
				Class<?> genericParameterType = ModelUtil.getGenericPropertyType(modelElement.getClass(), paramName);

				if (parameterType != null)
				{
					try
					{
						// The date is recorded before set() runs, so it is kept even when setting
						// the model property fails. Such values are stored twice: through set()
						// and as a long custom attribute.
						if (keyProp instanceof PropertyValue && ((PropertyValue)keyProp).isDate())
							dates.put(paramName, ((PropertyValue)keyProp).getLongValue());

						set(modelElement, paramName, parameterType, genericParameterType, keyProp);
					}
					catch (Exception e)
					{
						log.error("Failed to set attribute '" + paramName + "' with value '" + keyProp + "' on " + modelElement + ": " + e.getClass() + ": " + e.getMessage());
					}
				}
				else
				{
					if (keyProp instanceof PropertyValue)
					{
						Object value = ((PropertyValue)keyProp).getOriginalValue();
						if (value != null)
						{
							ProbeUtil.setCustomAttribute(modelElement, paramName, value);
						}
					}
					else if (keyProp instanceof PropertyArray)
					{
						List<?> values = ((PropertyArray)keyProp).getOriginalValue();
						if (values != null)
						{
							ProbeUtil.setCustomAttribute(modelElement, paramName, values);
						}
					}
				}
			}

			// Written after the loop, so these long values replace any custom attribute of the
			// same name set during it.
			for (Map.Entry<String, Long> e : dates.entrySet())
				ProbeUtil.setCustomAttribute(modelElement, e.getKey(), e.getValue());
		}
		catch (Exception e)
		{
			log.error("Failed to populate attributes on " + modelElement, e);
		}
	}

	public static void populate(ManagedElement modelElement, WmiObject wmiObject)
	{
		populate(modelElement, wmiObject, true, false);
	}

	/**
	 * Smart-populate all the CIM parameters on top-level for one {@link WmiObject}.
	 * @param modelElement The model element to set the parameters on.
	 * @param wmiObject The WMI object containing the values to set.
	 * @param addCustoms If custom attributes should be added if there is no bundled attribute matching for the property.
	 * @param replace If set, only properties and custom attributes that are not yet set on the element are written.
	 */
	public static void populate(ManagedElement modelElement, WmiObject wmiObject, boolean addCustoms, boolean replace)
	{
		Iterator<WmiObjectProperty> iter = wmiObject.getProperties().iterator();
		while (iter.hasNext())
		{
			WmiObjectProperty prop = iter.next();
			String value = wmiObject.getPropertyValue(prop.getKey(), false);

			// We skip any property that has no value or we do not understand.
			if (value == null || value.isEmpty() || value.equals("IGN"))
				continue;

			String paramName = prop.getKey().substring(0, 1).toLowerCase() + prop.getKey().substring(1);

			Class<?> parameterType = ModelUtil.getPropertyType(modelElement.getClass(), paramName);
			Class<?> genericParameterType = ModelUtil.getGenericPropertyType(modelElement.getClass(), paramName);

			// A property named in ignoreProps is not dropped here. It falls to the custom branch
			// below, so ComputerSystem "roles" becomes a custom attribute. ProtocolService
			// "systemName", which is listed in both maps, is dropped entirely.
			if (parameterType != null && !isIgnoredProp(modelElement, paramName))
			{
				try
				{
					// TODO: Maybe check value and decide whether to ignore based on other criterias like length of the value.

					if (value instanceof String && value.length() > 16384)
						continue;

					// This is an exact class comparison, so the conversions below apply only to
					// properties declared exactly String or Integer.
					if (parameterType.equals(String.class))
					{
						if (value instanceof String && paramName.toLowerCase().equals("instanceid"))
						{
							// An empty or "null" instanceId is filtered out.
							String tmp = value.toLowerCase().trim();
							// A blank or "null" instanceId leaves value null. Unless replace finds
							// the property already set, set() then passes that null to setProperty
							// instead of the raw text.
							if (tmp.isEmpty() || tmp.equals("null"))
								value = null;
							else // Set instanceId on top-level model object.
								modelElement.setInstanceID(value);
						}
						else if (value instanceof String && WmiUtil.isWmiDate(value))
							value = WmiUtil.convertWmiDateString(value);
						else if (value instanceof String && WmiUtil.isCompressedMac(paramName, value))
							value = WmiUtil.normalizeMac(value);
						else if (value instanceof String && FileTime.isFileTime(paramName, value))
						{
							Date dt = FileTime.fileTimeToDate(value);
							if (dt != null)
								value = ModelUtil.getDateFormat().format(dt);
						}
					}
					else if (parameterType.equals(Integer.class))
					{
						if (value instanceof String)
						{
							// Integer properties accept "true" and "false" as 1 and 0, which
							// parseInt would otherwise reject.
							String lower = value.toLowerCase();
							if (lower.equals("true"))
								value = "1";
							else if (lower.equals("false"))
								value = "0";
						}
					}

					// With replace, a property that already holds a value is kept. Without it,
					// every accepted value overwrites.
					if (!replace || (replace && modelElement.getProperty(paramName) == null))
						set(modelElement, paramName, parameterType, genericParameterType, value);
				}
				catch (Exception e)
				{
					log.error("Failed to set attribute '" + paramName + "' with value '" + value + "' on " + modelElement + ": " + e.getClass() + ": " + e.getMessage());
				}
			}
			else if (addCustoms && paramName != null && value != null)
			{
				if (!isIgnoredCustomProp(modelElement, paramName))
				{
					if (!replace || (replace && modelElement.getCustomAttribute(paramName) == null))
					{
						// Check some known patterns to apply special treatment to.
						// Numeric values are always tried as long first; anything that does not parse stays a string.
						Object valueObj = value;
						try
						{
							// A value that parses as a long becomes a Long here. The date and MAC
							// checks below then do nothing, because they only act when valueObj is
							// a String.
							valueObj = Long.parseLong(value);
						}
						catch (Exception e) {}

						// TODO: Maybe check value and decide whether to ignore based on other criterias like length of the value.

						if (valueObj instanceof String && ((String)valueObj).length() > 16384)
							continue;

						if (valueObj instanceof String && WmiUtil.isWmiDate(((String)valueObj)))
							valueObj = WmiUtil.convertWmiDateString(value);
						else if (valueObj instanceof String && WmiUtil.isCompressedMac(paramName, (String)valueObj))
							valueObj = WmiUtil.normalizeMac((String)valueObj);
						else if (value instanceof String && FileTime.isFileTime(paramName, value))
						{
							Date filetime = FileTime.fileTimeToDate(value);
							if (filetime != null)
								valueObj = filetime;
						}

						// Check for value type.
						String lower = value.toLowerCase();
						if (lower.equals("true"))
							ProbeUtil.setCustomAttribute(modelElement, paramName, true);
						else if (lower.equals("false"))
							ProbeUtil.setCustomAttribute(modelElement, paramName, false);
						else if (!lower.equals("null"))
							ProbeUtil.setCustomAttribute(modelElement, paramName, valueObj);
					}
				}
			}
		}
	}

	/**
	 * Parse composite CIM value.
	 * @param propName The name of the property being parsed; not used.
	 * @param value The composite CIM value.
	 * @return The resulting integer values.
	 */
	public static List<Integer> parseCimCompositeValueInteger(String propName, String value)
	{
		List<Integer> values = new ArrayList<>();

		// Unbraced input yields an empty list, without the log the long variant writes.
		// Non-integer tokens are dropped silently, e.g. "{1, x, 3}" gives [1, 3].
		if (value.startsWith("{") && value.endsWith("}"))
		{
			StringTokenizer tok = new StringTokenizer(value.substring(1, value.length()-1), ",");
			while (tok.hasMoreTokens())
			{
				String str = tok.nextToken().trim();
				try
				{
					values.add(Integer.parseInt(str));
				}
				catch(Exception e){}
			}
			return values;
		}

		return values;
	}

	/**
	 * Parse composite long CIM value.
	 * @param value The composite CIM value.
	 * @return The resulting long values.
	 */
	public static List<Long> parseCimCompositeValueLong(String value)
	{
		List<Long> values = new ArrayList<>();

		// Non-numeric tokens are dropped, and unbraced input is logged and yields an empty list.
		if (value.startsWith("{") && value.endsWith("}"))
		{
			StringTokenizer tok = new StringTokenizer(value.substring(1, value.length()-1), ",");
			while (tok.hasMoreTokens())
			{
				String str = tok.nextToken().trim();
				try
				{
					values.add(Long.parseLong(str));
				}
				catch(Exception e) {}
			}
			return values;
		}

		log.error("Not a valid CIM composite value: " + value);
		return values;
	}

	/**
	 * Parse composite CIM value.
	 * @param value The composite CIM value.
	 * @return The resulting values.
	 */
	public static List<String> parseCimCompositeValueString(String value)
	{
		List<String> values = new ArrayList<>();

		// TODO: Make slightly more generic decent text array parser.

		if (value.contains("#CLUSTER-INVARIANT#"))
			value = value.replaceAll("(?sui)#CLUSTER-INVARIANT#:\\{[0-9a-z-]+\\}", "");

		if (value.startsWith("{") && value.endsWith("}"))
		{
			// Values ending in two quotes before the brace skip the per-token pass and go straight
			// to quote-aware splitting, which keeps empty elements.
			if (value.length() > 5 && value.startsWith("{\"") && value.endsWith("\"\"}"))
			{
				// Array with one element that contains a comma.
				values.addAll(toTokens(value.substring(1, value.length()-1)));
				return values;
			}

			boolean loseIt = false;
			StringTokenizer tok = new StringTokenizer(value.substring(1, value.length()-1), ",");
			while (tok.hasMoreTokens())
			{
				String str = tok.nextToken().trim();
				// The first unquoted token ends parsing and returns what was collected so far,
				// e.g. {"a", 5} gives ["a"].
				if (str.startsWith("\"") == false)
				{
					// Not implemented handling other types than String.
					log.error("Not implemented handling other types than String for CIM composite value: " + value);
					return values;
				}
				else if (str.endsWith("\"") == true)
				{
					// Empty quoted elements are dropped on this path only; toTokens keeps them.
					String tmpStr = str.substring(1, str.length() - 1).trim();
					if (!tmpStr.isEmpty())
						values.add(tmpStr);
				}
				else
				{
					// A token that opens a quote without closing it means the tokenizer split a
					// quoted comma. For example, {"a,b", "c"} first yields "a.
					loseIt = true;
					break;
				}
			}

			if (loseIt)
			{
				// A quoted element contains a comma; split again respecting quotes.
				values.clear();
				// The whole body is parsed again, so {"a,b", "c"} gives ["a,b", "c"].
				values.addAll(toTokens(value.substring(1, value.length()-1)));
			}

			return values;
		}

		// Unbraced, non-blank input becomes a one-element fixed-size list; blank input gives an
		// empty one.
		if (!value.trim().isEmpty())
			return Arrays.asList(value);

		return values;
	}

	/**
	 * The lookahead counts quotes up to the end of the string, so an unbalanced quote changes
	 * which commas split.
	 */
	private static List<String> toTokens(String value)
	{
		List<String> values = new ArrayList<>();
		// Split on commas outside of double quotes.
		String []tokens = value.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
		for (String token : tokens)
		{
			// After trimming, only one leading and one trailing quote are removed, e.g. ' "c"'
			// becomes c.
			values.add(token.trim().replaceAll("^\"", "").replaceAll("\"$", ""));
		}
		return values;
	}
}
