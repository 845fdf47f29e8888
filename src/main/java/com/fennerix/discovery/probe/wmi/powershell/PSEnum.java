package com.fennerix.discovery.probe.wmi.powershell;

import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Enum property written with its fields: its first Property child is value__, whose text is the
 * enum's number. The value is that text, trimmed.
 */
public class PSEnum extends Property {

	private String value;

	public PSEnum(final DocumentBuilder builder, final Node node) {
		super(builder, node);
		final NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			final Node child = list.item(i);
			if (Objects.equals(child.getNodeName(), "Property") && Objects.equals(getNodeName(child), "value__")) {
				value = (child.getTextContent() != null) ? child.getTextContent().trim() : null;
				break;
			}
		}
	}

	public String getStringValue() {
		return value;
	}

	@Override
	protected void prettyPrint(final String indent) {
		System.out.println(indent
				+ ((getName() != null) ? (getName() + " ") : "")
				+ "("
				+ getType()
				+ ") = "
				+ ((value != null) ? ("'" + value + "'") : ""));
	}
}
