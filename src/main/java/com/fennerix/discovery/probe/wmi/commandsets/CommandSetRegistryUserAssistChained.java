package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.DateUtil;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiObject;
import com.fennerix.discovery.probe.wmi.WmiObjectProperty;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.commands.Hive;
import com.fennerix.discovery.probe.wmi.commands.InstancesOf;
import com.fennerix.discovery.probe.wmi.commands.RegistryEnumerateSubTree;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;
import com.fennerix.setting.ProgramSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * The agent queries the Windows registry to determine what software has been used by the user.
 * The keys are obfuscated with rot13, and the data stored is binary, holding the number of
 * times the software has been run as well as the date it was last used.
 */
public class CommandSetRegistryUserAssistChained extends AbstractChainedCommandSet {

	protected static transient Logger log = Logger.getLogger(CommandSetRegistryUserAssistChained.class);

	/**
	 * Returns null for null input. StringTokenizer skips empty tokens between adjacent commas.
	 */
	private List<String> splitHexValues(String hexValues)
	{
		if(hexValues == null)
			return null;

		List<String> values = new ArrayList<String>();

		StringTokenizer st = new StringTokenizer(hexValues, ",");
		while(st.hasMoreTokens())
		{
			values.add(st.nextToken());
		}

		return values;
	}

	private Long getNumExecs(String hexValues)
	{
		List<String> values = splitHexValues(hexValues);

		//check that there are 72 values (remember that they are hex values, 2 characters!)
		if(values == null || values.size() != 72)
		{
			return null;
		}
		else
		{
			// Bytes 4 to 7 are stored low byte first, so they are reversed into one hex string,
			// e.g. "05,00,00,00" becomes "00000005". Any parse failure yields null.
			List<String> subset = values.subList(4, 8);

			//reverse the order of the values before parsing
			Collections.reverse(subset);

			String hexValue = "";
			for (String str : subset) {
				hexValue += str;
			}

			try
			{
				return Long.decode(hexValue);
			}
			catch(Exception e)
			{
				return null;
			}
		}
	}

	private Date getLastUsedDate(String hexValues)
	{
		List<String> values = splitHexValues(hexValues);

		//check that there are 72 values (remember that they are hex values, 2 characters!)
		if(values == null || values.size() != 72)
		{
			return null;
		}
		else
		{
			// Bytes 60 to 67 are stored low byte first. The reversed 16-digit string is passed to
			// a formatter that DateUtil picks from that single sample.
			List<String> subset = values.subList(60, 68);

			//reverse the order of the values before parsing into a date
			Collections.reverse(subset);

			String hexValue = "";
			for (String str : subset) {
				hexValue += str;
			}

			DateUtil.DateFormatter dateParser = DateUtil.getDateDateFormatter(Arrays.asList(new String[] {hexValue}));
			Date date = null;
			
			try
			{
				date = dateParser.parseString(hexValue);
			}
			catch(Exception e)
			{
				log.debug("Failed to get last used date from registry key value", e);
				return null;
			}

			return date;
		}
	}

	/**
	 * Builds one user-level command set per subkey of HKU. Trailing backslashes are stripped from
	 * the path, e.g. "X\\" becomes "X", so the path built in CommandSetUserAssist has single
	 * separators.
	 */
	public List<CommandSet> getChainedCommandSets(WmiCache wmi){

		List<CommandSet> commandSets = new ArrayList<CommandSet>();

		Collection<WmiObject> userObjects = wmi.getObjectsOfType("RegistryKey_Users");
		for (WmiObject userObject: userObjects) {

			String userID = userObject.getPath();
			if(userID != null){
				userID = userID.replaceAll("\\\\+$", "");
			}

			if(userID != null){
				CommandSetUserAssist commandSet = new CommandSetUserAssist(userID);
				commandSets.add(commandSet);
			}
		}

		return commandSets;
	}


	public Collection<WMICommand> getCommands(WmiProcessor wmi) {

		ArrayList<WMICommand> commands = new ArrayList<WMICommand>();
		Boolean queryRegistry = (Boolean)ProgramSettings.instance().get(ProgramSettings.DISCOVERY_PROBE_WMI_QUERY_SOFTWARE_USAGE);
		
		// The queries run only when software-usage discovery is enabled. Otherwise the list is
		// empty and nothing is read.
		if(queryRegistry){
			
			commands.add(new RegistryEnumerateSubTree(Hive.HKU, "", "RegistryKey_Users", 1));
			commands.add(new InstancesOf("root\\cimv2", "Win32_ShortcutFile"));
			
		}
		
		return commands;
		
	}

	public void process(CachingModelInstanceImpl model, WmiCache wmi, ProbeLogger probeLogger) {

		Collection<WmiObject> userObjects = wmi.getObjectsOfType("RegistryKey_Users");
		for (WmiObject userObject: userObjects) {
		}
		
	}

	/**
	 * Shifts ASCII letters by 13 within their case, e.g. "Abc" becomes "Nop", and copies
	 * everything else unchanged. Applying it twice returns the input.
	 */
	protected String rot13(String key)
	{
		StringBuilder buffer = new StringBuilder();

		for(int i = 0; i < key.length(); i++)
		{
			char c = key.charAt(i);

			if(c >= 'a' && c <= 'm')
				c += 13;
			else if(c >= 'A' && c <= 'M')
				c += 13;
			else if(c >= 'n' && c <= 'z')
				c -= 13;
			else if(c >= 'N' && c <= 'Z')
				c -= 13;

			buffer.append(c);
		}

		return buffer.toString();
	}

	private class CommandSetUserAssist extends AbstractCommandSet {

		private String userID;

		public CommandSetUserAssist(String id) {
			userID = id;
		}

	
		public Collection<WMICommand> getCommands(WmiProcessor wmi) {


			ArrayList<WMICommand> commands = new ArrayList<WMICommand>();

			// All users' results share one type, so process filters them by path.
			commands.add(new RegistryEnumerateSubTree(Hive.HKU, userID + "\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\UserAssist\\", "RegistryKey_UserAssist", 4));

			return commands;		
		}

		public void process(CachingModelInstanceImpl model, WmiCache wmi, ProbeLogger probeLogger) {

			Collection<WmiObject> userobjects = wmi.getObjectsOfType("RegistryKey_UserAssist");
			for (WmiObject userObject: userobjects) {
				// The prefix ends in a backslash so that one user ID does not match another that
				// merely starts with it. Only paths containing "\count" are read.
				if(userObject.getPath().toLowerCase().startsWith(userID.toLowerCase() + "\\") && userObject.getPath().toLowerCase().contains("\\count"))
				{
					for(WmiObjectProperty property: userObject.getProperties())
					{
						// Only the name used here goes through rot13. The data is still looked up
						// under the stored name.
						String key = rot13(property.getKey());
						Date date = getLastUsedDate(userObject.getPropertyValue(property.getKey()));
						Long numExecs = getNumExecs(userObject.getPropertyValue(property.getKey()));
						Long epoch = 0L;
						
						if(date != null){
							epoch = date.getTime();
						}
					}
				}
			}
		}
	}
}
