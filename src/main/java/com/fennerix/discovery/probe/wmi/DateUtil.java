/*
 * Turns date strings from WMI properties into Date values by trying a fixed set of formats. Each
 * DateFormatter constant wraps a DateConverter; parseString runs that converter and then returns
 * null for any result outside a year window. The three getDateDateFormatter overloads walk the
 * constants in declaration order and return the first whose parseString throws on none of the
 * non-blank values, or null.
 */
package com.fennerix.discovery.probe.wmi;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateUtil {

	public static interface DateConverter {

		public Date getDate(String string) throws Exception;

	}

	/**
	 * Declaration order is the try order for the selection methods, and SimpleDateFormat.parse
	 * ignores trailing text, so the stricter WMIDate pattern is tried before the short numeric
	 * patterns.
	 */
	public enum DateFormatter {

		WMIDate(new DateConverter() {

			// 20110202112607.469988-060
			Pattern patternWmiDate = Pattern.compile("^([0-9]{4})([0-9]{2})([0-9]{2})([0-9]{2})([0-9]{2})([0-9]{2})\\.([0-9]+)([+-]{1}[0-9]+)$");

			// For 20110202112607.469988-060 the fields give 2011-02-02 11:26:07 plus 469 ms, and
			// the -060 offset adds 60 minutes, giving 12:26:07.469 UTC.
			public Date getDate(String value) throws Exception {
				Matcher matcher = patternWmiDate.matcher(value);
				if (matcher.matches()) {
					int year = Integer.parseInt(matcher.group(1));
					int month = Integer.parseInt(matcher.group(2));
					int day = Integer.parseInt(matcher.group(3));
					int hour = Integer.parseInt(matcher.group(4));
					int min = Integer.parseInt(matcher.group(5));
					int sec = Integer.parseInt(matcher.group(6));
					int micro = Integer.parseInt(matcher.group(7));
					int offset = Integer.parseInt(matcher.group(8).replace("+", ""));
					GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
					cal.clear();
					// Calendar months are zero-based, hence month - 1; the clear() before it
					// leaves milliseconds at zero.
					cal.set(year, month - 1, day, hour, min, sec);
					// The fraction is read as microseconds and cut to whole milliseconds by
					// integer division.
					if (micro > 0) {
						cal.add(GregorianCalendar.MILLISECOND, micro / 1000);
					}
					// Subtract offset (adding negative offset is the same thing
					// as subtracting offset)
					cal.add(GregorianCalendar.MINUTE, -offset);
					return cal.getTime();
				} else {
					throw new IllegalArgumentException("Not a valid file wmi date string");
				}
			}

		}),

		/**
		 * A new SimpleDateFormat is built on each call; it parses in the default time zone and,
		 * being lenient by default, rolls values such as month 13 over.
		 */
		YYYYMMDDHHMMSS(new DateConverter() {

			public Date getDate(String dateString) throws Exception {
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateString);
			}
		}),

		YYYYMMDD(new DateConverter() {

			public Date getDate(String dateString) throws Exception {
				return new SimpleDateFormat("yyyyMMdd").parse(dateString);
			}
		}),

		MMDDYYYYSlashed(new DateConverter() {

			public Date getDate(String dateString) throws Exception {
				return new SimpleDateFormat("MM/dd/yyyy").parse(dateString);
			}
		}),

		/**
		 * Only zero-led 16-digit hex strings reach the conversion; anything else throws, so this
		 * formatter is rejected for that value.
		 */
		FILETIME(new DateConverter() {

			public Date getDate(String dateString) throws Exception {
				if (FileTime.fileTime.matcher(dateString).matches()) {
					return FileTime.fileTimeToDate(dateString);
				}
				throw new IllegalArgumentException("Not a valid file time string");
			}
		}),;

		private DateConverter converter;

		private DateFormatter(DateConverter converter) {
			this.converter = converter;
		}

		public DateConverter getDateConverter() {
			return converter;
		}

		/**
		 * The default window runs from 2000 to next year: in year Y it accepts dates after
		 * 2000-01-01 00:00 and before January 1 of Y + 2.
		 */
		public Date parseString(String dateString) throws Exception {
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			cal.add(Calendar.YEAR, 1);
			return parseString(dateString, 2000, cal.get(Calendar.YEAR));
		}

		public Date parseString(String dateString, Integer minYear,
				Integer maxYear) throws Exception {
			Date result = converter.getDate(dateString);
			// A null result or two null bounds skips the check; out-of-range dates return null
			// instead of throwing.
			if (result != null && (minYear != null || maxYear != null)) {
				Calendar cal = Calendar.getInstance();
				if (minYear != null) {
					cal.clear();
					cal.set(minYear, Calendar.JANUARY, 1);
					if (!result.after(cal.getTime())) {
						return null;
					}
				}
				if (maxYear != null) {
					cal.clear();
					cal.set(maxYear, Calendar.JANUARY, 1);
					cal.add(Calendar.YEAR, 1);
					// The upper bound is exclusive at January 1 of maxYear + 1, so every date in
					// maxYear is kept.
					if (!result.before(cal.getTime())) {
						return null;
					}
				}
			}
			return result;
		}

	}

	/**
	 * Find date formatter that can parse all values given
	 */
	public static DateFormatter getDateDateFormatter(List<String> values) {
		for (DateFormatter formatter : DateFormatter.values()) {
			boolean fail = false;
			for (String v : values) {
				// Null and blank entries are skipped, so an empty or all-blank list returns the
				// first constant, WMIDate.
				if (v == null || v.trim().isEmpty()) {
					continue;
				}
				try {
					formatter.parseString(v);
				} catch (Exception e) {
					fail = true;
					break;
				}
			}
			if (!fail) {
				return formatter;
			}
		}
		return null;
	}

	/**
	 * Find date formatter that can parse the value
	 */
	public static DateFormatter getDateDateFormatter(WmiObject wmiObj,
			String attribute) {

		for (DateFormatter formatter : DateFormatter.values()) {

			String value = wmiObj.getPropertyValue(attribute);
			// A blank value ends the search with null before any format is tried.
			if (value == null || value.trim().isEmpty()) {
				return null;
			}
			try {
				formatter.parseString(value);
				return formatter;
			} catch (Exception e) {
				// try the next formatter
			}
		}
		return null;
	}

	/**
	 * Find date formatter that can parse all values given in the attribute obj
	 * passed in
	 */
	public static DateFormatter getDateDateFormatter(
			Collection<WmiObject> wmiObjects, String attribute) {
		for (DateFormatter formatter : DateFormatter.values()) {
			boolean fail = false;
			for (WmiObject obj : wmiObjects) {
				String value = obj.getPropertyValue(attribute);
				if (value == null || value.trim().isEmpty()) {
					continue;
				}
				try {
					formatter.parseString(value);
				} catch (Exception e) {
					fail = true;
					break;
				}
			}
			if (!fail) {
				return formatter;
			}
		}
		return null;
	}
}
