/*
 * Turns cached Win32_Process objects into model Process elements and records, for each operating
 * system, which users hold interactive sessions. getCommands requests processes, session and logon
 * links, and optionally local user accounts, and process then works only from the WmiCache those
 * queries fill. process makes three passes over the processes: one finds the newest creation time,
 * one groups handles by name plus command line, and one builds elements, skipping helper processes
 * created near that newest time. Explorer processes gathered in the last pass feed a session scan,
 * whose per-machine user and start lists are written onto each OperatingSystem element.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.cim.user.account.Account;
import com.fennerix.discovery.OptionDef;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.ProbeUtil;
import com.fennerix.discovery.probe.wmi.ElementFactory;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiObject;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.WmiUtil;
import com.fennerix.discovery.probe.wmi.commands.ExecQuery;
import com.fennerix.discovery.probe.wmi.commands.InstancesOf;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class CommandSetProcesses extends AbstractCommandSet {

	private String namespace = "root\\cimv2";

	@Override
	public Collection<WMICommand> getCommands(WmiProcessor wmiProcessor) {
		ArrayList<WMICommand> commands = new ArrayList<WMICommand>();
		commands.add(new InstancesOf(namespace, "Win32_Process"));
		commands.add(new InstancesOf(namespace, "Win32_SessionProcess"));
		commands.add(new InstancesOf(namespace, "Win32_LogonSession"));
		commands.add(new InstancesOf(namespace, "Win32_LoggedOnUser"));
		// Local accounts are queried only when the class is not blacklisted and the
		// IGNORE_USERS_LOCAL option is off; the option value is cast to Boolean, so it must hold
		// one.
		if (!wmiProcessor.isBlackListedClass("Win32_UserAccount") && !(Boolean) wmiProcessor.getOption(OptionDef.IGNORE_USERS_LOCAL).getValue()) {
			commands.add(new ExecQuery(namespace, "Select * from Win32_UserAccount Where LocalAccount = True"));
		}

		return commands;
	}

	/**
	 * Builds the grouping key from Name and CommandLine, with missing values rendered as "null": a
	 * process named svchost.exe with no command line gives "svchost.exe.null".
	 */
	private String getKey(WmiObject process) {
		return "" + process.getPropertyValue("Name") + "." + process.getPropertyValue("CommandLine");
	}

	@Override
	public void process(CachingModelInstanceImpl model, WmiCache cache, ProbeLogger probeLogger) {
		Set<ManagedElement> osElements = model.getElements(OperatingSystem.class);
		final Set<WmiObject> explorerObjects = new HashSet<WmiObject>();

		// Newest creation time among all processes, used as the reference point for the
		// transient-process filter; it stays null if no date parses.
		Long lastProcessCreateDateTime = null;

		for (WmiObject process : cache.getObjectsOfType("Win32_Process")) {
			// Any parse failure is swallowed, so a process with a bad date simply does not count
			// toward the newest time.
			try {
				String creationDate = process.getPropertyValue("CreationDate");
				if (creationDate != null && WmiUtil.isWmiDate(creationDate)) {
					Long epochTime = WmiUtil.convertWmiDateStringToLong(creationDate);
					if (epochTime != null && (lastProcessCreateDateTime == null || epochTime > lastProcessCreateDateTime)) {
						lastProcessCreateDateTime = epochTime;
					}
				}
			} catch (Exception e) {
			}
		}

		// The process name is lower-cased before lookup, so entries here must be lower case.
		List<String> transientProcessautoignoreList = Arrays.asList("wmiapsrv.exe", "wmiprvse.exe", "winrshost.exe", "cscript.exe", "conhost.exe",
				"cmd.exe");

		// collect the handles of all processes sharing the same name and command line
		Map<String, Set<String>> keyToHandles = new HashMap<String, Set<String>>();
		for (WmiObject process : cache.getObjectsOfType("Win32_Process")) {
			String handle = process.getPropertyValue("Handle");
			String key = getKey(process);
			Set<String> handles = keyToHandles.get(key);
			if (handles == null) {
				handles = new HashSet<String>();
				keyToHandles.put(key, handles);
			}
			handles.add(handle);
		}

		for (WmiObject process : cache.getObjectsOfType("Win32_Process")) {

			String commandLine = process.getPropertyValue("CommandLine");
			String name = process.getPropertyValue("Name");
			String handle = process.getPropertyValue("Handle");
			String osName = process.getPropertyValue("OSName");

			// Explorer processes mark interactive user sessions and are kept for the session scan
			// below.
			if (Objects.equals(name, "explorer.exe")) {
				explorerObjects.add(process);
			}

			Long creationEpochTime = null;
			try {
				String creationDate = process.getPropertyValue("CreationDate");
				if (creationDate != null && WmiUtil.isWmiDate(creationDate)) {
					creationEpochTime = WmiUtil.convertWmiDateStringToLong(creationDate);
				}
			} catch (Exception e) {
			}

			// skip short-lived helper processes started close to the latest process
			if (creationEpochTime != null && lastProcessCreateDateTime != null && (lastProcessCreateDateTime - creationEpochTime <= 600000)
					&& transientProcessautoignoreList.contains(name.toLowerCase())) {
				// For example, with a newest time of 1000000 a cmd.exe created at 500000 differs
				// by 500000, which is within 600000, so it is skipped; a process with no parseable
				// date is never skipped here.
				continue;
			}

			String processId = cache.getUniqueID() + ".process";

			Set<String> handles = keyToHandles.get(getKey(process));
			// When several processes share a key, the handle is appended so each gets its own ID;
			// for two "svchost.exe.null" processes with handles 4 and 8 the IDs end in ".4" and
			// ".8".
			if(handles != null && handles.size() > 1) {
				processId += "." + handle;
			}

			// The command line enters the ID only as its hashCode, or as the text "null" when
			// absent.
			String instanceID = processId + "." + process.getPropertyValue("Name") + "." + (commandLine == null ? "null" : commandLine.hashCode());
			com.fennerix.cim.system.processing.Process processEl = model.getElement(com.fennerix.cim.system.processing.Process.class, instanceID);
			// An element already present under this ID is reused untouched, so the OS and account
			// links below are made only when the element is first created.
			if (processEl == null) {
				processEl = ElementFactory.toProcess(model, process);
				processEl.setInstanceID(instanceID);
				processEl.setName(name);
				ProbeUtil.setCustomAttribute(processEl, "commandLine", commandLine);
				if (creationEpochTime != null) {
					ProbeUtil.setCustomAttribute(processEl, "creationDate", creationEpochTime);
				}
				
				if (osName != null) {
					// Attaches the process to the first OperatingSystem element whose name equals
					// the process's OSName.
					for (ManagedElement mel : osElements) {
						if (osName.equals(((OperatingSystem) mel).getName())) {
							((OperatingSystem) mel).assocAddOSProcessPartComponent(processEl);
							break;
						}
					}
				}
				// link the process to the accounts of its logon session
				for (WmiObject sessionProcess : cache.getAssociatiorsOf("Win32_SessionProcess", "Win32_LogonSession", process, "Dependent", "Antecedent")) {
					for (WmiObject loggedOnUser : cache.getAssociatiorsOf("Win32_LoggedOnUser", "Win32_UserAccount", sessionProcess, "Dependent", "Antecedent")) {
						// Only associated objects whose model element is an Account get the
						// hosted-dependency link; any others are passed over.
						if (loggedOnUser.getManagedElement() instanceof Account) {
							Account one = (Account) loggedOnUser.getManagedElement();
							one.assocAddHostedDependencyDependent(processEl);
						}
					}
				}
			}
		}

		// Both maps are keyed by the explorer process's "CSName/OSName", which lines up with the
		// "CSName/Name" key built from Win32_OperatingSystem below.
		Map<String, List<Long>> machineToStartTime = new HashMap<String, List<Long>>();
		Map<String, List<String>> machineToUsers = new HashMap<String, List<String>>();

		// Each pattern captures the quoted value after ".Domain=" or ",Domain=" (and likewise
		// Name=) in the Antecedent path; an Antecedent ending in Win32_Account.Domain="D",Name="U"
		// yields domain D and user U.
		Pattern domainPattern = Pattern.compile(".*(?:\\.|,)Domain=\\\"([^\"]+)\\\".*");
		Pattern userPattern = Pattern.compile(".*(?:\\.|,)Name=\\\"([^\"]+)\\\".*");

		for (WmiObject explorerObject : explorerObjects) {
			for (WmiObject sessionProcess : cache.getAssociatiorsOf("Win32_SessionProcess", "Win32_LogonSession", explorerObject, "Dependent", "Antecedent")) {
				String sessionStartTime = sessionProcess.getPropertyValue("StartTime");
				if (sessionStartTime != null) {
					// The session start is converted once per logon session and shared by every
					// user of that session.
					Long sessionTime = WmiUtil.convertWmiDateStringToLong(sessionStartTime);
					for (WmiObject logonUser : cache.getAssociations("Win32_LoggedOnUser", sessionProcess, "Dependent", true)) {
						String antecedentNameString = logonUser.getPropertyValue("Antecedent");
						if (antecedentNameString != null) {
							String domain = null;
							String user = null;

							Matcher domainMatcher = domainPattern.matcher(antecedentNameString);
							Matcher userMatcher = userPattern.matcher(antecedentNameString);

							if (domainMatcher.matches()) {
								domain = domainMatcher.group(1).trim();
							}

							if (userMatcher.matches()) {
								user = userMatcher.group(1).trim();
							}

							if (user != null) {
								String key = explorerObject.getPropertyValue("CSName") + "/" + explorerObject.getPropertyValue("OSName");

								String suser = (domain != null ? domain + "\\" : "") + user;

								List<String> users = machineToUsers.get(key);
								if (users == null) {
									users = new ArrayList<String>();
									machineToUsers.put(key, users);
								}
								// Entries are appended without deduplication, and a start time is
								// added only when the session had one, so the two lists line up
								// only when every session had a start time.
								users.add(suser);
								if (sessionTime != null) {
									List<Long> starts = machineToStartTime.get(key);
									if (starts == null) {
										starts = new ArrayList<Long>();
										machineToStartTime.put(key, starts);
									}
									starts.add(sessionTime);
								}
							}
						}
					}
				}
			}
		}

		// Every cached Win32_OperatingSystem gets both attributes, with empty lists when no
		// explorer session matched its key.
		for (WmiObject os : cache.getObjectsOfType("Win32_OperatingSystem")) {
			String key = os.getPropertyValue("CSName") + "/" + os.getPropertyValue("Name");
			List<Long> starts = machineToStartTime.get(key);
			List<String> users = machineToUsers.get(key);
			if (starts == null) {
				starts = new ArrayList<Long>();
			}
			if (users == null) {
				users = new ArrayList<String>();
			}
			if (os.getManagedElement() instanceof OperatingSystem) {
				OperatingSystem osElem = (OperatingSystem) os.getManagedElement();
				osElem.setCustomAttribute("sessionUsers", users);
				osElem.setCustomAttribute("sessionStarts", starts);
			} else {
				Logger.getLogger(getClass()).warn("Operating System object not initialized when expected!");
			}
		}

	}

}
