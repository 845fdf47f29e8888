/*
 * Parses a WMI object path into a namespace and a set of attribute strings, lowercased by default,
 * so paths compare without regard to case, server or key order. The class part and each
 * comma-separated key pair become one set entry each.
 */
package com.fennerix.discovery.probe.wmi;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class SplitPath {

	private String nameSpace;
	private final Set<String> attributes = new HashSet<String>();
	private Integer hashCode = null;

	public SplitPath(String path) {
		this(path, true);
	}

	public SplitPath(String path, boolean toLowerCase) {

		super();

		// A null or empty path leaves no namespace and no attributes; all such instances are equal
		// and hash to 0.
		if (path == null || path.isEmpty()) {
			return;
		}

		if (toLowerCase) {
			path = path.toLowerCase();
		}

		// The first '.' that findNextChar finds ends the class part; without one the whole path is
		// the class part.
		int propPos = WmiUtil.findNextChar(path, 0, Collections.singletonList('.'), '\\');
		if (propPos < 0) {
			propPos = path.length();
		}
		String nakedPath = path.substring(0, propPos);

		// replace the server part of a UNC-style path with the local server "."
		nakedPath = nakedPath.replaceFirst("^\\\\\\\\[^\\\\\\.]+\\\\", "\\\\\\\\.\\\\");

		// For "\\.\root\cimv2:win32_disk" the namespace is "\\.\root\cimv2", and "win32_disk"
		// passes through getRealClass before being added.
		int nsPos = WmiUtil.findNextChar(nakedPath, 0, Collections.singletonList(':'), null);
		if (nsPos >= 0) {
			String ns = nakedPath.substring(0, nsPos);
			String attr = nakedPath.substring(nsPos + 1);
			nameSpace = StringInterner.getInternedString(ns);
			attr = WmiUtil.getRealClass(attr);
			attributes.add(StringInterner.getInternedString(attr));
		} else {
			attributes.add(StringInterner.getInternedString(nakedPath));
		}

		// Key pairs are trimmed and stored whole, so "a=1, b=2" and "b=2,a=1" give the same set.
		if (propPos < path.length()) {

			int pos = propPos + 1;
			while (pos >= 0) {
				int nextPos = WmiUtil.findNextChar(path, pos, Collections.singletonList(','), null);
				String attr;
				if (nextPos <= pos) {
					attr = path.substring(pos).trim();
					attributes.add(StringInterner.getInternedString(attr));
					break;
				}

				attr = path.substring(pos, nextPos).trim();

				attributes.add(StringInterner.getInternedString(attr));
				pos = nextPos + 1;
			}
		}

		if (nameSpace == null && attributes.isEmpty()) {
			attributes.add(StringInterner.getInternedString(path));
		}

	}

	@Override
	public boolean equals(Object obj) {

		if (obj == this) {
			return true;
		}

		if (obj instanceof SplitPath) {
			SplitPath sp = (SplitPath) obj;
			if (Objects.equals(getNameSpace(), sp.getNameSpace())
					&& Objects.equals(getAttributes(), sp.getAttributes())) {
				return true;
			}
		}

		return false;
	}

	public Set<String> getAttributes() {
		return attributes;
	}

	/**
	 * Compares namespaces ignoring case, even when the path was not lowercased.
	 */
	public boolean equalsNamespace(SplitPath sp) {
		return nameSpace != null ? nameSpace.equalsIgnoreCase(sp.getNameSpace())
				: Objects.equals(nameSpace, sp.getNameSpace());
	}

	public boolean equals(SplitPath sp, boolean ignoreNamespace) {
		if (!ignoreNamespace) {
			return equals(sp);
		}
		return Objects.equals(getAttributes(), sp.getAttributes());
	}

	public String getNameSpace() {
		return nameSpace;
	}

	@Override
	public int hashCode() {
		if (hashCode == null) {
			// Computed once and cached; a null namespace counts as 1, so the hash is then the
			// attribute set's hash.
			hashCode = (nameSpace != null ? nameSpace.hashCode() : 1) * attributes.hashCode();
		}


		return hashCode;
	}

	@Override
	public String toString() {
		String txt = nameSpace != null ? "Namespace: [" + nameSpace + "] " : "";
		txt += "Attributes: " + attributes;
		return txt;
	}

}
