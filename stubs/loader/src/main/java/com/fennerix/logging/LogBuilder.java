// Stand-in for the logging API of the program that loads the plug-in: a log entry made of a title
// and named parameters, written as one line through log4j.
package com.fennerix.logging;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Level;

public class LogBuilder {
	private final org.apache.log4j.Logger log;
	private final Level level;
	private final String title;
	private final Map<String, Object> params = new LinkedHashMap<String, Object>();

	LogBuilder(org.apache.log4j.Logger log, Level level, String title) {
		this.log = log;
		this.level = level;
		this.title = title;
	}

	/**
	 * Adds a named parameter; a later value under the same name replaces the earlier one.
	 */
	public LogBuilder p(String name, Object value) {
		params.put(name, value);
		return this;
	}

	/**
	 * Writes the entry, for example "Querying {sets=40, setsRequired=2}".
	 */
	public void log() {
		if (log.isEnabledFor(level)) {
			log.log(level, title + " " + params);
		}
	}
}
