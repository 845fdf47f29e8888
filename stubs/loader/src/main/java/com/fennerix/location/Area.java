// Stand-in for the program that loads the plug-in: the kinds of data folder it keeps.
package com.fennerix.location;

public enum Area {
	/** The data folder of one OSGi bundle (plug-in). */
	BUNDLE
}
