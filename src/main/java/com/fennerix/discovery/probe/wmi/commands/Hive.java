/*
 * Lists registry hive names, each tied to a fixed integer value that getHexValue returns.
 */
package com.fennerix.discovery.probe.wmi.commands;

public enum Hive {
	HKCR(0x80000000),
	HKCU(0x80000001),
	HKLM(0x80000002),
	HKU(0x80000003),
	HKCC(0x80000005)
	
	;
	
	private Integer hexValue;

	private Hive(Integer n){
		this.hexValue = n;
	}

	public Integer getHexValue() {
		return hexValue;
	}
	
	
}
