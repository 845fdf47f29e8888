// Stand-in for the program that loads the plug-in: finds its data folders.
package com.fennerix.location;

import com.fennerix.vfs.IFile;

import java.io.File;

import org.osgi.framework.BundleContext;

public class Locations {

	/**
	 * The folder of the given name in the area: for Area.BUNDLE, in the bundle's persistent data
	 * area (BundleContext.getDataFile), or under the fallback folder when the framework gives the
	 * bundle no data area or no context is given.
	 */
	public static IFile getDataFolder(BundleContext context, Area area, String name, File fallback) {
		File root = context != null ? context.getDataFile("") : null;
		if (root == null) {
			root = fallback != null ? fallback : new File(System.getProperty("user.dir"));
		}
		return new IFile(new File(root, name));
	}
}
