/*
 * Holds the elements of a serialized collection as an ordered list of Property objects. The
 * elements are classified with the same tests and in the same order as Property.nodeToObject,
 * except that nullable elements are dropped. The converters turn the list into strings or longs,
 * and getAutoListValue picks one of them from the declared type name.
 */
package com.fennerix.discovery.probe.wmi.powershell;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PSObjectArray extends Property {

	private List<Property> objects = new ArrayList<Property>();

	public PSObjectArray(final DocumentBuilder builder, final Node node) {
		super(builder, node);
		final NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			final Node child = list.item(i).cloneNode(true);
			// System.Nullable elements are skipped entirely, so the list can be shorter than the
			// number of elements in the XML.
			if (Objects.equals(child.getNodeName(), "Property") && !isNullable(child)) {

				if (isMapType(child)) {
					objects.add(new PSObjectMap(builder, child));
				} else if (isArrayType(child)) {
					objects.add(new PSObjectArray(builder, child));
				} else if (isEnumType(child)) {
					objects.add(new PSEnum(builder, child));
				} else if (isPrimitiveType(child)) {
					objects.add(new PSPrimitive(builder, child));
				} else {
					objects.add(new PSObject(builder, child));
				}
			}
		}
	}

	public List<?> getAutoListValue() {
		// Only the first element is checked for being a PSPrimitive; an empty list passes this
		// test.
		if (objects != null && !objects.isEmpty() && !(objects.iterator().next() instanceof PSPrimitive)) {
			return null;
		}

		// only plain arrays, not map types ending in "]]"
		if (getType().endsWith("]") && !getType().endsWith("]]")) {
			// For example, "System.String[]" gives strings, "System.Int32[]" or "System.Byte[]"
			// give longs, and any other name gives null.
			if (getType().equals("System.String[]")) {
				return getStringListValue();
			} else if (getType().startsWith("System.Int") || getType().startsWith("System.UInt")) {
				return getLongListValue();
			} else if (getType().startsWith("System.Byte")) {
				return getLongListValue();
			}
		}

		return null;
	}

	/**
	 * Elements whose text does not parse as a long are skipped, so the result can be shorter than
	 * the array; a non-primitive element prints the array and throws.
	 */
	public List<Long> getLongListValue() {
		final List<Long> longs = new ArrayList<Long>();
		for (final Property obj : getObjects()) {
			if (obj instanceof PSPrimitive) {
				final Long value = ((PSPrimitive) obj).getLongValue();
				if (value != null) {
					longs.add(value);
				}

			} else {
				prettyPrint("");
				throw new RuntimeException("Cannot convert an PSObjectArray containing non-PSPrimitives to a list of Longs");
			}
		}
		return longs;
	}

	/**
	 * Returns a new list, so callers may reorder or trim it without altering the parsed array; the
	 * elements themselves are shared.
	 */
	public List<Property> getObjectListValue() {
		final List<Property> list = new ArrayList<Property>();
		for (final Property obj : getObjects()) {
			list.add(obj);
		}
		return list;
	}

	public List<Property> getObjects() {
		return objects;
	}

	/**
	 * Uses the trimmed text of each primitive and skips null values.
	 */
	public List<String> getStringListValue() {
		final List<String> strings = new ArrayList<String>();
		for (final Property obj : getObjects()) {
			if (obj instanceof PSPrimitive) {
				final String value = ((PSPrimitive) obj).getStringValue();
				if (value != null) {
					strings.add(value);
				}

			} else {
				prettyPrint("");
				throw new RuntimeException("Cannot convert an PSObjectArray containing non-PSPrimitives to a list of Strings");
			}
		}
		return strings;
	}

	@Override
	protected void prettyPrint(final String indent) {
		// Prints the elements one per line between brackets, with a comma line between consecutive
		// elements.
		System.out.print(indent + getName() + "[] (" + getType() + ") [");

		final Iterator<Property> iter = getObjects().iterator();
		while (iter.hasNext()) {
			final Property obj = iter.next();
			System.out.println();
			obj.prettyPrint(indent + "  ");

			if (iter.hasNext()) {
				System.out.print(indent + "  " + ",");
			}
		}

		System.out.println(indent + "]");
	}
}
