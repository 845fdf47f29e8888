// Stand-in for the program that loads the plug-in: classifies operating systems by name.
package com.fennerix.model;

/**
 * Tells Windows server systems from client systems by the operating system's name (the WMI
 * Caption or Name, for example "Microsoft Windows Server 2019 Standard" or "Microsoft Windows 10 Pro").
 */
public class ClassifyUtil {

	public static boolean isServerOS(String osName) {
		return osName != null && osName.toLowerCase().contains("server");
	}

	public static boolean isClientOS(String osName) {
		return osName != null && osName.toLowerCase().contains("windows") && !isServerOS(osName);
	}
}
