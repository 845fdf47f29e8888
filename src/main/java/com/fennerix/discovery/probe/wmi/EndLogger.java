/*
 * Collects timestamped debug, warning and error messages and later writes each level as one
 * multi-line log call, in debug, warning, error order; entries persist until reset.
 */
package com.fennerix.discovery.probe.wmi;

import com.fennerix.logging.Logger;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

public class EndLogger {

	/**
	 * Linked sets keep insertion order and drop exact duplicates; since Date.toString has second
	 * resolution, the same message from the same class within one second is stored once.
	 */
	private Set<String> debug = new LinkedHashSet<String>();
	private Set<String> warn = new LinkedHashSet<String>();
	private Set<String> error = new LinkedHashSet<String>();

	public void addDebug(Class<?> cls, String string) {
		if (string == null || string.isEmpty())
			return;
		debug.add(new Date() + " " + (cls != null ? "(" + cls.getName() + "): " : "") + string);
	}

	public void addError(Class<?> cls, String string) {
		if (string == null || string.isEmpty()) {
			return;
		}
		error.add(new Date() + " " + (cls != null ? "(" + cls.getName() + "): " : "") + string);
	}

	public void addWarning(Class<?> cls, String string) {
		if (string == null || string.isEmpty())
			return;
		warn.add(new Date() + " " + (cls != null ? "(" + cls.getName() + "): " : "") + string);
	}

	/**
	 * Dumping does not clear the sets, so calling it again repeats earlier entries unless reset
	 * runs in between.
	 */
	public void dumpToLog(Logger logger) {
		if (!debug.isEmpty()) {
			String s = "\n";
			for (String str : debug) {
				s += "  " + str + "\n";
			}
			logger.debug(s);
		}
		if (!warn.isEmpty()) {
			String s = "\n";
			for (String str : warn) {
				s += "  " + str + "\n";
			}
			logger.warn(s);
		}
		if (!error.isEmpty()) {
			String s = "\n";
			for (String str : error) {
				s += "  " + str + "\n";
			}
			logger.error(s);
		}
	}

	public void reset() {
		debug.clear();
		warn.clear();
		error.clear();
	}
}
