/*
 * Optionally queries registered scheduled tasks and turns each cached RegistryKey_RegisteredTask
 * into a ConcreteJob owned by the "main" ComputerSystem. Each job carries run times, an enabled
 * flag, a result status, missed runs and details parsed from the task XML. Two program settings
 * gate the work: one decides whether getCommands adds the query, the other whether process
 * translates anything. A job is built only when no ConcreteJob with its ID exists yet, and a job
 * that ends with a status also gets one LogEntry for its last run. One JAXB unmarshaller is
 * created per process call and reused for every task's XML.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.core.coreelements.ConcreteJob;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.system.logs.LogEntry;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiObject;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.commands.TaskServiceEnumeration;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.discovery.probe.wmi.xml.parsing.ParsingUtil;
import com.fennerix.discovery.probe.wmi.xml.parsing.Task;
import com.fennerix.discovery.probe.wmi.xml.parsing.Trigger;
import com.fennerix.model.CachingModelInstanceImpl;
import com.fennerix.setting.ProgramSettings;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.log4j.Logger;

public class CommandSetTaskServiceEnumeration extends AbstractCommandSet {
	
	protected static transient Logger log = Logger.getLogger(CommandSetTaskServiceEnumeration.class);
	
	
	public CommandSetTaskServiceEnumeration() {
	}

	@Override
	public Collection<WMICommand> getCommands(WmiProcessor wmiProcessor) {
		List<WMICommand> rv = new ArrayList<>();
		// The setting is cast and unboxed, so it must be present as a Boolean; when it is false,
		// no command is requested.
		if ((Boolean) ProgramSettings.instance().get(ProgramSettings.DISCOVERY_PROBE_WMI_QUERY_TASK_SCHEDULER)) {
			rv.add(new TaskServiceEnumeration("RegistryKey_RegisteredTask"));
		}
		return rv;
	}

	@Override
	public void process(CachingModelInstanceImpl model, WmiCache cache, ProbeLogger logger) {
		if (!(Boolean) ProgramSettings.instance().get(ProgramSettings.DISCOVERY_PROBE_WMI_TRANSLATE_TASK_SCHEDULER)) {
			return;
		}

		ManagedElement me = model.getElementByContextId(ComputerSystem.class, "main", false);
		// The instanceof test also rejects null, so a missing main computer ends processing.
		if (!(me instanceof ComputerSystem)) {
			return;
		}
		ComputerSystem owningCS = (ComputerSystem)me;


		final Unmarshaller unmarshaller;
		try {
			// If the JAXB context cannot be built, no task is processed at all, not just the XML
			// part.
			unmarshaller = JAXBContext.newInstance(Task.class, Trigger.class).createUnmarshaller();
		} catch (Exception e) {
			log.error("Failed to initialize unmarshaller for tasks", e);
			return;
		}

		for (WmiObject task: cache.getObjectsOfType("RegistryKey_RegisteredTask")) {
			String name = task.getPropertyValue("Name");
			String enabled = task.getPropertyValue("Enabled");
			String lastRunTime = task.getPropertyValue("LastRunTime");
			String nextRunTime = task.getPropertyValue("NextRunTime");
			String lastTaskResult = task.getPropertyValue("LastTaskResult");
			String numMissedRuns = task.getPropertyValue("NumberOfMissedRuns");
			String state = task.getPropertyValue("State");
			String xml = task.getPropertyValue("XML");
			
			// The path hash separates tasks that share a Name but have different paths; the same
			// path and name always give the same ID.
			String jobID = owningCS.getInstanceID() + ".job."
					+ task.getPath().hashCode() + "." + name;
			ConcreteJob cj = (ConcreteJob) model.getElement(ConcreteJob.class, jobID);
			// An existing job with this ID is left untouched, so a repeated run neither overwrites
			// its attributes nor adds history.
			if (cj == null) {
				cj = new ConcreteJob(model);
				cj.setInstanceID(jobID);
				cj.setElementName("WindowsScheduledTask");
				cj.assocSetOwningJobElementOwningElement(owningCS);
				cj.setName(name);
				cj.setCustomAttribute("jobType", "Windows Task");
				
				if (lastRunTime != null) {
					try {
						// Only text matching "yyyy-MM-dd HH:mm:ss" parses; any other format throws
						// ParseException and the attribute is not set.
						Date lastrun = DateUtils.parseDate(lastRunTime, "yyyy-MM-dd HH:mm:ss");
						if (lastrun != null) {
							cj.setCustomAttribute("last_run_timestamp", lastrun.getTime());
						}
					} catch (ParseException e) {
					}
				}
				if (nextRunTime != null) {
					try {
						Date nextrun = DateUtils.parseDate(nextRunTime, "yyyy-MM-dd HH:mm:ss");
						if (nextrun != null) {
							cj.setCustomAttribute("next_run_timestamp", nextrun.getTime());
						}
					} catch (ParseException e) {
					}
				}
				
				if (enabled != null) {
					try {
						// parseBoolean is true only for "true" in any case; any other text, such
						// as "1", counts as disabled and also clears next_run_timestamp.
						Boolean e = Boolean.valueOf(Boolean.parseBoolean(enabled));
						if (e) {
							cj.setCustomAttribute("enabled", 1);
						} else {
							cj.setCustomAttribute("enabled", 0);
							cj.setCustomAttribute("next_run_timestamp", null);
						}
					} catch (Exception e) {
					}
				}
				
				// Status is set only when a last run time was parsed: 0 maps to Succeeded, 1 to
				// Failed and any other number to Unknown; non-numeric text leaves the status null.
				if (lastTaskResult != null && cj.getCustomAttribute("last_run_timestamp") != null) {
					try {
						Long s = Long.parseLong(lastTaskResult);
						if (s!= null) {
							if (s.longValue() == 0) {
								cj.setJobStatus("Succeeded");
							} else if (s.longValue() == 1) {
								cj.setJobStatus("Failed");
							} else {
								cj.setJobStatus("Unknown");
							}
						}
					} catch (Exception e) {
					}
				}
				
				if (numMissedRuns != null) {
					try {
						// Non-numeric counts throw NumberFormatException and are skipped.
						Long p = Long.parseLong(numMissedRuns);
						if (p != null) {
							cj.setCustomAttribute("num_missed_runs", p);
						}
					} catch (Exception e) {						
					}
				}
				
				if (xml != null) {
					try {
						Task t = ParsingUtil.toTask(xml, unmarshaller);
						if (t != null) {
							if (t.getURI() != null && !t.getURI().isEmpty()) {
								cj.setCustomAttribute("uri", t.getURI());
							}
							if (t.getPrincipals() != null && !t.getPrincipals().isEmpty()) {
								cj.setCustomAttribute("principals", t.getPrincipalsAsStrings());
							}
							if (t.getAuthor() != null) {
								// An author containing "%systemroot%\system32", in any case, is
								// replaced by a fixed owner string instead of the raw author text.
								if (t.getAuthor().toLowerCase().contains("%systemroot%\\system32")) {
									cj.setOwner("Microsoft Corporation");
								} else {
									cj.setOwner(t.getAuthor());
								}
							}
							if (t.getDescription() != null) {
								cj.setCustomAttribute("description", t.getDescription());
							}
						}
					} catch (Exception e) {
						// A parse failure drops only the XML-derived attributes; the job keeps
						// everything set above.
						log.debug("Failed to parse XML into task", e);
					}
				}
				
				// A job without a status, for example one with no parsed last run time, gets no
				// history entry.
				if (cj.getJobStatus() == null) {
					continue;
				}

				// The suffix is always 1, so each job has at most one history entry.
				String historyId = cj.getInstanceID() + ".history."
						+ 1;
				LogEntry le = (LogEntry) model.getElement(LogEntry.class,
						historyId);
				if (le == null) {
					le = new LogEntry(model);
					le.setInstanceID(historyId);
					le.setElementName("WindowsScheduledTaskHistory");
					le.assocSetHostedDependencyAntecedent(cj);
					le.setCustomAttribute("step_id", Long.valueOf(0L));

					// run_status is 1 for Succeeded and 0 for Failed; Unknown sets only jobStatus.
					String status = cj.getJobStatus();
					if (status.equalsIgnoreCase("Succeeded")) {
						le.setCustomAttribute("jobStatus", "Succeeded");
						le.setCustomAttribute("run_status",
								Long.valueOf(1L));
					} else if (status.equalsIgnoreCase("Failed")) {
						le.setCustomAttribute("jobStatus", "Failed");
						le.setCustomAttribute("run_status",
								Long.valueOf(0L));
					} else if (status.equalsIgnoreCase("Unknown")) {
						le.setCustomAttribute("jobStatus", "Unknown");
					}

					// Never null here, because a job status is set only when last_run_timestamp
					// exists.
					le.setCustomAttribute("run_timestamp",
							cj.getCustomAttribute("last_run_timestamp"));
				}

			}
			
		}


	}

}
