/*
 * Records recent interactive logons from the Windows Security event log on the main operating
 * system element. The first stage only queries Win32_NTEventlogFile for the Security log, and its
 * own process does nothing. getChainedCommandSets then reads NumberOfRecords from that cached
 * result and creates a CommandSetLoginEntries for it. That inner set queries logon events among
 * the last 1000 records, keeps console and remote interactive logons, and stores the newest
 * timestamp plus a short list of formatted login strings.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.ProbeUtil;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiObject;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.WmiUtil;
import com.fennerix.discovery.probe.wmi.commands.ExecQuery;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class CommandSetLogSecurity extends AbstractChainedCommandSet {

	protected static transient Logger log = Logger.getLogger(CommandSetLogSecurity.class);
	
	private String namespace = "root\\cimv2";
	
	/**
	 * Maps logon type names to the numeric codes found in the event data; toEnum matches those
	 * codes in their decimal string form.
	 */
	private enum LogonType {
		
		Interactive(2),
		Network(3),
		Batch(4),
		Service(5),
		RemoveInteractive(10);
		
		private int value;
		
		private LogonType(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}

		public String getStringValue() {
			return value + "";
		}

		/**
		 * For example "10" gives RemoveInteractive, while any unlisted code such as "7", or null,
		 * gives null.
		 */
		public static LogonType toEnum(String stringValue) {
			for (LogonType logonType : values()) {
				if (logonType.getStringValue().equals(stringValue)) {
					return logonType;
				}
			}
			return null;
		}
	}
	
	/**
	 * Positions of the named fields within the InsertionStrings array of a logon event.
	 */
	private enum Event4264 {
    
		SubjectUserSid (0),
		SubjectUserName (1),
		SubjectDomainName (2),
		SubjectLogonId (3),
		TargetUserSid (4),
		TargetUserName (5),
		TargetDomainName (6),
		TargetLogonId (7),
		LogonType (8),
		LogonProcessName (9),
		AuthenticationPackageName (10),
		WorkstationName (11),
		LogonGuid (12),
		TransmittedServices (13),
		LmPackageName (14),
		KeyLength (15),
		ProcessId (16),
		ProcessName (17),
		IpAddress (18),
		IpPort (19);
	    
	    private int value;
	    
	    private Event4264(int value) {
	        this.value = value;
	    }

	    public int getValue() {
	        return value;
	    }
	 }
	
	public CommandSetLogSecurity() {
	}
	
	@Override
	public Collection<WMICommand> getCommands(WmiProcessor modelUpdater) {
		Collection<WMICommand> commands = new ArrayList<WMICommand>();
		
		// The log file name is assumed to be Security
		String logFileName = "Security";
		// Only the Security log file is queried, which makes its record count available to
		// getChainedCommandSets.
		commands.add(new ExecQuery(namespace, "Select * from Win32_NTEventlogFile WHERE FileName = '" + logFileName + "'"));
		
		return commands;
	}
	
	@Override
	public void process(CachingModelInstanceImpl modelImplIn, WmiCache cacheIn, ProbeLogger probeLog) {
	}

	@Override
	public List<CommandSet> getChainedCommandSets(WmiCache cache) {
		List<CommandSet> commandSets = new ArrayList<CommandSet>();
		
		int numberOfRecords=-1;
		Collection<WmiObject> allContainerObjs = cache.getObjectsOfType("Win32_NTEventlogFile");
		if (!allContainerObjs.isEmpty()) {
			// Only the first returned log file object is read. A NumberOfRecords value that is not
			// numeric makes parseInt throw out of this method.
			String nbrRecords = allContainerObjs.iterator().next().getPropertyValue("NumberOfRecords");
			if (nbrRecords != null) {
				numberOfRecords = Integer.parseInt(nbrRecords);
				// The chained set is created only when a record count was found, so the -1 default
				// never reaches it.
				commandSets.add(new CommandSetLoginEntries(numberOfRecords));
			}
		}
		
		return commandSets;
	}
	
	private class CommandSetLoginEntries extends AbstractCommandSet {
		
		private int numberOfRecords;
		
		public CommandSetLoginEntries(int numberOfRecords) {
			this.numberOfRecords = numberOfRecords;
		}

		@Override
		public Collection<WMICommand> getCommands(WmiProcessor modelUpdater) {
			// Limit the query to the last 1000 records of the log
			int initialRecordSet = Math.max(0,  numberOfRecords - 1000);
			
			ArrayList<WMICommand> commands = new ArrayList<WMICommand>();
			
			commands.add(new ExecQuery(namespace, "Select RecordNumber, TimeGenerated, InsertionStrings from Win32_NTLogEvent WHERE Logfile = 'Security' AND EventIdentifier = '4624' AND RecordNumber > " + initialRecordSet));
			
			return commands;
		}

		@Override
		public void process(CachingModelInstanceImpl modelImplIn, WmiCache cacheIn, ProbeLogger probeLog) {
			// Keys are sorted in reverse string order of the converted time, so iteration begins
			// with the largest key.
			SortedMap<String, String> lastLogins = new TreeMap<String, String>(Collections.reverseOrder());
			
			Long lastLoginTimeStampFromLogs = null;
			
			for (WmiObject resultObject : cacheIn.getObjectsOfType("Win32_NTLogEvent")) {
				
				List<String> entries = resultObject.getPropertyValueAsArray("InsertionStrings");
				
				// Let's skip over really small entry objects
				if (entries == null || entries.size() < 9) continue;  

				String type = entries.get(Event4264.LogonType.getValue());
				
				// We only care about Interactive logons... by either interactively being logged on the console itself, or Terminal Server
				if ( !Objects.equals(type, LogonType.Interactive.getStringValue()) && !Objects.equals(type, LogonType.RemoveInteractive.getStringValue()) ) continue;
				
				// Initially, get the value as a String
				String timeGeneratedStr = resultObject.getPropertyValue("TimeGenerated");
				if (timeGeneratedStr == null) continue;
				
				String userName = entries.get(Event4264.TargetUserName.getValue());
				String domain = entries.get(Event4264.TargetDomainName.getValue());
				
				String convTime = WmiUtil.convertWmiDateString(timeGeneratedStr);
				
				// Update the last logged in date at the same time we update the cache
				Long curLoginTimeStamp = WmiUtil.convertWmiDateStringToLong(timeGeneratedStr); 
				if (curLoginTimeStamp != null) {
					// Keeps the largest parsed timestamp across all accepted events.
					if ((lastLoginTimeStampFromLogs == null) || (lastLoginTimeStampFromLogs < curLoginTimeStamp)) {
						lastLoginTimeStampFromLogs = curLoginTimeStamp;
					}
				}
				
				String loginCombinedString = "";
				if (domain != null) {
					loginCombinedString += domain + "\\";
				}
				loginCombinedString += userName;
				if (convTime != null) loginCombinedString += " (" + convTime + ")";
				LogonType logonType = LogonType.toEnum(type);
				if (logonType != null) {
					// For example, domain "CORP", user "alice" and type "2" give "CORP\alice
					// (<time>) (Interactive)".
					loginCombinedString += " (" + logonType + ")";
				}
				loginCombinedString = loginCombinedString.trim();
				
				if (convTime != null) {
					// Events without a converted time are left out of the list; two events with
					// the same time string leave only the one processed last.
					lastLogins.put(convTime, loginCombinedString);
				}
			}
			
			// Update the OS level last logon date from logs as well.
			OperatingSystem operatingSystem = (OperatingSystem) modelImplIn.getElementByContextId(OperatingSystem.class, "main",
					false);
			
			if ( lastLoginTimeStampFromLogs != null && null != operatingSystem ) {
				operatingSystem.setCustomAttribute("lastLoginTimeStampFromLogs", lastLoginTimeStampFromLogs);
			}
			
			if (!lastLogins.isEmpty()) {
				// Only keep the most recent logins... execute the pruning
				int numEntries = 0;
				Iterator<Entry<String, String>> lastLoginsIter = lastLogins.entrySet().iterator();
				while (lastLoginsIter.hasNext()) {
					lastLoginsIter.next();
					// The counter is compared before it is incremented, so entries 0 to 10 survive
					// and the twelfth entry onward is removed, leaving the eleven largest keys.
					if (numEntries++ > 10) {
						lastLoginsIter.remove();
					}
				}
				
				if (null != operatingSystem) {
					ProbeUtil.setCustomAttribute(operatingSystem, "lastLogins", new ArrayList<String>(lastLogins.values()));
				}
				
			} else {
				// This branch is reached when no accepted event had a convertible time.
				log.debug("Could not find information about last logged in user. Number of records in security log: " + numberOfRecords);
			}
		}
	}
}
