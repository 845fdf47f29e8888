/*
 * Builds page file DataFile elements from WMI page file classes in root\cimv2 and links them to
 * the operating system. process stops unless the model already holds an OperatingSystem and a
 * ComputerSystem with context id "main". Win32_PageFileUsage alone creates the elements, keyed by
 * lowercased name in a local map. The Win32_PageFileSetting, Win32_PageFile and formatted paging
 * file counter passes then only add attributes to entries already in that map, so a page file with
 * no usage row gets no element. The passes run in a fixed order that decides which source wins for
 * a shared attribute.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.system.fileelements.DataFile;
import com.fennerix.cim.system.fileelements.FileSystem;
import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.DateUtil;
import com.fennerix.discovery.probe.wmi.ElementFactory;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiObject;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.WmiUtil;
import com.fennerix.discovery.probe.wmi.commands.InstancesOf;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Collects the page files of the operating system together with their
 * settings and usage figures.
 */
public class CommandSetPageFile extends AbstractCommandSet {

	private String namespace = "root\\cimv2";

	@Override
	public Collection<WMICommand> getCommands(WmiProcessor processor) {
		final List<WMICommand> commands = new ArrayList<>();
		commands.add(new InstancesOf(namespace, "Win32_PageFile"));
		commands.add(new InstancesOf(namespace, "Win32_PageFileSetting"));
		commands.add(new InstancesOf(namespace, "Win32_PageFileUsage"));
		commands.add(new InstancesOf(namespace, "Win32_PageFileElementSetting"));
		commands.add(new InstancesOf(namespace, "Win32_PerfRawData_PerfOS_PagingFile"));
		commands.add(new InstancesOf(namespace, "Win32_PerfFormattedData_PerfOS_PagingFile"));
		return commands;
	}

	/**
	 * Finds the file system that holds a page file by its drive prefix. For example,
	 * "c:\pagefile.sys" gives the drive "c:\", which is compared with each FileSystem root after
	 * that root is trimmed and lowercased.
	 */
	private static FileSystem getFileSystem(CachingModelInstanceImpl instance, String name) {
		if (name == null || name.trim().isEmpty()) {
			return null;
		}
		String drive = null;
		int indexOf = name.indexOf('\\');
		// The check is > 0, not >= 0, so a name that starts with a backslash, or has none, has no
		// drive and gives null.
		if (indexOf > 0) {
			drive = name.substring(0, indexOf + 1).toLowerCase().trim();
		}
		if (drive == null) {
			return null;
		}

		for (FileSystem s : instance.getElements(FileSystem.class)) {
			String root = (s.getRoot() == null) ? null : s.getRoot().toLowerCase().trim();
			if (root != null && Objects.equals(root, drive)) {
				return s;
			}
		}
		return null;
	}

	@Override
	public void process(CachingModelInstanceImpl instance, WmiCache wmi, ProbeLogger log) {
		OperatingSystem os = null;
		// If there is more than one operating system, the first one the set yields is used.
		Set<OperatingSystem> oses = instance.getElements(OperatingSystem.class);
		if (oses != null && !oses.isEmpty()) {
			os = oses.iterator().next();
		}
		if (os == null) {
			return;
		}
		Object computerSystem = instance.getElementByContextId(ComputerSystem.class, "main", false);
		if (!(computerSystem instanceof ComputerSystem)) {
			return;
		}
		Map<String, DataFile> allPageFiles = new HashMap<>();
		for (WmiObject o : wmi.getObjectsOfType("Win32_PageFileUsage")) {
			String name = o.getPropertyValue("Name");
			if (name == null) {
				continue;
			}
			// Lowercasing here lets the later passes match names whatever their case.
			name = name.toLowerCase();

			// The id joins the cache's unique id, ".pagefile." and the lowercased name, so the
			// same file on the same host maps to one element.
			final String uid = wmi.getUniqueID() + ".pagefile." + name;
			DataFile pageFile = instance.getElement(DataFile.class, uid);
			// A page file that already exists is skipped entirely. It is not put in allPageFiles,
			// so it gets no new attributes and no OS link in this run.
			if (pageFile != null) {
				continue;
			}
			pageFile = ElementFactory.toPageFile(instance, o);
			pageFile.setInstanceID(uid);
			pageFile.setElementName("PageFile");
			pageFile.setName(name);
			allPageFiles.put(name, pageFile);

			String allocatedBaseSize = o.getPropertyValue("AllocatedBaseSize");
			String currentUsage = o.getPropertyValue("CurrentUsage");
			String installDate = o.getPropertyValue("InstallDate");
			String peakUsage = o.getPropertyValue("PeakUsage");
			String tempPageFile = o.getPropertyValue("TempPageFile");
			// Numbers that fail to parse are dropped without notice, and the attribute is then
			// simply missing.
			if (allocatedBaseSize != null) {
				try {
					long l = Long.parseLong(allocatedBaseSize);
					pageFile.setCustomAttribute("allocatedBaseSize", l);
				} catch (Exception e) {
					// ignore
				}
			}
			if (currentUsage != null) {
				try {
					long l = Long.parseLong(currentUsage);
					pageFile.setCustomAttribute("currentUsage", l);
				} catch (Exception e) {
					// ignore
				}
			}
			if (peakUsage != null) {
				try {
					long l = Long.parseLong(peakUsage);
					pageFile.setCustomAttribute("peakUsage", l);
				} catch (Exception e) {
					// ignore
				}
			}
			// Boolean.parseBoolean never throws; any text other than "true", in any case, gives
			// false.
			if (tempPageFile != null) {
				try {
					boolean test = Boolean.parseBoolean(tempPageFile);
					pageFile.setCustomAttribute("tempPageFile", test);
				} catch (Exception e) {
					// ignore
				}
			}
			// The date formatter is chosen from the object's InstallDate property, and the date is
			// stored as epoch milliseconds.
			DateUtil.DateFormatter df = DateUtil.getDateDateFormatter(o, "InstallDate");
			if (df != null && installDate != null) {
				try {
					Date d = df.parseString(installDate);
					if (d != null) {
						pageFile.setCustomAttribute("installedTimestamp", d.getTime());
					}
				} catch (Exception e) {
					// ignore
				}
			}
			// The page file is linked to its file system only once; if the association already
			// exists, it is left alone.
			FileSystem fs = getFileSystem(instance, name);
			if (fs != null && !WmiUtil.doesAssocExist(fs, pageFile, null)) {
				pageFile.assocSetFileStorageGroupComponent(fs);
			}
		}

		// The settings pass runs first and always writes its sizes, so its InitialSize and
		// MaximumSize win over the Win32_PageFile values below.
		for (WmiObject o : wmi.getObjectsOfType("Win32_PageFileSetting")) {
			String name = o.getPropertyValue("Name");
			if (name == null) {
				continue;
			}
			DataFile pageFile = allPageFiles.get(name.toLowerCase());
			if (pageFile != null) {
				String initialSize = o.getPropertyValue("InitialSize");
				String maximumSize = o.getPropertyValue("MaximumSize");
				if (initialSize != null) {
					try {
						long l = Long.parseLong(initialSize);
						pageFile.setCustomAttribute("initialSize", l);
					} catch (Exception e) {
						// ignore
					}
				}
				if (maximumSize != null) {
					try {
						long l = Long.parseLong(maximumSize);
						pageFile.setCustomAttribute("maximumSize", l);
					} catch (Exception e) {
						// ignore
					}
				}
			}
		}

		// Win32_PageFile fills the initial and maximum sizes only when they are still missing. It
		// always sets fileSize, both as a custom attribute and as the file size of the DataFile.
		for (WmiObject o : wmi.getObjectsOfType("Win32_PageFile")) {
			String name = o.getPropertyValue("Name");
			if (name == null) {
				continue;
			}
			DataFile pageFile = allPageFiles.get(name.toLowerCase());
			if (pageFile != null) {
				String fileSize = o.getPropertyValue("FileSize");
				String initialSize = o.getPropertyValue("InitialSize");
				String maximumSize = o.getPropertyValue("MaximumSize");
				if (initialSize != null && pageFile.getCustomAttribute("initialSize") == null) {
					try {
						long l = Long.parseLong(initialSize);
						pageFile.setCustomAttribute("initialSize", l);
					} catch (Exception e) {
						// ignore
					}
				}
				if (maximumSize != null && pageFile.getCustomAttribute("maximumSize") == null) {
					try {
						long l = Long.parseLong(maximumSize);
						pageFile.setCustomAttribute("maximumSize", l);
					} catch (Exception e) {
						// ignore
					}
				}
				if (fileSize != null) {
					try {
						long l = Long.parseLong(fileSize);
						pageFile.setCustomAttribute("fileSize", l);
						pageFile.setFileSize(l);
					} catch (Exception e) {
						// ignore
					}
				}
				if (maximumSize != null && pageFile.getCustomAttribute("maximumSize") == null) {
					try {
						long l = Long.parseLong(maximumSize);
						pageFile.setCustomAttribute("maximumSize", l);
					} catch (Exception e) {
						// ignore
					}
				}
			}
		}
		for (WmiObject o : wmi.getObjectsOfType("Win32_PerfFormattedData_PerfOS_PagingFile")) {
			String name = o.getPropertyValue("Name");
			if (name == null) {
				continue;
			}
			// The "_total" instance sums all page files, so its figures go onto the operating
			// system. Only the first value is kept.
			if (name.toLowerCase().equals("_total")) {
				String percentUsage = o.getPropertyValue("PercentUsage");
				String peakUsage = o.getPropertyValue("PercentUsagePeak");
				if (percentUsage != null && os.getCustomAttribute("pageFileTotalPercentUsage") == null) {
					try {
						long l = Long.parseLong(percentUsage);
						os.setCustomAttribute("pageFileTotalPercentUsage", l);
					} catch (Exception e) {
						// ignore
					}
				}
				if (peakUsage != null && os.getCustomAttribute("pageFileTotalPercentUsagePeak") == null) {
					try {
						long l = Long.parseLong(peakUsage);
						os.setCustomAttribute("pageFileTotalPercentUsagePeak", l);
					} catch (Exception e) {
						// ignore
					}
				}
			} else {
				// Counter names are matched by suffix against the lowercased page file names. For
				// example, a counter whose name ends with "c:\pagefile.sys" goes to the
				// "c:\pagefile.sys" entry. For each attribute, the first value found wins.
				for (String key : allPageFiles.keySet()) {
					if (name.toLowerCase().endsWith(key)) {
						DataFile pageFile = allPageFiles.get(key);
						String percentUsage = o.getPropertyValue("PercentUsage");
						String peakUsage = o.getPropertyValue("PercentUsagePeak");
						if (percentUsage != null && pageFile.getCustomAttribute("percentUsage") == null) {
							try {
								long l = Long.parseLong(percentUsage);
								pageFile.setCustomAttribute("percentUsage", l);
							} catch (Exception e) {
								// ignore
							}
						}
						if (peakUsage != null && pageFile.getCustomAttribute("percentUsagePeak") == null) {
							try {
								long l = Long.parseLong(peakUsage);
								pageFile.setCustomAttribute("percentUsagePeak", l);
							} catch (Exception e) {
								// ignore
							}
						}
					}
				}
			}
		}

		// Each DataFile created in this run gets the operating system as its hosting antecedent.
		for (DataFile dataFile : allPageFiles.values()) {
			dataFile.assocSetHostedDependencyAntecedent(os);
		}
	}
}
