// Stand-in for the logging API of the program that loads the plug-in; it writes through log4j.
package com.fennerix.logging;

import org.apache.log4j.Level;

public class Logger {
	private final org.apache.log4j.Logger log;

	Logger(org.apache.log4j.Logger log) {
		this.log = log;
	}

	public void debug(Object message) {
		log.debug(message);
	}

	public void debug(Object message, Throwable t) {
		log.debug(message, t);
	}

	public void warn(Object message) {
		log.warn(message);
	}

	public void warn(Object message, Throwable t) {
		log.warn(message, t);
	}

	public void error(Object message) {
		log.error(message);
	}

	public void error(Object message, Throwable t) {
		log.error(message, t);
	}

	/**
	 * Starts a debug entry made of a title and named parameters, written by LogBuilder.log().
	 */
	public LogBuilder debugp(String title) {
		return new LogBuilder(log, Level.DEBUG, title);
	}
}
