/*
 * Holds two environment variable names and encodes strings as comma-separated decimal character
 * codes.
 */
package com.fennerix.discovery.probe.wmi;

public enum EnvVariable {
	USERNAME("vsuser"),
	PASSWORD("vspass");

	private final String variableName;

	private EnvVariable(String envVariable) {
		variableName = envVariable;
	}

	public String getVariableName() {
		return variableName;
	}

	public static String getEncoded(String toEncode) {
		if (toEncode == null)
			return null;

		String response = "";

		for (int i = 0; i < toEncode.length(); i++) {
			// Each char becomes its decimal code, so "ab" yields "97,98" and an empty string
			// yields an empty string.
			response += (int) toEncode.charAt(i);

			if (i < toEncode.length() - 1) {
				response += ",";
			}
		}

		return response;
	}
}
