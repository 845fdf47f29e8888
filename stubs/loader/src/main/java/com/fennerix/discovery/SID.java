// Stand-in for the program that loads the plug-in: a Windows security identifier.
package com.fennerix.discovery;

/**
 * A security identifier in its text form (S-1-5-21-...), which tells what kind of principal it names.
 */
public class SID {

	private final String sid;

	public SID(String sid) {
		this.sid = sid != null ? sid.trim().toUpperCase() : null;
	}

	/**
	 * "Domain" for an account of a domain or machine (S-1-5-21-...), "Builtin" for a built-in
	 * local group (S-1-5-32-...), "WellKnown" for the other fixed identifiers (Everyone,
	 * Local System, NT services ...), null when the text is no SID.
	 */
	public String getType() {
		if (sid == null || !sid.matches("S-1-\\d+(-\\d+)*"))
			return null;
		if (sid.startsWith("S-1-5-21-"))
			return "Domain";
		if (sid.startsWith("S-1-5-32-"))
			return "Builtin";
		return "WellKnown";
	}
}
