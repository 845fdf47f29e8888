/*
 * Base of the typed tree built from serialized PowerShell XML. It captures a node's Name, Type and
 * other attributes, and its static helpers classify a node from its Type attribute and its
 * children. nodeToObject applies those tests in a fixed order and constructs the matching
 * subclass. Each subclass constructor then calls nodeToObject or the same tests on its own
 * children, so parsing recurses down the XML.
 */
package com.fennerix.discovery.probe.wmi.powershell;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class Property {

	private String name;

	private String type;

	/**
	 * Every attribute other than Type and Name, keyed by attribute name in document order.
	 */
	private Map<String, String> attributes = new LinkedHashMap<String, String>();

	/**
	 * Returns null for nodes without an attribute map, such as text nodes, and for an attribute
	 * that is absent.
	 */
	protected static String getNodeAttributeValue(final Node node, final String attributeName) {

		if (node.getAttributes() == null) {
			return null;
		}

		final Node nameNode = node.getAttributes().getNamedItem(attributeName);
		if (nameNode != null) {
			return nameNode.getNodeValue();
		}

		return null;
	}

	protected static String getNodeName(final Node node) {
		return getNodeAttributeValue(node, "Name");
	}

	protected static String getNodeType(final Node node) {
		return getNodeAttributeValue(node, "Type");
	}

	/**
	 * True as soon as any Property child carries a Name; isPrimitiveType uses this to tell a
	 * structured object from a scalar.
	 */
	protected static boolean hasProperties(final Node node) {

		final NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			final Node child = list.item(i).cloneNode(true);
			if (Objects.equals(child.getNodeName(), "Property")) {

				if (getNodeName(child) != null) {
					return true;
				}
			}
		}

		return false;
	}

	protected static boolean hasValue(final Node node) {
		if (node == null) {
			return false;
		}

		final String value = (node.getTextContent() != null) ? node.getTextContent().trim() : null;
		if (value == null || value.isEmpty()) {
			return false;
		}

		return true;
	}

	/**
	 * A node is an array for any of three reasons: a generic List type, a System.Management type
	 * ending in DataCollection, or any other name ending in "]" that is not a map, such as
	 * "System.String[]".
	 */
	protected static boolean isArrayType(final Node node) {

		final String type = getNodeType(node);

		if (type != null) {
			if (type.startsWith("System.Collections.Generic.List`1[")) {
				return true;
			} else if (type.startsWith("System.Management.") && type.endsWith("DataCollection")) {
				return true;
			} else if (!isMapType(node) && type.trim().endsWith("]")) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Only the first Property child is examined: the node is an enum when that child is named
	 * value__, and later children never count.
	 */
	protected static boolean isEnumType(final Node node) {
		if (node == null) {
			return false;
		}

		if (isArrayType(node) || isMapType(node)) {
			return false;
		}

		final NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			final Node child = list.item(i).cloneNode(true);
			if (Objects.equals(child.getNodeName(), "Property")) {
				if (Objects.equals(getNodeName(child), "value__")) {
					return true;
				}

				return false;
			}
		}

		return false;
	}

	/**
	 * Generic names written with "[[", such as
	 * "System.Collections.Generic.List`1[[System.String]]", end in "]]" but are excluded here by
	 * the "[[" test.
	 */
	protected static boolean isMapType(final Node node) {
		final String type = getNodeType(node);

		if (type != null) {
			if (type.startsWith("System.Collections.Generic.Dictionary`2[")) {
				return true;

			} else if (!type.contains("[[") && type.trim().endsWith("]]")) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Any type name starting with System.Nullable counts; nodeToObject turns such nodes into null,
	 * and PSObjectArray skips them.
	 */
	protected static boolean isNullable(final Node node) {
		if (node == null) {
			return false;
		}

		final String type = getNodeType(node);

		if (type.startsWith("System.Nullable")) {
			return true;
		}

		return false;
	}

	/**
	 * String, Boolean and unsigned integer types are primitive by name alone. Other types count
	 * only with no named Property children and non-blank text, so "System.Int32" with text "5"
	 * qualifies while an empty element does not.
	 */
	protected static boolean isPrimitiveType(final Node node) {

		if (isNullable(node)) {
			return false;
		}

		if (node == null) {
			return false;
		}

		final String type = getNodeType(node);
		if (type.equals("System.String")) {
			return true;
		}

		if (type.equals("System.Boolean")) {
			return true;
		}

		if (type.startsWith("System.UInt")) {
			return true;
		}

		if (hasProperties(node)) {
			return false;
		}

		if (hasValue(node)) {
			return true;
		}

		return false;
	}

	/**
	 * Tests run in a fixed order down to a fallback. A node matching none becomes a nested
	 * PSObject; for example, an empty "System.Int32" element with no children becomes a PSObject
	 * rather than a primitive.
	 */
	protected static Property nodeToObject(final DocumentBuilder builder, final Node node) {

		if (isNullable(node)) {
			return null;
		}

		if (isMapType(node)) {
			return new PSObjectMap(builder, node);
		}

		if (isArrayType(node)) {
			return new PSObjectArray(builder, node);
		}

		if (isEnumType(node)) {
			return new PSEnum(builder, node);
		}

		if (isPrimitiveType(node)) {
			return new PSPrimitive(builder, node);
		}

		return new PSObject(builder, node);
	}

	public Property(final DocumentBuilder builder, final Node node) {
		// Name, type and the attribute map are filled only when the node has attributes; otherwise
		// name and type stay null.
		if (node.getAttributes() != null) {
			type = getNodeType(node);
			name = getNodeName(node);

			for (int i = 0; i < node.getAttributes().getLength(); i++) {
				final Node attributeNode = node.getAttributes().item(i);
				if (!"Type".equals(attributeNode.getNodeName()) && !"Name".equals(attributeNode.getNodeName())) {
					attributes.put(attributeNode.getNodeName(), attributeNode.getNodeValue());
				}
			}
		}
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	protected abstract void prettyPrint(final String indent);
}
