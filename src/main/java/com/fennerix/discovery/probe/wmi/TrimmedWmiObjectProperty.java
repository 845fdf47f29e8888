/*
 * Keeps the trimmed value in the base property and the original untrimmed text alongside it.
 */
package com.fennerix.discovery.probe.wmi;

public class TrimmedWmiObjectProperty extends WmiObjectProperty {

	private final String untrimmedValue;

	public TrimmedWmiObjectProperty(String name, String trimmedValue, String untrimmedValue) {
		super(name, trimmedValue);
		this.untrimmedValue = untrimmedValue;
	}

	public String getUntrimmedValue() {
		return untrimmedValue;
	}

}
