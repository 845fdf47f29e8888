/*
 * Collects values of the Lsa registry key and writes them to the debug log only; nothing is added
 * to the model. The DISCOVERY_PROBE_WMI_QUERY_LSA setting picks the query in getCommands: when
 * true the Lsa subtree is enumerated with level argument 3 and every value kept, otherwise with 0
 * and only values whose names contain LmCompatibilityLevel. process re-reads the same setting to
 * decide whether to log each object's full properties, and logs LmCompatibilityLevel whenever an
 * object has it. Both methods use the tag "RegistryKey_NTLMSetting".
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiObject;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.commands.Hive;
import com.fennerix.discovery.probe.wmi.commands.RegistryEnumerateSubTree;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;
import com.fennerix.setting.ProgramSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class CommandSetRegistryNTLMSettings extends AbstractCommandSet {

	protected static transient Logger log = Logger.getLogger(CommandSetRegistryNTLMSettings.class);

	@Override
	public Collection<WMICommand> getCommands(WmiProcessor processor) {

		ArrayList<WMICommand> list = new ArrayList<WMICommand>();

		// The setting must hold a Boolean; the cast and unboxing throw if it holds null or another
		// type.
		if ((Boolean) ProgramSettings.instance().get(ProgramSettings.DISCOVERY_PROBE_WMI_QUERY_LSA)) {
			// No key-path pattern is given, and the ".*" value filter keeps every value name.
			list.add(new RegistryEnumerateSubTree(Hive.HKLM, "SYSTEM\\CurrentControlSet\\Control\\Lsa\\",
					"RegistryKey_NTLMSetting", 3, null, Pattern.compile(".*")));
		} else {
			list.add(new RegistryEnumerateSubTree(Hive.HKLM, "SYSTEM\\CurrentControlSet\\Control\\Lsa\\",
					"RegistryKey_NTLMSetting", 0, null, Pattern.compile(".*LmCompatibilityLevel.*")));
		}

		return list;
	}

	@Override
	public void process(CachingModelInstanceImpl impl, WmiCache cache, ProbeLogger logger) {

		for (WmiObject o : cache.getObjectsOfType("RegistryKey_NTLMSetting")) {

			// Read again for each object, so this check follows the setting's current value rather
			// than the one seen in getCommands.
			if ((Boolean) ProgramSettings.instance().get(ProgramSettings.DISCOVERY_PROBE_WMI_QUERY_LSA)) {
				log.debug(o + ", " + o.getProperties());
			}
			
			// Logs the LmCompatibilityLevel value if present.
			String prop = o.getPropertyValue("LmCompatibilityLevel");
			// Absent in most Lsa subkeys, so only objects that carry the value produce this line.
			if (prop != null) {
				log.debug("LmCompatibilityLevel: " + prop);
			}
		}
	}

	/**
	 * Meaning of each LmCompatibilityLevel registry value.
	 */
	private enum LmCompatibilityLevel {

		/**
		 * Constants are declared in level order, so ordinal() equals the registry level number;
		 * for example L3.ordinal() is 3.
		 */
		L0("Clients use LM and NTLM authentication, but they never use NTLMv2 session security. Domain controllers accept LM, NTLM, and NTLMv2 authentication."),
		
		L1("Clients use LM and NTLM authentication, and they use NTLMv2 session security if the server supports it. Domain controllers accept LM, NTLM, and NTLMv2 authentication."),

		L2("Clients use only NTLM authentication, and they use NTLMv2 session security if the server supports it. Domain controller accepts LM, NTLM, and NTLMv2 authentication."),

		L3("Clients use only NTLMv2 authentication, and they use NTLMv2 session security if the server supports it. Domain controllers accept LM, NTLM, and NTLMv2 authentication."),

		L4("Clients use only NTLMv2 authentication, and they use NTLMv2 session security if the server supports it. Domain controller refuses LM authentication responses, but it accepts NTLM and NTLMv2."),

		L5("Clients use only NTLMv2 authentication, and they use NTLMv2 session security if the server supports it. Domain controller refuses LM and NTLM authentication responses, but it accepts NTLMv2.");

		/**
		 * Set once by the constructor and returned as is by getDescription.
		 */
		private String description;
		private LmCompatibilityLevel(String description) {
			this.description = description;
		}
		public String getDescription() {
			return this.description;
		}
	}
	
}
