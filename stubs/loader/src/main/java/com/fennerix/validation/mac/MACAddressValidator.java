// Stand-in for the MAC address validation of the program that loads the plug-in.
package com.fennerix.validation.mac;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class MACAddressValidator {
	private static final MACAddressValidator INSTANCE = new MACAddressValidator();

	/**
	 * Addresses that name no single network card: none, broadcast, the Microsoft loopback adapter
	 * ("LOOP") and the RAS asynchronous adapter (" ASYN").
	 */
	private static final Set<String> BLACK_LIST = new HashSet<String>(Arrays.asList(
			"000000000000", "ffffffffffff", "02004c4f4f50", "204153594eff"));

	public static MACAddressValidator get() {
		return INSTANCE;
	}

	/**
	 * Six bytes written as hex pairs separated by ':' or '-' (00:15:5D:0A:01:02), as three groups
	 * of four hex digits separated by '.' (0015.5d0a.0102), or as twelve hex digits; any letter
	 * case.
	 */
	public boolean isValidMAC(String mac) {
		return normalize(mac) != null;
	}

	public boolean isValidAndNotBlackListed(String mac) {
		String hex = normalize(mac);
		return hex != null && !BLACK_LIST.contains(hex);
	}

	/**
	 * Windows' WAN Miniport adapters: their addresses end in the bytes of " RAS", or are the
	 * PPTP ("PPTP00") and PPPoE ("3PoE00") adapters' fixed addresses.
	 */
	public boolean isWanMiniPort(String mac) {
		String hex = normalize(mac);
		return hex != null && (hex.endsWith("20524153") || hex.equals("505054503030") || hex.equals("33506f453030"));
	}

	/**
	 * Returns the twelve hex digits in lower case, or null when the text is no MAC address.
	 */
	private static String normalize(String mac) {
		if (mac == null) {
			return null;
		}
		String m = mac.trim().toLowerCase(Locale.ROOT);
		String hex;
		if (m.matches("[0-9a-f]{2}([:-])[0-9a-f]{2}(\\1[0-9a-f]{2}){4}")) {
			hex = m.replaceAll("[:-]", "");
		} else if (m.matches("[0-9a-f]{4}\\.[0-9a-f]{4}\\.[0-9a-f]{4}")) {
			hex = m.replace(".", "");
		} else if (m.matches("[0-9a-f]{12}")) {
			hex = m;
		} else {
			return null;
		}
		return hex;
	}
}
