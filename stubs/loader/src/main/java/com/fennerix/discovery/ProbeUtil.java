// Stand-in for the program that loads the plug-in: helpers probes use on model elements.
package com.fennerix.discovery;

import com.fennerix.model.ElementClass;

public class ProbeUtil {

	/**
	 * Sets the custom attribute unless the value is null or blank text, so absent values leave no
	 * attribute. Text is stored trimmed.
	 */
	public static void setCustomAttribute(ElementClass element, String name, Object value) {
		if (value instanceof String)
			value = sanitize((String) value);
		if (value != null)
			element.setCustomAttribute(name, value);
	}

	/** Sets the custom attribute to the value as the given type; null is skipped as above. */
	public static <T> void setCustomAttributeAs(ElementClass element, String name, Object value, Class<T> type) {
		setCustomAttribute(element, name, type.cast(value));
	}

	/** The text trimmed, or null when it is null, blank or the word "null". */
	public static String sanitize(String text) {
		if (text == null)
			return null;
		String trimmed = text.trim();
		return trimmed.isEmpty() || trimmed.equalsIgnoreCase("null") ? null : trimmed;
	}
}
