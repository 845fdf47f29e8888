// Stand-in for the program that loads the plug-in: the scan log of one target, which that program
// shows with the target's result. This one writes it through log4j, each line led by the target.
package com.fennerix.discovery;

import org.apache.log4j.Logger;

public class ProbeLogger {
	private final Logger log;
	private final String prefix;

	public ProbeLogger(Class<?> probeClass, Target target) {
		this.log = Logger.getLogger(probeClass);
		this.prefix = (target != null ? target.getAddress() : "?") + ": ";
	}

	public void warn(String message, Throwable t) {
		log.warn(prefix + message, t);
	}

	public void error(String message, Throwable t) {
		log.error(prefix + message, t);
	}
}
