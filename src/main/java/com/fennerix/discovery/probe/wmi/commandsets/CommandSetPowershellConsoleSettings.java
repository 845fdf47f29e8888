package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.commands.PowerShellCommand;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Sends no WMI commands and changes nothing in the model; its only output is one PowerShell
 * command, identified as "PowerShellConsoleSettings", that reads [console]::OutputEncoding, the
 * encoding the .NET console uses for its output. Because process is empty, the command's result is
 * not turned into model elements by this class.
 */
public class CommandSetPowershellConsoleSettings extends AbstractPSEnabledCommandSet {
	private final String powerShellCommandIdentifier = "PowerShellConsoleSettings";
	@Override
	public Collection<WMICommand> getCommands(WmiProcessor processor) {
		final Collection<WMICommand> commands = new ArrayList<>();
		return commands;
	}

	@Override
	public void process(CachingModelInstanceImpl instance, WmiCache wmi, ProbeLogger log) {
	}
	
	@Override
	public List<PowerShellCommand> getPowerShellCommands() {
		final List<PowerShellCommand> commands = new ArrayList<>();
		commands.add(new PowerShellCommand(powerShellCommandIdentifier, false, false, true, "[console]::OutputEncoding"));
		return commands;
	}

}
