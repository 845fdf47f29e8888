/*
 * Batches several WMICommand instances into one VBScript run against a single namespace, using the
 * wmiMultiCommand.vbs template. Commands go into a map keyed by their toString text.
 * getConfiguredVbScript first lets WMICommand fill the shared connection placeholders. It then
 * fills the allcommands placeholder with one StoreResults call line per stored command. Equality
 * and hashing depend only on the map.
 */
package com.fennerix.discovery.probe.wmi.commands;

import com.fennerix.discovery.probe.wmi.WmiUtil;

import java.util.HashMap;
import java.util.Map;

public class MultiCommand extends WMICommand {

	private Map<String, WMICommand> commands = new HashMap<String, WMICommand>();

	public MultiCommand(String namespace) {
		super(namespace, "", null, null);
	}

	public Map<String, WMICommand> getCommands() {
		return commands;
	}

	public void addCommand(WMICommand command) {
		if (command == null)
			return;

		if (this.commands == null)
			this.commands = new HashMap<String, WMICommand>();

		// Because the key is toString, a command with the same namespace, method and parameters as
		// one already stored replaces it.
		this.commands.put(command.toString(), command);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((commands == null) ? 0 : commands.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof MultiCommand))
			return false;
		MultiCommand other = (MultiCommand) obj;
		if (commands == null) {
			if (other.commands != null)
				return false;
		} else if (!commands.equals(other.commands))
			return false;
		return true;
	}

	@Override
	public String getConfiguredVbScript(String hostname, String domain, String login,
			String pwd) {
		String vbScript = super.getConfiguredVbScript(hostname, domain, login, pwd);
		String allCommands = "";
		
		// Values come in HashMap order, so the generated calls need not follow the order of
		// addCommand. Each line calls objSWbemService, so an inner command's own namespace is not
		// used.
		for (WMICommand command : this.commands.values()) {
			String callStore = "Call StoreResults(%DEBUGLINE%, objSWbemService.%COMMAND%(%PARAMETERS%))";
			// Example: an ExecQuery with parameters "SELECT * FROM X", "WQL", 48 first becomes
			// |ExecQuery('SELECT * FROM X', 'WQL', 48)|. It then becomes "ExecQuery('SELECT * FROM
			// X', 'WQL', 48)", which is a quoted string literal in the script.
			String debugLine = "|%COMMAND%(%PARAMETERS%)|"
					.replace("%COMMAND%", command.getCommand())
					.replace("%PARAMETERS%", command.getParametersCommaSeparated())
					// replace " by ' and | by "
					.replace('"', '\'')
					.replace('|', '"');
			
			callStore = callStore
					.replace("%DEBUGLINE%", debugLine)
					.replace("%COMMAND%", command.getCommand())
					.replace("%PARAMETERS%", command.getParametersCommaSeparated());
			
			allCommands += callStore + "\n";
		}
		
		Map<String, String> parameterValues = new HashMap<String, String>();
		parameterValues.put("allcommands", allCommands);
		return WmiUtil.configVbScript(vbScript, parameterValues);
	}

	@Override
	public String getVbScript() {
		if (super.vbScript == null) {
			vbScript = WmiUtil.loadVbScript("wmiMultiCommand.vbs");
		}
		return vbScript;
	}

	
	public String toString() {
		String s = this.getClass().getSimpleName() + "(" + commands.size() + ") [";
		
		for(WMICommand c : commands.values()){
			s += c.toString() + ", ";
		}
		
		s = s.replaceAll(", $", "");
		
		return s + "]";
	}
}
