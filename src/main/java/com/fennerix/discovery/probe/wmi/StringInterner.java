/*
 * Returns the JVM-interned copy of a string, passing null through unchanged.
 */
package com.fennerix.discovery.probe.wmi;

public class StringInterner {
	public static String getInternedString(String s) {

		return s != null ? s.intern() : null;
	}
}
