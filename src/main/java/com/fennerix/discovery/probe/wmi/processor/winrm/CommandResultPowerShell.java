package com.fennerix.discovery.probe.wmi.processor.winrm;

import com.fennerix.discovery.probe.wmi.CommandResult;

import java.util.List;

/**
 * Results specific to powershell.exe scripts
 */
public class CommandResultPowerShell extends CommandResult {
	public CommandResultPowerShell(int exitCode, List<String> stdOut, List<String> stdErr) {
		super(exitCode, stdOut, stdErr);
	}

	/**
	 * Return the StdOut as a string
	 */
	public String getStdOutAsString() {
		// Every line, including the last, gets a trailing newline; a null StdOut gives an empty
		// string.
		String ret = "";
		if (getStdOut() != null) {
			for (String s : getStdOut())
				ret += (s + "\n");
		}
		return ret;
	}

	/**
	 * Return whether the script wrote anything to StdErr
	 */
	public boolean hasError() {
		// Null and empty StdErr both count as no error.
		return (getStdErr() != null && !getStdErr().isEmpty());
	}
}
