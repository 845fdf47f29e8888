package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.discovery.probe.wmi.WmiCache;

import java.util.List;

/**
 * A  ChainedCommandSet gives the opportunity to have a CommandSet depending on the result of another one<br>
 * Typical usage would be a case where the command can be run only if we know the namespace to hit
 * and where the namespace depends from the result of another command.
 *
 */
public interface ChainedCommandSet extends CommandSet {

	/*
	 * Abstract method returning the CommandSets that have to be processed (like a classic CommandSet), using the result of a
	 * previous command.
	 */
	public List<CommandSet> getChainedCommandSets (WmiCache cache);
}
