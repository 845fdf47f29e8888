/*
 * Reads WinRM shell limits from a string map by key as Long values, returning null when the key is
 * absent.
 */
package com.fennerix.discovery.probe.wmi.processor.winrm;

import java.util.Map;

/**
 * Maps to the Windows Remote Management (WinRM) Configuration
 */
public class WinRMConfig {
	private final Map<String, String> winrs;
	public WinRMConfig(Map<String, String> winrs) {
		this.winrs = winrs;
	}
	public Long getMaxShellsPerUser() {
		// A value that does not parse as a long, such as "abc", also gives null.
		try {
			String s = winrs.get("MaxShellsPerUser");
			if (s==null)
				return null;
			else
				return Long.parseLong(s);
		} catch (Exception e) {
			return null;
		}
	}
	public Long getMaxProcessesPerShell() {
		try {
			String s = winrs.get("MaxProcessesPerShell");
			if (s==null)
				return null;
			else
				return Long.parseLong(s);
		} catch (Exception e) {
			return null;
		}
	}
}
