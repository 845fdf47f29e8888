package com.fennerix.discovery.probe.wmi.powershell;

import java.io.StringReader;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * One root element of the XML a PowerShell command printed: the Objects document ConvertTo-Xml
 * writes, or one Event document an event's ToXml writes. Subclasses wrap one object node, a
 * Property element whose named Property children hold the object's values.
 */
public class MSXmlObject {

	private static final DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
	private static final XPathFactory xPathFactory = XPathFactory.newInstance();
	private static final Pattern xmlDeclaration = Pattern.compile("<\\?xml[^>]*\\?>");

	private final Node node;

	public MSXmlObject(final Node node) {
		this.node = node;
	}

	/**
	 * The output can hold several documents one after the other, for example one Event per line,
	 * each with or without its own XML declaration. They are read as the children of one wrapping
	 * element, in output order. Output that does not parse gives an empty set.
	 */
	public static Set<MSXmlObject> toXMLObjects(final String rawData) {
		final Set<MSXmlObject> objects = new LinkedHashSet<MSXmlObject>();
		final String body = xmlDeclaration.matcher(rawData).replaceAll("");
		try {
			final DocumentBuilder builder;
			synchronized (builderFactory) {
				builder = builderFactory.newDocumentBuilder();
			}
			final Document document = builder.parse(new InputSource(new StringReader("<MSXmlObjects>" + body + "</MSXmlObjects>")));
			final NodeList list = document.getDocumentElement().getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				final Node child = list.item(i);
				if (child.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				if ("Event".equals(child.getNodeName())) {
					objects.add(new MSXmlEvent(child));
				} else {
					objects.add(new MSXmlObject(child));
				}
			}
		} catch (final Exception excpt) {
			Logger.getLogger(MSXmlObject.class).warn("Failed to parse PowerShell XML output: " + excpt.getMessage());
		}
		return objects;
	}

	/**
	 * The named Property child of parent, the name compared ignoring case; null if there is none.
	 */
	protected static Node getProperty(final Node parent, final String name) {
		if (parent == null) {
			return null;
		}
		final NodeList list = parent.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			final Node child = list.item(i);
			if (child instanceof Element && "Property".equals(child.getNodeName()) && name.equalsIgnoreCase(((Element) child).getAttribute("Name"))) {
				return child;
			}
		}
		return null;
	}

	/**
	 * The trimmed text of a property. An enum written with its value__ field gives that number, and
	 * any other object written with its own properties gives null.
	 */
	protected static String getValue(final Node property) {
		if (property == null) {
			return null;
		}
		final Node enumValue = getProperty(property, "value__");
		if (enumValue != null) {
			return getValue(enumValue);
		}
		final NodeList list = property.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			if ("Property".equals(list.item(i).getNodeName())) {
				return null;
			}
		}
		return property.getTextContent().trim();
	}

	public Object evaluateXPath(final String expression, final QName returnType) {
		final XPath xpath;
		synchronized (xPathFactory) {
			xpath = xPathFactory.newXPath();
		}
		try {
			return xpath.evaluate(expression, node, returnType);
		} catch (final XPathExpressionException excpt) {
			Logger.getLogger(getClass()).warn("Failed to evaluate " + expression, excpt);
			return null;
		}
	}

	protected Node getNode() {
		return node;
	}

	protected String getPropertyValue(final String name) {
		return getValue(getProperty(node, name));
	}

	/**
	 * Null when the property is missing or its text is not a whole number.
	 */
	protected Long getPropertyValueAsLong(final String name) {
		final String value = getPropertyValue(name);
		try {
			return (value != null) ? Long.valueOf(value) : null;
		} catch (final NumberFormatException excpt) {
			return null;
		}
	}
}
