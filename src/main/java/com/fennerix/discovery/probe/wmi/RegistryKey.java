/*
 * Represents a registry key read through StdRegProv, parsing its class name from the object text.
 * Equality and hash use the exact path string, so paths differing only in case are different keys.
 */
package com.fennerix.discovery.probe.wmi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistryKey extends WmiObject {

	/**
	 * Captures the non-blank token after "StdRegProv ", so "StdRegProv RegistryKey_Run {" gives
	 * "RegistryKey_Run". No match yields null.
	 */
	public static final transient Pattern registryKeyPattern = Pattern.compile("StdRegProv (RegistryKey_[^\\s]+)\\s*\\{");

	/**
	 * Matches an attribute line: a name that may hold inner spaces but no '=', then " = ",
	 * capturing the first value character.
	 */
	private static final transient Pattern nextAttribute = Pattern.compile("\\n\\s*([^=\\s]+[^=\\n]*[^=\\s]+) = (.)");

	private static String parseRegistryKeyClassName(String objectAsText) {
		Matcher m = registryKeyPattern.matcher(objectAsText);
		while (m.find()) {
			if (m.groupCount() != 1) {
				continue;
			}
			return m.group(1);
		}
		return null;
	}

	public RegistryKey(String path, String objectAsText) {
		super(path, parseRegistryKeyClassName(objectAsText), objectAsText);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof RegistryKey) {
			RegistryKey wo = (RegistryKey) obj;
			return getPath().equals(wo.getPath());
		}
		return false;
	}

	@Override
	public String getClassName() {
		if (className == null) {
			className = parseRegistryKeyClassName(getObjectAsText());
		}
		return className;
	}

	@Override
	protected Pattern getNextattributePattern() {
		return nextAttribute;
	}

	@Override
	public int hashCode() {
		return getPath().hashCode();
	}

	@Override
	public String toString() {
		String txt = getClassName();
		txt += " (Path: " + getPath() + ")";
		return txt;
	}

}
