// Stand-in for the address validation of the program that loads the plug-in: checks the text form
// of IPv4 (dotted decimal) and IPv6 (RFC 4291 text forms) addresses without any name lookup.
package com.fennerix.validation.ip;

public class IPAddressValidator {
	private static final IPAddressValidator INSTANCE = new IPAddressValidator();

	public static IPAddressValidator get() {
		return INSTANCE;
	}

	/**
	 * Up to eight groups of one to four hex digits separated by colons, at most one "::" standing
	 * for one or more zero groups, optionally ending in a dotted IPv4 address that counts as two
	 * groups.
	 */
	public boolean isValidAddressIPv6(String address) {
		return parseIPv6(address) != null;
	}

	/**
	 * IPv4: four decimal parts 0-255 separated by dots, no leading zeros (which some parsers read
	 * as octal), no surrounding blanks. Or IPv6 as isValidAddressIPv6.
	 */
	public boolean isValidAddressIP(String address) {
		return parseIPv4(address) != null || isValidAddressIPv6(address);
	}

	/**
	 * A valid IPv4 address outside 127.0.0.0/8 and not the unspecified 0.0.0.0.
	 */
	public boolean isValidNonLoopbackIPv4(String address) {
		int[] parts = parseIPv4(address);
		return parts != null && parts[0] != 127 && !(parts[0] == 0 && parts[1] == 0 && parts[2] == 0 && parts[3] == 0);
	}

	/**
	 * A valid IPv6 address other than the loopback ::1 and the unspecified ::.
	 */
	public boolean isValidNonLoopbackIPv6(String address) {
		int[] groups = parseIPv6(address);
		if (groups == null) {
			return false;
		}
		for (int i = 0; i < 7; i++) {
			if (groups[i] != 0) {
				return true;
			}
		}
		return groups[7] > 1;
	}

	public boolean isValidNonLoopbackIP(String address) {
		return isValidNonLoopbackIPv4(address) || isValidNonLoopbackIPv6(address);
	}

	private static int[] parseIPv4(String address) {
		if (address == null) {
			return null;
		}
		String[] parts = address.split("\\.", -1);
		if (parts.length != 4) {
			return null;
		}
		int[] ret = new int[4];
		for (int i = 0; i < 4; i++) {
			String p = parts[i];
			if (p.isEmpty() || p.length() > 3 || (p.length() > 1 && p.charAt(0) == '0')) {
				return null;
			}
			for (int j = 0; j < p.length(); j++) {
				if (p.charAt(j) < '0' || p.charAt(j) > '9') {
					return null;
				}
			}
			ret[i] = Integer.parseInt(p);
			if (ret[i] > 255) {
				return null;
			}
		}
		return ret;
	}

	/**
	 * Returns the eight 16-bit groups, or null when the text is not an IPv6 address.
	 */
	private static int[] parseIPv6(String address) {
		if (address == null || address.indexOf(':') < 0) {
			return null;
		}
		int gap = address.indexOf("::");
		if (gap >= 0 && address.indexOf("::", gap + 1) >= 0) {
			return null;
		}
		String head = gap >= 0 ? address.substring(0, gap) : address;
		String tail = gap >= 0 ? address.substring(gap + 2) : "";
		int[] headGroups = parseGroups(head, gap < 0);
		int[] tailGroups = parseGroups(tail, true);
		if (headGroups == null || tailGroups == null) {
			return null;
		}
		int count = headGroups.length + tailGroups.length;
		if (gap < 0 ? count != 8 : count > 7) {
			return null;
		}
		int[] ret = new int[8];
		System.arraycopy(headGroups, 0, ret, 0, headGroups.length);
		System.arraycopy(tailGroups, 0, ret, 8 - tailGroups.length, tailGroups.length);
		return ret;
	}

	/**
	 * Parses colon-separated hex groups; when ipv4Allowed, the last part may be a dotted IPv4
	 * address giving two groups. An empty text gives no groups.
	 */
	private static int[] parseGroups(String text, boolean ipv4Allowed) {
		if (text.isEmpty()) {
			return new int[0];
		}
		String[] parts = text.split(":", -1);
		int[] ret = new int[parts.length + 1];
		int n = 0;
		for (int i = 0; i < parts.length; i++) {
			String p = parts[i];
			if (i == parts.length - 1 && ipv4Allowed && p.indexOf('.') >= 0) {
				int[] v4 = parseIPv4(p);
				if (v4 == null) {
					return null;
				}
				ret[n++] = (v4[0] << 8) | v4[1];
				ret[n++] = (v4[2] << 8) | v4[3];
				continue;
			}
			if (p.isEmpty() || p.length() > 4) {
				return null;
			}
			int value = 0;
			for (int j = 0; j < p.length(); j++) {
				char c = p.charAt(j);
				int d = c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'f' ? c - 'a' + 10 : c >= 'A' && c <= 'F' ? c - 'A' + 10 : -1;
				if (d < 0) {
					return null;
				}
				value = (value << 4) | d;
			}
			ret[n++] = value;
		}
		int[] groups = new int[n];
		System.arraycopy(ret, 0, groups, 0, n);
		return groups;
	}
}
