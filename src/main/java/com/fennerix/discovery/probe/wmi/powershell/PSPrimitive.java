/*
 * Holds the trimmed text of a scalar node and converts it on demand into a Boolean, Integer, Long
 * or String. getAutoValue chooses the conversion from the declared type name.
 */
package com.fennerix.discovery.probe.wmi.powershell;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Node;

public class PSPrimitive extends Property {

	/**
	 * Set only from getTextContent, so it is either a String or null, which is why the converters
	 * test for String.
	 */
	private Object value;

	public PSPrimitive(final DocumentBuilder DBuilder, final Node node) {
		super(DBuilder, node);
		// Trimming lets " 42 " parse as 42 and turns whitespace-only text into an empty string.
		value = (node.getTextContent() != null) ? node.getTextContent().trim() : null;
	}

	public Object getAutoValue() {
		// With no type the raw value is returned; types not listed fall back to the string form.
		if (getType() == null) {
			return getValue();
		}

		try {
			if (getType().startsWith("System.Int") || getType().startsWith("System.UInt")) {
				// "System.UInt64" with text "18446744073709551615" exceeds the Long range, so
				// getLongValue returns null here.
				return getLongValue();
			} else if (getType().startsWith("System.Byte")) {
				return getLongValue();
			} else if (getType().startsWith("System.Boolean")) {
				return getBooleanValue();
			} else if (getType().startsWith("System.String")) {
				return getStringValue();
			}

			return getStringValue();

		} catch (final Exception exception) {
			return null;
		}
	}

	/**
	 * Only "true", ignoring case, gives TRUE; any other text gives FALSE, and a null value gives
	 * null.
	 */
	public Boolean getBooleanValue() {
		try {
			return (value instanceof String) ? Boolean.valueOf(Boolean.parseBoolean((String) value)) : null;

		} catch (final Exception exception) {
			return null;
		}
	}

	public Integer getIntValue() {
		try {
			return (value instanceof String) ? Integer.valueOf(Integer.parseInt((String) value)) : null;

		} catch (final Exception exception) {
			return null;
		}
	}

	public Long getLongValue() {
		try {
			return (value instanceof String) ? Long.valueOf(Long.parseLong((String) value)) : null;

		} catch (final Exception exception) {
			return null;
		}
	}

	public String getStringValue() {
		return (value != null) ? value.toString() : null;
	}

	public Object getValue() {
		return value;
	}

	@Override
	protected void prettyPrint(final String indent) {
		System.out.println(indent
				+ ((getName() != null) ? (getName() + " ") : "")
				+ "("
				+ getType()
				+ ") = "
				+ ((getValue() != null) ? ("'" + getValue() + "'") : ""));
	}
}
