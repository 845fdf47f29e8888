// Stand-in for the logging API of the program that loads the plug-in; it hands out loggers that
// write through log4j.
package com.fennerix.logging;

public class LoggerFactory {

	public static Logger getLogger(Class<?> cls) {
		return new Logger(org.apache.log4j.Logger.getLogger(cls));
	}
}
