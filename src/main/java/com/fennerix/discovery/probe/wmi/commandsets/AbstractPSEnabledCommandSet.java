package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.discovery.probe.wmi.commands.PowerShellCommand;

import java.util.List;
import java.util.Objects;

/**
 * the abstract class for all command set that use powershell commands
 */
public abstract class AbstractPSEnabledCommandSet implements CommandSet {

	/**
	 * PowerShell commands are never optimized, so every subclass reports false.
	 */
	@Override
	public boolean canOptimize () {
		return false;
	}

	/**
	 * Get the list of psc needed for the totality of the commands in this commandset
	 *
	 * @return List<PowerShellCommand>
	 */
	public abstract List<PowerShellCommand> getPowerShellCommands ();

	/**
	 * Helper method to get the PowerShellCommand corresponding to an identifier
	 *
	 * @param commandIdentifier
	 * @return a PowerShellCommand object if found else null
	 */
	protected PowerShellCommand getPowerShellCommand (String commandIdentifier) {
		// This is a linear search that returns the first command whose identifier matches.
		// Objects.equals lets a null identifier match a null identifier.
		for (PowerShellCommand pc : getPowerShellCommands ()) {
			if (Objects.equals (commandIdentifier, pc.getIdentifier ())) {
				return pc;
			}
		}
		// Returns null when nothing matches, so callers that dereference the result need the
		// identifier to be in getPowerShellCommands.
		return null;
	}
}
