/*
 * Checked exception that carries only a message, passed to the Exception constructor.
 */
package com.fennerix.discovery.probe.wmi.processor.winrm;

public class PowerShellException extends Exception {
	private static final long serialVersionUID = -2989366329998055599L;

	public PowerShellException(String msg) {
		super(msg);
	}
}
