/*
 * Links snapshots to their virtual machines in the model, attaches each snapshot's resource
 * settings, and then looks up the disk files those settings name. getCommands picks one of two
 * batched query sets by namespace version. process first walks each virtual machine's snapshot
 * settings, building snapshot and resource setting elements and tying root disks back to the
 * original machine's settings, then links setting data in parent/child pairs.
 * getChainedCommandSets collects lower-cased file paths from the cached settings and hands them to
 * an inner set that queries CIM_DataFile and passes each result to CimUtil.populate with the
 * LogicalFile of the same name.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.core.resource.ResourceAllocationSettingData;
import com.fennerix.cim.system.fileelements.LogicalFile;
import com.fennerix.cim.system.systemelements.VirtualComputerSystem;
import com.fennerix.cim.system.systemelements.VirtualSystemSettingData;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.CimUtil;
import com.fennerix.discovery.probe.wmi.HyperVElementFactory;
import com.fennerix.discovery.probe.wmi.HyperVNameSpaceVersion;
import com.fennerix.discovery.probe.wmi.HyperVUtil;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiObject;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.commands.ExecQuery;
import com.fennerix.discovery.probe.wmi.commands.InstancesOf;
import com.fennerix.discovery.probe.wmi.commands.MultiCommand;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;

public class VCommandSetSnapShots extends AbstractChainedHyperVCommandSet
{
	protected static transient Logger log = Logger.getLogger(VCommandSetSnapShots.class);

	public VCommandSetSnapShots(HyperVNameSpaceVersion hyperVNameSpaceVersion)
	{
		super(hyperVNameSpaceVersion);
	}

	/**
	 * Version 1 reaches a machine's settings through Msvm_ElementSettingData; all six queries go
	 * into one MultiCommand.
	 */
	private Collection<WMICommand> getCommandsV1(WmiProcessor wmiProcessor)
	{
		List<WMICommand> results = new ArrayList<WMICommand>();
		MultiCommand mc = new MultiCommand(namespace);

		mc.addCommand(new InstancesOf(namespace, "Msvm_ComputerSystem"));
		mc.addCommand(new InstancesOf(namespace, "Msvm_ElementSettingData"));
		mc.addCommand(new InstancesOf(namespace, "Msvm_VirtualSystemSettingData"));
		mc.addCommand(new InstancesOf(namespace, "Msvm_ResourceAllocationSettingData"));
		mc.addCommand(new InstancesOf(namespace, "Msvm_VirtualSystemSettingDataComponent"));
		mc.addCommand(new InstancesOf(namespace, "Msvm_ParentChildSettingData"));
		results.add(mc);

		return results;
	}

	/**
	 * Version 2 asks for Msvm_SnapshotOfVirtualSystem instead, and adds
	 * Msvm_StorageAllocationSettingData, which getChainedCommandSets reads for file paths.
	 */
	private Collection<WMICommand> getCommandsV2(WmiProcessor wmiProcessor)
	{
		List<WMICommand> results = new ArrayList<WMICommand>();
		MultiCommand mc = new MultiCommand(namespace);

		mc.addCommand(new InstancesOf(namespace, "Msvm_ComputerSystem"));
		mc.addCommand(new InstancesOf(namespace, "Msvm_SnapshotOfVirtualSystem"));
		mc.addCommand(new InstancesOf(namespace, "Msvm_VirtualSystemSettingData"));
		mc.addCommand(new InstancesOf(namespace, "Msvm_ResourceAllocationSettingData"));
		mc.addCommand(new InstancesOf(namespace, "Msvm_StorageAllocationSettingData"));
		mc.addCommand(new InstancesOf(namespace, "Msvm_VirtualSystemSettingDataComponent"));
		mc.addCommand(new InstancesOf(namespace, "Msvm_ParentChildSettingData"));
		results.add(mc);

		return results;
	}

	@Override
	public Collection<WMICommand> getCommands(WmiProcessor wmiProcessor)
	{
		// Any version other than VERSION_2 gets the version 1 query set.
		if (hyperVNameSpaceVersion == HyperVNameSpaceVersion.VERSION_2)
		{
			return getCommandsV2(wmiProcessor);
		}
		else
		{
			return getCommandsV1(wmiProcessor);
		}
	}

	@Override
	public void process(CachingModelInstanceImpl instance, WmiCache cache, ProbeLogger logger)
	{
		Collection<WmiObject> vms = cache.getObjectsOfType("Msvm_ComputerSystem");
		for (WmiObject vm : vms)
		{
			// Entries HyperVUtil does not treat as virtual machines, and machines whose model
			// element is not a VirtualComputerSystem, are skipped.
			if (!HyperVUtil.isVirtualMachine(vm, cache))
			{
				continue;
			}
			ManagedElement e = vm.getManagedElement();
			if (!(e instanceof VirtualComputerSystem))
			{
				continue;
			}
			VirtualComputerSystem vcs = (VirtualComputerSystem) e;

			Collection<WmiObject> snapshotSettings;
			// Version 2 follows Msvm_SnapshotOfVirtualSystem from Antecedent to Dependent; version
			// 1 follows Msvm_ElementSettingData, which can return settings that are not snapshots,
			// so the loop below keeps only those whose SettingType is "5".
			if (hyperVNameSpaceVersion == HyperVNameSpaceVersion.VERSION_2)
			{
				snapshotSettings = cache.getAssociatiorsOf("Msvm_SnapshotOfVirtualSystem", "Msvm_VirtualSystemSettingData", vm, "Antecedent", "Dependent");
			}
			else
			{
				snapshotSettings = cache.getAssociatiorsOf("Msvm_ElementSettingData", "Msvm_VirtualSystemSettingData", vm, "ManagedElement", "SettingData");
			}

			for (WmiObject snapshotSetting : snapshotSettings)
			{
				if (hyperVNameSpaceVersion == HyperVNameSpaceVersion.VERSION_1)
				{
					if (!Objects.equals(snapshotSetting.getPropertyValue("SettingType"), "5"))
					{
						continue;
					}
				}
				// The factory builds a snapshot element from the cached setting, which is then
				// tied to its owning machine.
				VirtualSystemSettingData snapshot = HyperVElementFactory.toVirtualSystemSettingDataSnapshot(instance, snapshotSetting);
				snapshot.assocSetSnapshotOfVirtualSystemAntecedent(vcs);

				// Both ids must be non-null for the root-disk link below to be attempted.
				String oldId = snapshot.getConfigurationID();
				String newId = snapshot.getVirtualSystemIdentifier();

				// A null result class takes every part component of the snapshot setting, whatever
				// its class.
				Collection<WmiObject> cpms = cache.getAssociatiorsOf("Msvm_VirtualSystemSettingDataComponent", null, snapshotSetting, "GroupComponent", "PartComponent");
				for (WmiObject cpm : cpms)
				{
					ResourceAllocationSettingData rasd = HyperVElementFactory.toResourceAllocationSettingData(instance, cpm);
					// Entries without an instance id are logged and skipped before any association
					// is made, since the lookup below needs the id.
					if (rasd.getInstanceID() == null)
					{
						Logger.getLogger(getClass()).error(new StringBuilder("ResourceAllocationSettingData is missing instanceID: ").append(rasd).toString());
						continue;
					}

					if (oldId != null && newId != null) //snapshot root disk case
					{
						if (Objects.equals(rasd.getResourceType(), Integer.valueOf(31)))
						{
							String oldInstanceId = rasd.getInstanceID();
							// Example: oldId "abc", newId "xyz" and instance id "abc\disk0" give
							// "xyz\disk0", looked up as the original machine's setting; replace
							// swaps every occurrence, not only the first.
							String newInstanceId = oldInstanceId.replace(oldId, newId); //derive instance id of original machine's associated resource allocation setting data (for root disk)
							ResourceAllocationSettingData original = (ResourceAllocationSettingData) instance.getElement(ResourceAllocationSettingData.class, newInstanceId);
							if (original != null)
							{
								// doesAssocExist is checked first so an already linked pair is not
								// linked again.
								if (!HyperVUtil.doesAssocExist(original, rasd, null))
								{
									rasd.assocSetHostedDependencyAntecedent(original);
								}
							}
						}
					}

					// Every kept resource setting joins the snapshot as a component, whether or
					// not it is a root disk.
					rasd.assocAddVirtualSystemSettingDataComponentGroupComponent(snapshot);

					HyperVUtil.bindStorageAllocationSettingDataToFS(instance, cache, rasd);
				}
			}
		}

		// This second pass covers all cached setting data, not only snapshots; entries whose
		// element is not a VirtualSystemSettingData are skipped.
		Collection<WmiObject> sdps = cache.getObjectsOfType("Msvm_VirtualSystemSettingData");
		for (WmiObject sdp : sdps)
		{
			ManagedElement e = sdp.getManagedElement();
			if (!(e instanceof VirtualSystemSettingData))
			{
				continue;
			}
			// From each setting in the Dependent role, this collects the settings in the
			// Antecedent role. This setting's element then gets each one as its hosted-dependency
			// antecedent.
			Collection<WmiObject> cpms = cache.getAssociatiorsOf("Msvm_ParentChildSettingData", "Msvm_VirtualSystemSettingData", sdp, "Dependent", "Antecedent");
			for (WmiObject cpm : cpms)
			{
				ManagedElement e2 = cpm.getManagedElement();
				if (!(e2 instanceof VirtualSystemSettingData))
				{
					continue;
				}
				VirtualSystemSettingData antecedent = (VirtualSystemSettingData) e2;
				((VirtualSystemSettingData) e).assocSetHostedDependencyAntecedent(antecedent);
			}
		}
	}

	@Override
	public List<CommandSet> getChainedCommandSets(WmiCache cache)
	{
		// Maps each cached setting object to its lower-cased paths; only settings with the
		// matching ResourceType and a non-null path array get an entry.
		Map<WmiObject, List<String>> paths = new HashMap<WmiObject, List<String>>();

		String resourceAllocationSettingDataFileResourceType;
		String propertyName;
		// Version 2 reads HostResource of storage settings with type "31"; other versions read
		// Connection of resource settings with type "21".
		if (hyperVNameSpaceVersion == HyperVNameSpaceVersion.VERSION_2)
		{
			resourceAllocationSettingDataFileResourceType = "31";
			propertyName = "HostResource";
			Collection<WmiObject> rasds = cache.getObjectsOfType("Msvm_StorageAllocationSettingData");
			for (WmiObject rasd : rasds)
			{
				if (Objects.equals(rasd.getPropertyValue("ResourceType"), resourceAllocationSettingDataFileResourceType))
				{
					List<String> allPaths = rasd.getPropertyValueAsArray(propertyName);
					if (allPaths != null)
					{
						List<String> filePaths = new ArrayList<String>();
						for (String path : allPaths)
						{
							// Paths are lower-cased so they line up with the lower-cased name
							// comparison in the inner set's process.
							filePaths.add(path.toLowerCase());
						}
						paths.put(rasd, filePaths);
					}
				}
			}
		}
		else
		{
			resourceAllocationSettingDataFileResourceType = "21";
			propertyName = "Connection";
			Collection<WmiObject> rasds = cache.getObjectsOfType("Msvm_ResourceAllocationSettingData");
			for (WmiObject rasd : rasds)
			{
				if (Objects.equals(rasd.getPropertyValue("ResourceType"), resourceAllocationSettingDataFileResourceType))
				{
					List<String> allPaths = rasd.getPropertyValueAsArray(propertyName);
					if (allPaths != null)
					{
						List<String> filePaths = new ArrayList<String>();
						for (String path : allPaths)
						{
							filePaths.add(path.toLowerCase());
						}
						paths.put(rasd, filePaths);
					}
				}
			}
		}

		// One chained set is returned even when paths is empty; its MultiCommand then holds no
		// queries.
		List<CommandSet> results = new ArrayList<CommandSet>();
		results.add(new CommandSetGetFiles(paths));
		return results;
	}

	private class CommandSetGetFiles extends AbstractCommandSet
	{
		/**
		 * Data files are queried in root\cimv2; this field hides the outer class's namespace
		 * inside the inner class.
		 */
		private String namespace = "root\\cimv2";

		private Map<WmiObject, List<String>> paths;

		public CommandSetGetFiles(Map<WmiObject, List<String>> paths)
		{
			this.paths = paths;
		}

		@Override
		public Collection<WMICommand> getCommands(WmiProcessor wmiProcessor)
		{
			List<WMICommand> results = new ArrayList<WMICommand>();
			MultiCommand mc = new MultiCommand(namespace);

			// The set removes duplicates, so a file named by several settings is queried once.
			Set<String> links = new HashSet<String>();
			for (List<String> linkList : paths.values())
				links.addAll(linkList);

			for (String path : links)
			{
				// Example: c:\vm\a'b.vhd becomes c:\\vm\\a\'b.vhd; backslashes are doubled before
				// quotes are escaped, since the other order would double the backslash added for
				// the quote.
				path = path.replace("\\", "\\\\");
				// escape quotes so the path stays inside the WQL string literal
				path = path.replace("'", "\\'");
				path = path.toLowerCase();
				// Empty paths produce no query.
				if (!path.isEmpty())
				{
					ExecQuery eq = new ExecQuery(namespace, new StringBuilder("Select * from CIM_DataFile where Name = '").append(path).append("'").toString());
					mc.addCommand(eq);
				}
			}

			results.add(mc);
			return results;
		}

		@Override
		public void process(CachingModelInstanceImpl instance, WmiCache cache, ProbeLogger logger)
		{
			// Each returned file is matched case-insensitively against every LogicalFile already
			// in the model; the first match is populated and files with no match are ignored, so
			// each file costs a full scan of those elements.
			Collection<WmiObject> vds = cache.getObjectsOfType("CIM_DataFile");
			for (WmiObject vd : vds)
			{
				String name = vd.getPropertyValue("Name");
				if (name == null || name.trim().isEmpty())
				{
					continue;
				}

				name = name.toLowerCase();
				LogicalFile lf = null;
				// The cast through a raw Set lets the element set be viewed as Set<LogicalFile>
				// without checking its elements.
				Set<LogicalFile> lfs = (Set<LogicalFile>) (Set) instance.getElements(LogicalFile.class);
				for (LogicalFile item : lfs)
				{
					if (item.getName() == null)
					{
						continue;
					}
					if (Objects.equals(item.getName().toLowerCase(), name))
					{
						lf = item;
						break;
					}
				}

				if (lf != null)
				{
					CimUtil.populate(lf, vd, true, true);
				}

			}
		}

	}
}
