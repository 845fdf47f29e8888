// Stand-in for the program that loads the plug-in: the address (IP address or host name) a probe
// scans.
package com.fennerix.discovery;

public class Target {
	private final String address;

	public Target(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	@Override
	public String toString() {
		return address;
	}
}
