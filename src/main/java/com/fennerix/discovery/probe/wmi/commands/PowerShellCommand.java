/*
 * Describes one PowerShell command line to run, with an identifier and three flags: bypass the
 * execution policy, command already encoded, and critical. It only holds these values; nothing
 * here builds or runs the command.
 */
package com.fennerix.discovery.probe.wmi.commands;

public class PowerShellCommand implements Command {
	
	private String identifier;
	
	private String commandLine;
	
	// Flag disabled by default
	private boolean bypassExecutionPolicy = false;
	private boolean commandAlreadyEncoded = false;
	private boolean critical = false;

	public PowerShellCommand(String identifier, boolean bypassExecutionPolicy, boolean commandAlreadyEncoded, boolean critical, String commandLine) {
		this.identifier = identifier;
		this.commandLine = commandLine;
		this.critical = critical;
		this.bypassExecutionPolicy = bypassExecutionPolicy;
		this.commandAlreadyEncoded = commandAlreadyEncoded;
	}

	public boolean isCritical() {
		return critical;
	}

	public String getCommandLine() {
		return commandLine;
	}

	public String getIdentifier() {
		return identifier;
	}
	
	public boolean isBypassExecutionPolicy() {
		return bypassExecutionPolicy;
	}
	
	public boolean isCommandAlreadyEncoded() {
		return commandAlreadyEncoded;
	}

	/**
	 * Hash and equality use only the command line. Two instances that differ only in identifier or
	 * flags are therefore equal and collapse to one entry in a set or map key.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((commandLine == null) ? 0 : commandLine.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof PowerShellCommand))
			return false;
		PowerShellCommand other = (PowerShellCommand) obj;
		if (commandLine == null) {
			if (other.commandLine != null)
				return false;
		} else if (!commandLine.equals(other.commandLine))
			return false;
		return true;
	}
}
