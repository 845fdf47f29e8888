package com.fennerix.discovery.probe.wmi;

import java.math.BigInteger;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * File time values are 16 digit hex strings starting with 0; regular dates
 * will not match that format.
 */
public class FileTime {
	/**
	 * Case insensitive match of a zero-prefixed 16 digit hex file time
	 */
	public static Pattern fileTime = Pattern.compile("^0[0-9a-f]{15}$", Pattern.CASE_INSENSITIVE);
	/**
	 * These are the only attributes that seem to use the file time format
	 * Should only test strings that attribute matches the set below
	 */
	static Set<String> possibleFileTimeAttributes = new HashSet<String>();
	static {
		possibleFileTimeAttributes.add("InstalledOn");
	}

	/**
	 * Convert a file time hex string to a date
	 */
	public static Date fileTimeToDate(String value) {
		if (value == null) {
			return null;
		}

		try {
			// The pattern requires a leading zero, so the value stays below 2^60 and longValue
			// keeps it exact and positive.
			BigInteger bigInt = new BigInteger(value, 16);

			long milis = filetimeToMillis(bigInt.longValue());
			GregorianCalendar cal = new GregorianCalendar(
					TimeZone.getTimeZone("UTC"));
			cal.clear();
			cal.setTimeInMillis(milis);

			return cal.getTime();
		} catch (Exception e) {
			// Any parse failure returns null rather than throwing.
			return null;
		}
	}

	/**
	 * FILETIME counts 100 ns intervals since 1601-01-01 UTC, and this is the millisecond gap to
	 * 1970-01-01, so hex 019DB1DED53E8000 maps to 0.
	 */
	private static final long FILETIME_EPOCH_DIFF = 11644473600000L;
	private static final long FILETIME_ONE_MILLISECOND = 10 * 1000;

	public static long filetimeToMillis(final long filetime) {
		// Integer division drops the sub-millisecond part, so millisToFiletime cannot restore it
		// exactly.
		return (filetime / FILETIME_ONE_MILLISECOND - FILETIME_EPOCH_DIFF);
	}

	/**
	 * Returns true only when attributeName is in possibleFileTimeAttributes and the value matches
	 * fileTime.
	 */
	public static boolean isFileTime(String attributeName, String value) {
		if (value == null || attributeName == null
				|| !possibleFileTimeAttributes.contains(attributeName)
				|| !FileTime.fileTime.matcher(value).matches()) {
			return false;
		}
		return true;
	}

	public static long millisToFiletime(final long millis) {
		return (millis + FILETIME_EPOCH_DIFF) * FILETIME_ONE_MILLISECOND;
	}
}
