// Stand-in for the program that loads the plug-in: reads the plug-in's manifest.
package com.fennerix.discovery;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Manifest;

public class ProbeManifest {
	/** Main attribute naming the platform the probe scans, for example "WMI". */
	public static final String PLATFORM = "Probe-Platform";

	/**
	 * The platform named in the manifest file.
	 *
	 * @throws IOException when the file cannot be read or names no platform
	 */
	public static String getPlatform(File manifestFile) throws IOException {
		Manifest manifest;
		try (InputStream in = new FileInputStream(manifestFile)) {
			manifest = new Manifest(in);
		}
		String platform = manifest.getMainAttributes().getValue(PLATFORM);
		if (platform == null || platform.trim().isEmpty()) {
			throw new IOException("No " + PLATFORM + " in " + manifestFile);
		}
		return platform.trim();
	}
}
