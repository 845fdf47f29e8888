/*
 * Turns WMI query results from Hyper-V into CIM model elements that belong to a given model
 * instance. Most converters first call getExistingElement, so converting the same WmiObject again
 * returns the element it already carries rather than a duplicate. Otherwise they create the
 * element, attach it to the WmiObject with setManagedElement, fill it with CimUtil.populate, and
 * then adjust its identifiers or names. toEthernetPort, toMemory, toVirtualComputerSystem and
 * toVirtualSystemManagementService skip that lookup and create a new element on every call. In the
 * converters that do the lookup, asking one WmiObject for a second, different element class
 * throws.
 */
package com.fennerix.discovery.probe.wmi;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.core.resource.ResourceAllocationSettingData;
import com.fennerix.cim.core.resource.ResourcePool;
import com.fennerix.cim.core.resource.StorageAllocationSettingData;
import com.fennerix.cim.core.virtualization.VirtualSystemManagementService;
import com.fennerix.cim.device.controller.IDEController;
import com.fennerix.cim.device.memory.Memory;
import com.fennerix.cim.device.ports.EthernetPort;
import com.fennerix.cim.device.protocolcontroller.SCSIProtocolController;
import com.fennerix.cim.device.storagedevices.DiskDrive;
import com.fennerix.cim.device.storageextents.LogicalDisk;
import com.fennerix.cim.network.protocolendpoints.LANEndpoint;
import com.fennerix.cim.network.protocolendpoints.SwitchPort;
import com.fennerix.cim.network.switchingbridging.DynamicForwardingEntry;
import com.fennerix.cim.network.switchingbridging.SwitchService;
import com.fennerix.cim.network.switchingbridging.TransparentBridgingService;
import com.fennerix.cim.system.fileelements.DataFile;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.cim.system.systemelements.VirtualComputerSystem;
import com.fennerix.cim.system.systemelements.VirtualSystemSettingData;
import com.fennerix.discovery.ProbeUtil;
import com.fennerix.model.CachingModelInstanceImpl;
import com.fennerix.model.ModelInstance;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Needed for the unchecked cast from ManagedElement to T in getExistingElement.
 */
@SuppressWarnings("unchecked")
public class HyperVElementFactory
{
	/**
	 * Returns the element attached to the WmiObject, or null when none is attached yet. The class
	 * test uses exact equality, not instanceof, so a subclass of clazz counts as a different type
	 * and throws. For example, an object already holding a DataFile and then passed to toDiskDrive
	 * fails with a RuntimeException.
	 */
	public static <T extends ManagedElement> T getExistingElement(WmiObject wmiObject, Class<T> clazz)
	{
		if (wmiObject.getManagedElement() != null) {
			if (!Objects.equals(wmiObject.getManagedElement().getClass(), clazz)) {
				throw new RuntimeException("Trying to create elements of different types from same WmiObject: " + wmiObject.getManagedElement().getClass() + " != " + clazz);
			}
			return (T)wmiObject.getManagedElement();
		}
		return null;
	}

	public static DataFile toDataFile(CachingModelInstanceImpl model, WmiCache cache, WmiObject dataFile)
	{
		DataFile result = getExistingElement(dataFile, DataFile.class);
		if (result != null) {
			return result;
		}
		result = new DataFile(model);
		dataFile.setManagedElement(result);
		CimUtil.populate(result, dataFile);
		// The instance ID is copied from Name after populate has run, so it stays null if populate
		// left Name unset.
		result.setInstanceID(result.getName());
		return result;
	}

	public static DiskDrive toDiskDrive(CachingModelInstanceImpl model, WmiObject diskDrive)
	{
		DiskDrive result = getExistingElement(diskDrive, DiskDrive.class);
		if (result != null) {
			return result;
		}
		result = new DiskDrive(model);
		diskDrive.setManagedElement(result);
		CimUtil.populate(result, diskDrive);
		return result;
	}

	public static DynamicForwardingEntry toDynamicForwardingEntry(CachingModelInstanceImpl model, WmiObject dynamicForwardingEntry)
	{
		DynamicForwardingEntry result = getExistingElement(dynamicForwardingEntry, DynamicForwardingEntry.class);
		if (result != null) {
			return result;
		}
		result = new DynamicForwardingEntry(model);
		dynamicForwardingEntry.setManagedElement(result);
		CimUtil.populate(result, dynamicForwardingEntry);
		// Same rule as DataFile: the instance ID mirrors the populated Name.
		result.setInstanceID(result.getName());
		return result;
	}

	public static EthernetPort toEthernetPort(ModelInstance model, WmiObject ethernetPort)
	{
		EthernetPort result = new EthernetPort(model);
		ethernetPort.setManagedElement(result);
		CimUtil.populate(result, ethernetPort);
		return result;
	}

	public static IDEController toIDEController(CachingModelInstanceImpl model, WmiObject ideController)
	{
		IDEController result = getExistingElement(ideController, IDEController.class);
		if (result != null) {
			return result;
		}
		result = new IDEController(model);
		ideController.setManagedElement(result);
		CimUtil.populate(result, ideController, true, false);
		return result;
	}

	public static LANEndpoint toLANEndpoint(CachingModelInstanceImpl model, WmiObject lanEndpoint)
	{
		LANEndpoint result = getExistingElement(lanEndpoint, LANEndpoint.class);
		if (result != null) {
			return result;
		}
		result = new LANEndpoint(model);
		CimUtil.populate(result, lanEndpoint);
		lanEndpoint.setManagedElement(result);
		return result;
	}

	public static ResourceAllocationSettingData toLiveMigrationSettingData(CachingModelInstanceImpl model, WmiObject migrationSettings)
	{
		// Three converters produce ResourceAllocationSettingData: this one, toMemorySettingData
		// and toResourceAllocationSettingData. If another of them already converted this
		// WmiObject, the earlier element is returned as it is, without the LiveMigration names or
		// attributes set below.
		ResourceAllocationSettingData result = getExistingElement(migrationSettings, ResourceAllocationSettingData.class);
		if (result != null) {
			return result;
		}
		result = new ResourceAllocationSettingData(model);
		migrationSettings.setManagedElement(result);
		CimUtil.populate(result, migrationSettings);
		result.setConfigurationName("LiveMigration");
		result.setElementName("LiveMigration");
		// Boolean.parseBoolean gives false for null or any text other than "true" in any case, so
		// a missing property is recorded as enableLiveMigration=false rather than left out.
		ProbeUtil.setCustomAttributeAs(result, "enableLiveMigration", Boolean.parseBoolean(migrationSettings.getPropertyValue("EnableVirtualSystemMigration")), Boolean.class);
		try {
			// Long.parseLong throws NumberFormatException on null or non-numeric text. Only this
			// one attribute is then skipped, and the rest of the method still runs.
			ProbeUtil.setCustomAttributeAs(result, "liveMigrationMaximum", Long.parseLong(migrationSettings.getPropertyValue("MaximumActiveVirtualSystemMigration")), Long.class);
		} catch (NumberFormatException e) {}
		try {
			ProbeUtil.setCustomAttributeAs(result, "liveStorageMigrationMaximum", Long.parseLong(migrationSettings.getPropertyValue("MaximumActiveStorageMigration")), Long.class);
		} catch (NumberFormatException e) {}
		String authenticationType = migrationSettings.getPropertyValue("AuthenticationType");
		if (authenticationType != null) {
			try {
				// Only 0 (CredSSP) and 1 (Kerberos) are mapped. Any other number, or text that
				// doesn't parse, leaves migrationAuthProtocol unset.
				Integer authenticationTypeInt = Integer.parseInt(authenticationType);
				if (authenticationTypeInt == 0) {
					ProbeUtil.setCustomAttribute(result, "migrationAuthProtocol", "CredSSP");
				}
				else if (authenticationTypeInt == 1) {
					ProbeUtil.setCustomAttribute(result, "migrationAuthProtocol", "Kerberos");
				}
			} catch (Exception e) {}
		}
		// Compression and SMB transport both write the same migrationPerformanceOption attribute.
		// When both properties are "true", the SMB value written afterwards is the one that
		// remains.
		String enableCompression = migrationSettings.getPropertyValue("EnableCompression");
		if (enableCompression != null) {
			try {
				if (Boolean.parseBoolean(enableCompression)) {
					ProbeUtil.setCustomAttribute(result, "migrationPerformanceOption", "UseCompression");
				}
			} catch (Exception e) {}
		}
		String enableSmbTransport = migrationSettings.getPropertyValue("EnableSmbTransport");
		if (enableSmbTransport != null) {
			try {
				if (Boolean.parseBoolean(enableSmbTransport)) {
					ProbeUtil.setCustomAttribute(result, "migrationPerformanceOption", "UseSmbTransport");
				}
			} catch (Exception e) {}
		}
		return result;
	}

	public static LogicalDisk toLogicalDisk(CachingModelInstanceImpl model, WmiObject logicalDisk)
	{
		LogicalDisk result = getExistingElement(logicalDisk, LogicalDisk.class);
		if (result != null) {
			return result;
		}
		result = new LogicalDisk(model);
		logicalDisk.setManagedElement(result);
		CimUtil.populate(result, logicalDisk);
		// The element name "Hard Disk Image" is renamed to "VirtualDisk". Every other element name
		// is kept as populated.
		if (Objects.equals(result.getElementName(), "Hard Disk Image")) {
			result.setElementName("VirtualDisk");
		}
		return result;
	}

	public static Memory toMemory(CachingModelInstanceImpl model, WmiObject memory)
	{
		Memory result = new Memory(model);
		memory.setManagedElement(result);
		CimUtil.populate(result, memory, true, false);
		return result;
	}

	public static ResourceAllocationSettingData toMemorySettingData(CachingModelInstanceImpl model, WmiObject memorySettings)
	{
		ResourceAllocationSettingData result = getExistingElement(memorySettings, ResourceAllocationSettingData.class);
		if (result != null) {
			return result;
		}
		result = new ResourceAllocationSettingData(model);
		memorySettings.setManagedElement(result);
		// The two flags passed to populate are the same ones used for the controller, memory,
		// processor, pool and storage conversions.
		CimUtil.populate(result, memorySettings, true, false);
		return result;
	}

	public static com.fennerix.cim.device.processor.Processor toProcessor(CachingModelInstanceImpl model, WmiObject processor)
	{
		com.fennerix.cim.device.processor.Processor result = getExistingElement(processor, com.fennerix.cim.device.processor.Processor.class);
		if (result != null) {
			return result;
		}
		result = new com.fennerix.cim.device.processor.Processor(model);
		processor.setManagedElement(result);
		CimUtil.populate(result, processor, true, false);
		return result;
	}

	public static ResourceAllocationSettingData toResourceAllocationSettingData(CachingModelInstanceImpl model, WmiObject resourceAllocation)
	{
		ResourceAllocationSettingData result = getExistingElement(resourceAllocation, ResourceAllocationSettingData.class);
		if (result != null) {
			return result;
		}
		result = new ResourceAllocationSettingData(model);
		resourceAllocation.setManagedElement(result);
		CimUtil.populate(result, resourceAllocation, true, false);
		return result;
	}

	public static ResourcePool toResourcePool(CachingModelInstanceImpl model, WmiObject resourcePool)
	{
		ResourcePool result = getExistingElement(resourcePool, ResourcePool.class);
		if (result != null) {
			return result;
		}
		result = new ResourcePool(model);
		resourcePool.setManagedElement(result);
		CimUtil.populate(result, resourcePool, true, false);
		return result;
	}

	public static SCSIProtocolController toSCSIProtocolController(CachingModelInstanceImpl model, WmiObject scsiProtocolController)
	{
		SCSIProtocolController result = getExistingElement(scsiProtocolController, SCSIProtocolController.class);
		if (result != null) {
			return result;
		}
		result = new SCSIProtocolController(model);
		scsiProtocolController.setManagedElement(result);
		CimUtil.populate(result, scsiProtocolController, true, false);
		return result;
	}

	public static StorageAllocationSettingData toStorageAllocationSettingData(CachingModelInstanceImpl model, WmiObject storageAllocation)
	{
		StorageAllocationSettingData result = getExistingElement(storageAllocation, StorageAllocationSettingData.class);
		if (result != null) {
			return result;
		}
		result = new StorageAllocationSettingData(model);
		storageAllocation.setManagedElement(result);
		CimUtil.populate(result, storageAllocation, true, false);
		return result;
	}

	public static SwitchPort toSwitchPort(CachingModelInstanceImpl model, WmiObject switchPort)
	{
		SwitchPort result = getExistingElement(switchPort, SwitchPort.class);
		if (result != null) {
			return result;
		}
		result = new SwitchPort(model);
		switchPort.setManagedElement(result);
		CimUtil.populate(result, switchPort);
		// The instance ID is taken from the populated Name, as for DataFile.
		result.setInstanceID(result.getName());
		return result;
	}

	public static TransparentBridgingService toTransparentBridgingService(CachingModelInstanceImpl model, WmiObject transparentBridgingService)
	{
		TransparentBridgingService result = getExistingElement(transparentBridgingService, TransparentBridgingService.class);
		if (result != null) {
			return result;
		}
		result = new TransparentBridgingService(model);
		transparentBridgingService.setManagedElement(result);
		CimUtil.populate(result, transparentBridgingService);
		result.setInstanceID(result.getName());
		return result;
	}

	public static VirtualComputerSystem toVirtualComputerSystem(CachingModelInstanceImpl model, WmiObject computerSystem, ComputerSystem parentComputerSystem)
	{
		VirtualComputerSystem result = new VirtualComputerSystem(model);
		computerSystem.setManagedElement(result);
		CimUtil.populate(result, computerSystem);
		// The pattern matches a hyphenated 8-4-4-4-12 hex string in either letter case.
		Pattern uuidPattern = Pattern.compile("^[0-9A-F]{8}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{12}$", Pattern.CASE_INSENSITIVE);
		// Length is checked on the trimmed name, but the match runs on the untrimmed name. A name
		// that is 36 characters after trimming but fails the match therefore gets no instance ID
		// here, and the parent-based branch is not reached.
		if (result.getName() != null && result.getName().trim().length() == 36) {
			if (uuidPattern.matcher(result.getName()).matches()) {
				result.setInstanceID("HYPERV-" + result.getName());
				result.setIdentifyingDescriptions(Arrays.asList("UUID"));
				result.setOtherIdentifyingInfo(Arrays.asList(result.getName()));
				result.setCustomAttribute("vmIdWmiHv", result.getName());
			}
		} else if (parentComputerSystem != null) {
			result.setInstanceID(parentComputerSystem.getInstanceID() + ".vm." + result.getElementName());
		}
		// Any failure while reading the install date is only logged at debug level and leaves
		// creationDate unset. Conversion then continues.
		try {
			if (result.getInstallDate() != null) {
				// The formatter is picked from this single sample value. When none is returned,
				// the date is skipped.
				DateUtil.DateFormatter dateDateFormatter = DateUtil.getDateDateFormatter(Collections.singletonList(result.getInstallDate()));
				if (dateDateFormatter != null) {
					Date parseString = dateDateFormatter.parseString(result.getInstallDate());
					if (parseString != null) {
						// creationDate is stored as epoch milliseconds from Date.getTime.
						result.setCustomAttribute("creationDate", parseString.getTime());
					}
				}
			}
		} catch (Exception e) {
			Logger.getLogger(HyperVElementFactory.class).debug("Failed to create virtual computer system from wmi object", e);
		}
		// Name takes the display name from ElementName, and ElementName becomes a fixed label. So
		// at this point Name stops holding the UUID that the ID logic above read.
		result.setName(result.getElementName());
		result.setElementName("Hyper-V Virtual Machine");
		result.setProperty("elementLabel", "Hyper-V Virtual Machine");
		{
			String replicationModeSource = computerSystem.getPropertyValue("ReplicationMode");
			if (replicationModeSource != null && !replicationModeSource.isBlank()) {
				try {
					int replicationMode = Integer.parseInt(replicationModeSource);
					// Only modes 1 to 4 are recorded. Any other number, or text that doesn't
					// parse, leaves both replication attributes unset and the instance ID
					// unchanged.
					if (replicationMode >= 1 && replicationMode <= 4) {
						String replicationModeString = null;
						if (replicationMode == 1) {
							replicationModeString = "Primary";
						} else if (replicationMode == 2) {
							replicationModeString = "Replica";
						} else if (replicationMode == 3) {
							replicationModeString = "Test Replica";
						} else if (replicationMode == 4) {
							replicationModeString = "Extended Replica";
						}
						result.setCustomAttribute("replicationMode", replicationMode);
						result.setCustomAttribute("replicationModeString", replicationModeString);
						// Modes 2 to 4 add a suffix to the instance ID. For example, mode 2 on a
						// UUID-named VM gives "HYPERV-<uuid>-REPLICA", while a Primary (mode 1)
						// keeps the plain ID.
						if (replicationMode >= 2 && replicationMode <= 4) {
							result.setInstanceID(result.getInstanceID() + "-REPLICA");
						}
					}
				} catch (Exception e) {}
			}
		}
		return result;
	}

	public static SwitchService toVirtualSwitch(CachingModelInstanceImpl model, WmiObject virtualSwitch)
	{
		SwitchService result = getExistingElement(virtualSwitch, SwitchService.class);
		if (result != null) {
			return result;
		}
		result = new SwitchService(model);
		virtualSwitch.setManagedElement(result);
		CimUtil.populate(result, virtualSwitch);
		// Both values are read before any setter runs, because the setters below overwrite the
		// fields they come from. For example, Name "X" and ElementName "vSwitch1" end up as
		// InstanceID "X", Name "vSwitch1" and ElementName "VirtualSwitch".
		String oldInstanceID = result.getName();
		String oldElementName = result.getElementName();
		result.setElementName("VirtualSwitch");
		result.setInstanceID(oldInstanceID);
		result.setName(oldElementName);
		return result;
	}

	public static VirtualSystemManagementService toVirtualSystemManagementService(ModelInstance model, WmiObject virtualSystemManagementService)
	{
		VirtualSystemManagementService result = new VirtualSystemManagementService(model);
		virtualSystemManagementService.setManagedElement(result);
		CimUtil.populate(result, virtualSystemManagementService);
		return result;
	}

	public static VirtualSystemSettingData toVirtualSystemSettingData(CachingModelInstanceImpl model, WmiObject virtualSystemSettingData)
	{
		// This method and toVirtualSystemSettingDataSnapshot share one element class. A WmiObject
		// first converted by the other method is returned with the other method's label, not
		// relabeled here.
		VirtualSystemSettingData result = getExistingElement(virtualSystemSettingData, VirtualSystemSettingData.class);
		if (result != null) {
			return result;
		}
		result = new VirtualSystemSettingData(model);
		virtualSystemSettingData.setManagedElement(result);
		CimUtil.populate(result, virtualSystemSettingData);
		// Every setting data converted here ends up with the element name "VirtualMachineConfig",
		// whatever name WMI supplied.
		result.setElementName("VirtualMachineConfig");
		return result;
	}

	public static VirtualSystemSettingData toVirtualSystemSettingDataSnapshot(CachingModelInstanceImpl model, WmiObject virtualSystemSettingData)
	{
		VirtualSystemSettingData result = getExistingElement(virtualSystemSettingData, VirtualSystemSettingData.class);
		if (result != null) {
			return result;
		}
		result = new VirtualSystemSettingData(model);
		virtualSystemSettingData.setManagedElement(result);
		CimUtil.populate(result, virtualSystemSettingData);
		// The populated ElementName is copied into Caption before it is replaced with the fixed
		// snapshot label, so the snapshot's own name survives in Caption.
		result.setCaption(result.getElementName());
		result.setElementName("VirtualMachineSnapshot");
		return result;
	}
}
