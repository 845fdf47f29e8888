/*
 * Collects System-log shutdown events (IDs 1074 and 6008) into LogEntry elements attached to a
 * RecordLog of the model's operating system. Two sources feed it: a PowerShell Get-WinEvent query
 * whose XML results arrive as MSXmlEvent objects, and a Win32_NTLogEvent WMI query issued only
 * when a program setting enables it. process uses the PowerShell results whenever the cache has a
 * response set for this command's identifier, and otherwise reads the WMI objects. Both paths
 * build the same kind of entry and share getOrCreateLog. If more than 30 entries were created in
 * the run, only the 30 newest stay in the model.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.system.logs.LogEntry;
import com.fennerix.cim.system.logs.RecordLog;
import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.DateUtil;
import com.fennerix.discovery.probe.wmi.DateUtil.DateFormatter;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiObject;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.commands.ExecQuery;
import com.fennerix.discovery.probe.wmi.commands.PowerShellCommand;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.discovery.probe.wmi.powershell.MSXmlEvent;
import com.fennerix.discovery.probe.wmi.powershell.MSXmlObject;
import com.fennerix.model.CachingModelInstanceImpl;
import com.fennerix.setting.ProgramSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class CommandSetNTLogEvent extends AbstractPSEnabledCommandSet
{
	private String namespace = "root\\cimv2";
	/**
	 * Key under which the PowerShell command is sent and under which process looks up its
	 * responses in the cache; the two uses must match.
	 */
	private final String powerShellCommandIdentifier = "CommandSetNTLogEvent-1";

	@Override
	public List<PowerShellCommand> getPowerShellCommands()
	{
		List<PowerShellCommand> cmds = new ArrayList<PowerShellCommand>();
		// The XPath keeps events 6008 and 1074 from the EventLog and USER32 providers created
		// within 31536000000 ms, which is 365 days; each event is emitted as XML.
		String query = "Get-WinEvent -ErrorAction SilentlyContinue -ProviderName EventLog,USER32 -FilterXPath \"*[System[(EventID=6008 or EventID=1074) and TimeCreated[timediff(@SystemTime) <= 31536000000]]]\" | ForEach-Object {$_.ToXml()}";
		cmds.add(new PowerShellCommand(this.powerShellCommandIdentifier, false, false, true, query));
		return cmds;
	}

	@Override
	public Collection<WMICommand> getCommands(WmiProcessor processor)
	{
		// Only the last 12 months of events
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		// The cutoff is twelve calendar months before now, written in the yyyyMMdd HH:mm:ss form
		// used in the TimeWritten comparison below.
		calendar.add(Calendar.MONTH, -12);
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		String logDays = format.format(calendar.getTime());

		List<WMICommand> cmds = new ArrayList<WMICommand>();
		Boolean systemEventLogEnabled = ProgramSettings.instance().get(ProgramSettings.DISCOVERY_PROBE_WMI_QUERY_SYSTEM_EVENT_LOG);

		// Without this setting the set contributes no Win32_NTLogEvent objects to the cache.
		if (systemEventLogEnabled)
		{
			// Search for shutdown events
			cmds.add(new ExecQuery(namespace, "SELECT TimeGenerated,RecordNumber,EventCode,Message,InsertionStrings FROM Win32_NTLogEvent WHERE Logfile = 'System' AND (EventCode = 1074 OR EventCode = 6008) AND TimeWritten >='" + logDays + "'", 120l));
		}

		return cmds;
	}

	/**
	 * Looks up the RecordLog with ID "<os instance ID>.log.<logName>" and creates it once if
	 * absent, so all entries of a run share one log. Its name is "System" whatever logName is;
	 * every caller passes "system".
	 */
	private RecordLog getOrCreateLog(CachingModelInstanceImpl instance, OperatingSystem system, String logName)
	{
		String logInstanceId = system.getInstanceID() + ".log." + logName;
		RecordLog recordLog = instance.getElement(RecordLog.class, logInstanceId);

		if (recordLog == null)
		{
			recordLog = new RecordLog(instance);
			recordLog.setInstanceID(logInstanceId);
			recordLog.setName("System");
			recordLog.setDescription("Windows System Log");
			recordLog.assocAddUseOfLogDependent(system);
		}

		return recordLog;
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	public void process(CachingModelInstanceImpl instance, WmiCache cache, ProbeLogger monitor)
	{
		// Get operating system
		OperatingSystem system = null;

		// With several operating systems, whichever the set's iterator yields first is used; with
		// none the method stops before reading the cache.
		Set<OperatingSystem> systems = instance.getElements(OperatingSystem.class);

		if (systems != null && !systems.isEmpty())
			system = systems.iterator().next();

		if (system == null)
			return;

		List<LogEntry> logEntries = new ArrayList<LogEntry>();

		// Use the power shell responses if available, otherwise the WMI results
		Set<MSXmlObject> responses = cache.getObjectsForPowerShellCommand(this.powerShellCommandIdentifier);

		// Only a null result switches to the WMI objects; an empty set of PowerShell responses
		// produces no entries at all.
		if (responses != null)
		{
			for (MSXmlObject response : responses)
			{
				// Responses of other MSXmlObject kinds are ignored, as are events without an ID.
				if (response instanceof MSXmlEvent)
				{
					MSXmlEvent event = (MSXmlEvent) response;
					Long time = event.getTimeCreated();
					Long recordNumber = event.getRecordID();
					Long logEventId = event.getEventId();

					if (logEventId == null)
						continue;

					if (event.getEventId() == 1074)
					{
						String reason = event.getEventData(MSXmlEvent.Event1074Data.Reason.getValue());
						String shutdownType = event.getEventData(MSXmlEvent.Event1074Data.ShutdownType.getValue());
						String comment = event.getEventData(MSXmlEvent.Event1074Data.Comment.getValue());
						String user = event.getEventData(MSXmlEvent.Event1074Data.User.getValue());

						// When there is no User data, the value at the Comment position is taken
						// as the user instead.
						if (user == null)
						{
							user = event.getEventData(MSXmlEvent.Event1074Data.Comment.getValue());
						}

						RecordLog recordLog = getOrCreateLog(instance, system, "system");
						// Event ID, record ID and creation time make the key, so the same event
						// seen in a later scan maps to the existing entry. Example: OS ID "os1",
						// event 1074, record 42, time 1000 give "os1.evt1074.42.1000"; a null part
						// appears as "null".
						String logEntryId = system.getInstanceID() + ".evt" + logEventId + "." + recordNumber + "." + time;
						LogEntry logEntry = instance.getElement(LogEntry.class, logEntryId);

						// Entries that already exist are neither changed nor added to logEntries,
						// so only entries created in this run take part in the trimming below.
						if (logEntry == null)
						{
							logEntry = new LogEntry(instance);
							logEntry.setInstanceID(logEntryId);
							logEntry.setElementName("Shutdown Event");

							if (time != null)
								logEntry.setCreationTimeStamp((new Date(time)).toString());

							logEntry.setMessage(comment);
							logEntry.setRecordID(recordNumber + "");
							logEntry.setLogName("System");
							logEntry.setDescription(reason);
							logEntry.setCaption(shutdownType);
							logEntry.setOwningEntity(user);
							logEntry.assocSetLogManagesRecordLog(recordLog);
							// This Long, possibly null, is what the trimming comparator sorts by;
							// null counts as 0 and sorts as oldest.
							logEntry.setCustomAttribute("timestamp", time);
							logEntries.add(logEntry);
						}
					}
					else if (event.getEventId() == 6008)
					{
						String shutdownTime = event.getEventData(MSXmlEvent.Event6008Data.Time.getValue());
						String shutdownDate = event.getEventData(MSXmlEvent.Event6008Data.Date.getValue());

						// Keeps only digits, '-' and ':' in the time and only digits and '-' in
						// the date; for example "10:15:30 PM" becomes "10:15:30".
						if (shutdownTime != null)
							shutdownTime = shutdownTime.replaceAll("[^0-9-:]", "");

						if (shutdownDate != null)
							shutdownDate = shutdownDate.replaceAll("[^0-9-]", "");

						// A null part becomes the text "null" here and is passed as is to the
						// formatter lookup and parse.
						String shutdownDateTimeString = shutdownDate + " " + shutdownTime;
						// DateUtil picks a formatter from this one sample; if it returns null or
						// parsing fails, the entry is still kept, only without shutdownTimestamp.
						DateFormatter formatter = DateUtil.getDateDateFormatter(Arrays.asList(shutdownDateTimeString));

						RecordLog recordLog = getOrCreateLog(instance, system, "system");
						String logEntryId = system.getInstanceID() + ".evt" + logEventId + "." + recordNumber + "." + time;
						LogEntry logEntry = instance.getElement(LogEntry.class, logEntryId);

						if (logEntry == null)
						{
							logEntry = new LogEntry(instance);
							logEntry.setInstanceID(logEntryId);
							logEntry.setElementName("Shutdown Event");

							if (time != null)
								logEntry.setCreationTimeStamp((new Date(time)).toString());

							logEntry.setCaption("unexpected shutdown");
							logEntry.setRecordID(recordNumber + "");
							logEntry.setLogName("System");
							logEntry.setDescription("Unexpected shutdown");
							logEntry.assocSetLogManagesRecordLog(recordLog);
							logEntry.setCustomAttribute("timestamp", time);
							logEntry.setCustomAttribute("shutdownTime", shutdownTime);
							logEntry.setCustomAttribute("shutdownDate", shutdownDate);
							logEntries.add(logEntry);

							// Not always provided
							if (formatter != null)
							{
								try
								{
									Date date = formatter.parseString(shutdownDateTimeString);
									logEntry.setCustomAttribute("shutdownTimestamp", date.getTime());
								}
								catch (Exception e)
								{
								}
							}
						}
					}
				}
			}
		}
		else
		{
			// WMI path: every field arrives as a string, and the event-specific data sits in the
			// InsertionStrings array.
			Collection<WmiObject> objects = cache.getObjectsOfType("Win32_NTLogEvent");

			for (WmiObject ntLog : objects)
			{
				// Date as string in format YYYYMMDDHHMMSS
				String logTimestamp = ntLog.getPropertyValue("TimeGenerated");
				// EventLog record number
				String logRecordNumber = ntLog.getPropertyValue("RecordNumber");
				// Event log reference number
				String logEventId = ntLog.getPropertyValue("EventCode");

				// Ignore records without event code
				if (logEventId == null)
					continue;

				// Convert to date
				DateFormatter formatter = DateUtil.getDateDateFormatter(Arrays.asList(ntLog), "TimeGenerated");
				Date time = null;

				try
				{
					// A parse failure skips the record, while a missing formatter or timestamp
					// leaves time null and the record is still used.
					time = (formatter != null && logTimestamp != null ? formatter.parseString(logTimestamp) : null);
				}
				catch (Exception e)
				{
					continue;
				}

				// Records without a record number are skipped.
				if ((logRecordNumber == null) || (logEventId == null))
					continue;

				if (logEventId.equals("6008"))
				{
					String logMessage = ntLog.getPropertyValue("Message");
					List<String> insertionStrings = ntLog.getPropertyValueAsArray("InsertionStrings");

					// 6008 events need at least two insertion strings: the first is the shutdown
					// time, the second the date.
					if (insertionStrings == null || insertionStrings.size() < 2)
						continue;

					String shutdownTime = insertionStrings.get(0);
					String shutdownDate = insertionStrings.get(1);

					if (shutdownTime != null)
						shutdownTime = shutdownTime.replaceAll("[^0-9-:]", "");

					if (shutdownDate != null)
						shutdownDate = shutdownDate.replaceAll("[^0-9-]", "");

					String shutdownDateTimeString = shutdownDate + " " + shutdownTime;
					DateFormatter formatter2 = DateUtil.getDateDateFormatter(Arrays.asList(shutdownDateTimeString));

					RecordLog recordLog = getOrCreateLog(instance, system, "system");
					// Same key scheme as the PowerShell path, with the parsed time in milliseconds
					// or "null"; "timestamp" is set only when time is known, so undated entries
					// sort last when trimming.
					String logEntryId = system.getInstanceID() + ".evt" + logEventId + "." + logRecordNumber + "." + (time != null ? time.getTime() : null);
					LogEntry logEntry = instance.getElement(LogEntry.class, logEntryId);

					if (logEntry == null)
					{
						logEntry = new LogEntry(instance);
						logEntry.setInstanceID(logEntryId);
						logEntry.setElementName("Shutdown Event");

						if (time != null)
						{
							logEntry.setCreationTimeStamp(time.toString());
							logEntry.setCustomAttribute("timestamp", time.getTime());
						}

						logEntry.setCaption("unexpected shutdown");
						logEntry.setMessage(logMessage);
						logEntry.setRecordID(logRecordNumber);
						logEntry.setLogName("System");
						logEntry.setDescription("Unexpected shutdown");
						logEntry.assocSetLogManagesRecordLog(recordLog);
						logEntry.setCustomAttribute("shutdownTime", shutdownTime);
						logEntry.setCustomAttribute("shutdownDate", shutdownDate);
						logEntries.add(logEntry);

						// Not always provided
						if (formatter2 != null)
						{
							try
							{
								Date date = formatter2.parseString(shutdownDateTimeString);
								logEntry.setCustomAttribute("shutdownTimestamp", date.getTime());
							}
							catch (Exception e)
							{
							}
						}
					}
				}
				else if (logEventId.equals("1074"))
				{
					List<String> insertionStrings = ntLog.getPropertyValueAsArray("InsertionStrings");

					// 1074 events need at least six insertion strings. With seven or more, comment
					// and user come from their own positions; with six, the comment is null and
					// the user is read from the Comment position.
					if (insertionStrings == null || insertionStrings.size() < 6)
						continue;

					String reason = insertionStrings.get(MSXmlEvent.Event1074Data.Reason.getValue());
					String shutdownType = insertionStrings.get(MSXmlEvent.Event1074Data.ShutdownType.getValue());
					String comment = (insertionStrings.size() >= 7 ? insertionStrings.get(MSXmlEvent.Event1074Data.Comment.getValue()) : null);
					String user = (insertionStrings.size() >= 7 ? insertionStrings.get(MSXmlEvent.Event1074Data.User.getValue()) : insertionStrings.get(MSXmlEvent.Event1074Data.Comment.getValue()));
					RecordLog recordLog = getOrCreateLog(instance, system, "system");
					String logEntryId = system.getInstanceID() + ".evt" + logEventId + "." + logRecordNumber + "." + (time != null ? time.getTime() : null);
					LogEntry logEntry = instance.getElement(LogEntry.class, logEntryId);

					if (logEntry == null)
					{
						logEntry = new LogEntry(instance);
						logEntry.setInstanceID(logEntryId);
						logEntry.setElementName("Shutdown Event");

						if (time != null)
						{
							logEntry.setCreationTimeStamp(time.toString());
							logEntry.setCustomAttribute("timestamp", time.getTime());
						}

						logEntry.setMessage(comment);
						logEntry.setRecordID(logRecordNumber);
						logEntry.setLogName("System");
						logEntry.setDescription(reason);
						logEntry.setCaption(shutdownType);
						logEntry.setOwningEntity(user);
						logEntry.assocSetLogManagesRecordLog(recordLog);
						logEntries.add(logEntry);
					}
				}
			}
		}

		// Keep only the 30 most recent log entries
		int numOfLogsPerScan = 30;

		// Example: 35 new entries are sorted newest first and the 5 at positions 30 to 34 are
		// removed from the model; with 30 or fewer nothing is removed. Entries that existed before
		// this run are never removed here.
		if (logEntries.size() > numOfLogsPerScan)
		{
			// Most recent events first
			Collections.sort(logEntries, new Comparator<LogEntry>()
			{
				@Override
				public int compare(LogEntry left, LogEntry right)
				{
					// A missing or non-Long timestamp counts as 0; returning 1 when the left entry
					// is older puts newer entries first.
					long leftTimestamp = (left.getCustomAttribute("timestamp") instanceof Long ? (Long) left.getCustomAttribute("timestamp") : 0);
					long rightTimestamp = (right.getCustomAttribute("timestamp") instanceof Long ? (Long) right.getCustomAttribute("timestamp") : 0);

					if (leftTimestamp < rightTimestamp)
						return 1;

					if (leftTimestamp > rightTimestamp)
						return -1;

					return 0;
				}
			});

			// Strip out the older entries, remove from model
			for (LogEntry entry : logEntries.subList(numOfLogsPerScan, logEntries.size()))
			{
				instance.removeElement(entry);
			}
		}
	}
}
