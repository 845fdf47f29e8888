/*
 * Represents one serialized PowerShell object as a map of its child Property elements, each turned
 * into a typed Property by nodeToObject. Nested objects, arrays, maps, enums and primitives
 * therefore form a tree. Callers read values through the typed getters, which look names up in
 * lower case. A getter returns the converted value, returns null or an empty list when the
 * property is absent, or prints the tree and throws a RuntimeException when the stored kind does
 * not fit the request. The ManagedElement is only held here; callers set and read it.
 */
package com.fennerix.discovery.probe.wmi.powershell;

import com.fennerix.cim.core.coreelements.ManagedElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PSObject extends Property {

	/**
	 * Filled only through setManagedElement; the constructor leaves it null.
	 */
	private ManagedElement managedElement;
	/**
	 * Keys are the children's Name attributes in lower case, in document order. A later child
	 * whose lower-cased name matches an earlier one replaces it, and a child without a Name is
	 * stored under the null key, which LinkedHashMap allows.
	 */
	private Map<String, Property> properties = new LinkedHashMap<String, Property>();

	public PSObject(final DocumentBuilder builder, final Node node) {
		super(builder, node);
		final NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			// Each child is deep-cloned before inspection, so the subtree handed to nodeToObject
			// is a detached copy.
			final Node child = list.item(i).cloneNode(true);
			// Only elements named Property are kept, so whitespace text nodes between elements are
			// skipped.
			if (Objects.equals(child.getNodeName(), "Property")) {
				try {
					String childName = getNodeName(child);
					if (childName != null) {
						childName = childName.toLowerCase();
					}
					// nodeToObject returns null for System.Nullable types, so such entries are
					// present with a null value rather than absent.
					properties.put(childName, nodeToObject(builder, child));
				} catch (final IllegalArgumentException excpt) {
					Logger.getLogger(getClass()).warn("Failed to parse property", excpt);
				}
			}
		}
	}

	public ManagedElement getManagedElement() {
		return managedElement;
	}

	public Map<String, Property> getProperties() {
		return properties;
	}

	public Property getProperty(final String propertyName) {

		// Lower-casing matches the keys stored by the constructor, so "Name" and "NAME" find the
		// same entry.
		if (propertyName == null) {
			return null;
		}

		return properties.get(propertyName.toLowerCase());
	}

	/**
	 * Returns a HashSet copy of the keys, so callers can change it without touching the map, but
	 * document order is lost.
	 */
	public Set<String> getPropertyNames() {
		final Set<String> properties = new HashSet<String>();
		properties.addAll(this.properties.keySet());
		return properties;
	}

	public String getPropertyType(final String PropertyName) {
		final Property object = getProperty(PropertyName);
		if (object != null) {
			return object.getType();
		}

		return null;
	}

	/**
	 * Boolean.parseBoolean accepts only "true" in any case, so text such as "1" or "yes" gives
	 * FALSE, not null.
	 */
	public Boolean getPropertyValueAsBoolean(final String PropertyName) {

		final Property property = getProperty(PropertyName);

		if (property instanceof PSPrimitive) {
			return ((PSPrimitive) property).getBooleanValue();
		}

		if (property != null) {
			prettyPrint("");
			throw new RuntimeException(
					"Cannot convert an attribute ("
							+ PropertyName
							+ ") containing non-PSPrimitive to a Boolean: "
							+ property.getClass().getSimpleName()
							+ " ("
							+ property.getType()
							+ ")");
		}

		return null;
	}

	/**
	 * A primitive whose text is not a valid long, for example "12.5", yields null from
	 * getLongValue rather than an exception.
	 */
	public Long getPropertyValueAsLong(final String PropertyName) {

		final Property property = getProperty(PropertyName);

		if (property instanceof PSPrimitive) {
			return ((PSPrimitive) property).getLongValue();
		}

		if (property != null) {
			prettyPrint("");
			throw new RuntimeException(
					"Cannot convert an attribute ("
							+ PropertyName
							+ ") containing non-PSPrimitive to a Long: "
							+ property.getClass().getSimpleName()
							+ " ("
							+ property.getType()
							+ ")");
		}

		return null;
	}

	public PSObject getPropertyValueAsObject(final String PropertyName) {

		final Property property = getProperty(PropertyName);

		if (property instanceof PSObject) {
			return (PSObject) property;
		}

		if (property != null) {
			prettyPrint("");
			throw new RuntimeException(
					"Cannot convert an attribute ("
							+ PropertyName
							+ ") containing non-PSObject to an Object: "
							+ property.getClass().getSimpleName()
							+ " ("
							+ property.getType()
							+ ")");
		}

		return null;
	}

	/**
	 * Unlike the scalar getters, a missing property yields an empty list, so callers can iterate
	 * without a null check.
	 */
	public List<Property> getPropertyValueAsObjectList(final String PropertyName) {

		final Property property = getProperty(PropertyName);

		if (property instanceof PSObjectArray) {
			return ((PSObjectArray) property).getObjectListValue();
		}

		if (property != null) {
			property.prettyPrint("");
			throw new RuntimeException(
					"Cannot convert an attribute ("
							+ PropertyName
							+ ") containing non-PSObjectArray to a list of Objects: "
							+ property.getClass().getSimpleName()
							+ " ("
							+ property.getType()
							+ ")");
		}

		return new ArrayList<Property>();
	}

	/**
	 * PSEnum values are accepted here too, because both kinds provide getStringValue.
	 */
	public String getPropertyValueAsString(final String PropertyName) {

		final Property property = getProperty(PropertyName);

		if (property instanceof PSPrimitive) {
			return ((PSPrimitive) property).getStringValue();
		}

		if (property instanceof PSEnum) {
			return ((PSEnum) property).getStringValue();
		}

		if (property != null) {
			prettyPrint("");
			throw new RuntimeException(
					"Cannot convert an attribute ("
							+ PropertyName
							+ ") containing non-PSPrimitive or non-PSEnum to a String: "
							+ property.getClass().getSimpleName()
							+ " ("
							+ property.getType()
							+ ")");
		}

		return null;
	}

	/**
	 * The property being an array is not enough: any element that is not a PSPrimitive makes
	 * getStringListValue throw.
	 */
	public List<String> getPropertyValueAsStringList(final String PropertyName) {

		final Property property = getProperty(PropertyName);

		if (property instanceof PSObjectArray) {
			return ((PSObjectArray) property).getStringListValue();
		}

		if (property != null) {
			prettyPrint("");
			throw new RuntimeException(
					"Cannot convert an attribute ("
							+ PropertyName
							+ ") containing non-PSObjectArray to a list of Strings: "
							+ property.getClass().getSimpleName()
							+ " ("
							+ property.getType()
							+ ")");
		}

		return new ArrayList<String>();
	}

	@Override
	public void prettyPrint(final String indent) {
		// The type is wrapped in parentheses only when a name exists, so an unnamed top-level
		// object prints as "{Type = " and a named one as "{name (Type) = ".
		String name = getName() != null ? (getName() + " ") : "";

		String type = getType();
		if (!name.isEmpty()) {
			type = "(" + type + ")";
		}

		System.out.print(indent + "{" + name + type + " = ");

		if (properties == null || properties.isEmpty()) {
			System.out.println("EMPTY}");

		} else {
			System.out.println();
			for (final Map.Entry<String, Property> entry : properties.entrySet()) {

				// Null values come from System.Nullable children and are printed inline because
				// there is no Property to delegate to.
				if (entry.getValue() == null) {
					System.out.println(indent
							+ "  "
							+ ((entry.getKey() != null) ? (entry.getKey() + " ") : "")
							+ "= "
							+ "null");

				} else {
					entry.getValue().prettyPrint(indent + "  ");
				}
			}

			System.out.println(indent + "}");
		}
	}

	public void setManagedElement(final ManagedElement managedElement) {
		this.managedElement = managedElement;
	}
}
