/*
 * Turns iSCSI session data from root\wmi into storage volumes and initiator endpoints, and queries
 * only when the iSCSI setting is on. For each device of each session, process finds the SCSI
 * DiskDrive in the model with a matching address and name, then takes its driveInfo StorageExtent.
 * A new StorageVolume replaces that extent, carrying its size data, the LUN and the target name.
 * An initiator endpoint, reused by name or newly created, is then linked to the volume.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.core.storageextent.StorageExtent;
import com.fennerix.cim.device.storagedevices.DiskDrive;
import com.fennerix.cim.device.storageextents.StorageVolume;
import com.fennerix.cim.network.protocolendpoints.iSCSIProtocolEndpoint;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiObject;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.commands.InstancesOf;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.AssociationClass;
import com.fennerix.model.CachingModelInstanceImpl;
import com.fennerix.setting.ProgramSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class CommandSetISCSI extends AbstractCommandSet {
	private String namespace = "root\\wmi";

	@Override
	public boolean canOptimize() {
		return false;
	}

	@Override
	public Collection<WMICommand> getCommands(WmiProcessor wmiProcessor) {
		Collection<WMICommand> list = new ArrayList<WMICommand>();
		ProgramSettings settings = ProgramSettings.instance();
		// The setting is unboxed; when it is false, the returned list is empty and no session
		// query is built.
		if ((Boolean) settings.get(ProgramSettings.DISCOVERY_PROBE_WMI_QUERY_ISCSI)) {
			list.add(new InstancesOf(namespace,
					"MSiSCSIInitiator_SessionClass", Long.valueOf(120)));
		}
		return list;
	}

	@Override
	public void process(CachingModelInstanceImpl modelInstance,
			WmiCache wmiCache, ProbeLogger probeLogger) {
		for (WmiObject wmiObject : wmiCache
				.getObjectsOfType("MSiSCSIInitiator_SessionClass")) {
			String initiatorName = wmiObject.getPropertyValue("InitiatorName");
			String targetName = wmiObject.getPropertyValue("TargetName");

			// Each session lists its devices as nested WMI objects. A device without a LegacyName
			// cannot be matched to a drive and is skipped.
			for (WmiObject device : wmiObject.getPropertyValueAsObjects("Devices")) {
				String legacyName = device.getPropertyValue("LegacyName");
				if (legacyName == null) {
					continue;
				}
				String lun = device.getPropertyValue("ScsiLun");
				String bus = device.getPropertyValue("ScsiPathId");
				String port = device.getPropertyValue("ScsiPortNumber");
				String targetId = device.getPropertyValue("ScsiTargetId");
				// Both names are lowercased, so the name match ignores case. The bus, LUN, port
				// and target id strings must match exactly, and two nulls count as equal.
				legacyName = legacyName.toLowerCase();
				DiskDrive diskDrive = null;
				// Scans all drives in the model and takes the first named SCSI drive that matches
				// on all five values. The device is skipped when no drive matches.
				for (DiskDrive dd : (Set<DiskDrive>) (Set) modelInstance
						.getElements(DiskDrive.class)) {
					String name = dd.getName();
					if (name == null) {
						continue;
					}
					if (!Objects
							.equals(dd.getCustomAttribute("interfaceType"),
									"SCSI")) {
						continue;
					}
					name = name.toLowerCase();
					String sCSILogicalUnit = (String) dd
							.getCustomAttribute("sCSILogicalUnit");
					String sCSIBus = (String) dd.getCustomAttribute("sCSIBus");
					String sCSIPort = (String) dd
							.getCustomAttribute("sCSIPort");
					String sCSITargetId = (String) dd
							.getCustomAttribute("sCSITargetId");
					if (Objects.equals(bus, sCSIBus)
							&& Objects.equals(lun, sCSILogicalUnit)
							&& Objects.equals(port, sCSIPort)
							&& Objects.equals(sCSITargetId, targetId)
							&& Objects.equals(name, legacyName)) {
						diskDrive = dd;
						break;
					}
				}
				if (diskDrive == null) {
					continue;
				}
				StorageExtent storageExtent = getStorageExtent(diskDrive);
				if (storageExtent == null) {
					continue;
				}
				// The lookup uses the extent's own instance id, while a volume built below gets
				// that id plus .lun.
				StorageVolume storageVolume = (StorageVolume) modelInstance
						.getElement(StorageVolume.class,
								storageExtent.getInstanceID());
				if (storageVolume == null) {
					storageVolume = new StorageVolume(modelInstance);
					storageVolume.setElementName("LUN");
					storageVolume.setDescription(storageExtent.getDescription());
					// Falls back to the extent name when the description is null or empty and the
					// name is not blank. For example, an empty description and a name of Disk 1
					// give Disk 1, while a name of only spaces leaves the description empty.
					if (storageVolume.getDescription() == null
							|| storageVolume.getDescription().isEmpty()) {
						if (storageExtent.getName() != null
								&& !storageExtent.getName().trim().isEmpty()) {
							storageVolume.setDescription(storageExtent
									.getName());
						}
					}
					storageVolume.setInstanceID(storageExtent.getInstanceID()
							+ ".lun");
					storageVolume.setBlockSize(storageExtent.getBlockSize());

					storageVolume.setNumberOfBlocks(storageExtent
							.getNumberOfBlocks());

					// Size fields are copied and the drive is linked before the extent is removed,
					// because the volume takes the extent's place in the model.
					storageVolume.assocAddMediaPresentAntecedent(diskDrive);

					modelInstance.removeElement(storageExtent);
					// The device's ScsiLun becomes the volume's device id. A present target name
					// is stored as one-element identifying info lists, with TargetName as its
					// description.
					storageVolume.setDeviceID(lun);
					if (targetName != null) {
						List<String> otherIdentifyingDescriptions = Arrays
								.asList(new String[] { "TargetName" });
						storageVolume
								.setOtherIdentifyingInfo(Arrays
										.asList(new String[] { targetName }));
						storageVolume
								.setIdentifyingDescriptions(otherIdentifyingDescriptions);
					}
				}
				if (initiatorName != null && !initiatorName.isEmpty()) {
					iSCSIProtocolEndpoint endPoint = getInitiator(modelInstance,
							initiatorName,
							iSCSIProtocolEndpoint.Role_Enum.INITIATOR);
					if (endPoint == null) {
						endPoint = new iSCSIProtocolEndpoint(modelInstance);
						// Example: extent id E gives volume id E.lun and endpoint id
						// E.lun.Initiator.<initiator name>. Later volumes reuse the endpoint by
						// name, and each pass adds a ResidesOnExtent link to the current volume.
						endPoint.setInstanceID(storageVolume.getInstanceID()
								+ ".Initiator." + initiatorName);
						endPoint.setRole(iSCSIProtocolEndpoint.Role_Enum.INITIATOR
								.getValue());
						endPoint.setIdentifier(initiatorName);
						endPoint.setElementName("Initiator");
						endPoint.setName(initiatorName);
					}
					endPoint.assocAddResidesOnExtentAntecedent(storageVolume);
				}
			}
		}
	}

	private iSCSIProtocolEndpoint getInitiator(
			CachingModelInstanceImpl modelInstance, String name,
			iSCSIProtocolEndpoint.Role_Enum target) {
		// Returns the first endpoint matching both name and role value, or null. Objects.equals
		// treats two nulls as equal.
		Set<iSCSIProtocolEndpoint> list = (Set<iSCSIProtocolEndpoint>) (Set) modelInstance
				.getElements(iSCSIProtocolEndpoint.class);
		for (iSCSIProtocolEndpoint iSCSIProtocolEndpoint : list) {
			if (Objects.equals(iSCSIProtocolEndpoint.getName(), name)
					&& Objects.equals(iSCSIProtocolEndpoint.getRole(),
							target.getValue())) {
				return iSCSIProtocolEndpoint;
			}
		}
		return null;
	}

	private StorageExtent getStorageExtent(DiskDrive diskDrive) {
		// Only an association end of exactly class StorageExtent named driveInfo qualifies, so
		// subclasses such as StorageVolume are never returned.
		for (AssociationClass c : diskDrive.getAssociations()) {
			ManagedElement me = (ManagedElement) c.getOtherEnd(diskDrive);
			if (Objects.equals(me.getClass(), StorageExtent.class)
					&& Objects.equals(me.getElementName(), "driveInfo")) {
				return (StorageExtent) me;
			}
		}
		return null;
	}
}
