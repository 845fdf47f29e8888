/*
 * Supplies a fixed list of InstancesOf commands, one per Msvm_ class name, each bound to the same
 * namespace value. getCommands compares the version given to the constructor with VERSION_2. That
 * value yields the 223-entry list from getCommandsV2, and any other value yields the 112-entry
 * list from getCommandsV1. The two lists overlap heavily but differ in naming, above all for
 * virtual switches, switch ports, virtual disks and snapshot settings, so neither can be derived
 * from the other. Each builder allocates a fresh list per call, so calls share nothing beyond the
 * inherited namespace and version.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.HyperVNameSpaceVersion;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.commands.InstancesOf;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Declares no fields of its own. The namespace and hyperVNameSpaceVersion fields read below are
 * not declared here, so they are inherited from AbstractHyperVCommandSet. Their values when
 * getCommands runs decide both which list is built and which namespace every command is created
 * with.
 */
public class VCommandSetHyperVClasses extends AbstractHyperVCommandSet {

	/**
	 * Sets nothing locally and does no checking of its own, so a null version is not rejected
	 * here. The version is only passed to the superclass constructor, and the one branch in this
	 * class is the VERSION_2 comparison in getCommands.
	 */
	public VCommandSetHyperVClasses(HyperVNameSpaceVersion hyperVNameSpaceVersion)  {
		super(hyperVNameSpaceVersion);
	}
	
	/**
	 * Builds the list for the newer namespace: 223 commands in the order they are added. A new
	 * ArrayList is made on each call, so a caller may reorder or trim its copy without affecting
	 * the next call. Because it is public, it can also be called directly on an object built for
	 * another version, and then these names go with whatever namespace that object holds.
	 * getCommands is the method that matches list to version.
	 */
	public Collection<WMICommand> getCommandsV2(WmiProcessor processor)  {
		// ArrayList keeps insertion order, so the result lists the classes exactly as written
		// below. Nothing here sorts or de-duplicates, so adding a name twice would produce two
		// commands for it.
		List<WMICommand> operations = new ArrayList<>();

		// The first five names, BIOS and input devices, are the same and in the same order as at
		// the start of getCommandsV1. The rest of this list is grouped by name area, which only
		// aids reading, since nothing in this class depends on where an entry sits.
		operations.add(new InstancesOf(namespace, "Msvm_BIOSElement"));
		operations.add(new InstancesOf(namespace, "Msvm_SystemBIOS"));
		operations.add(new InstancesOf(namespace, "Msvm_Keyboard"));
		operations.add(new InstancesOf(namespace, "Msvm_Ps2Mouse"));
		operations.add(new InstancesOf(namespace, "Msvm_SyntheticMouse"));
		// Msvm_CompatibilityVector stands alone and has no match in the older list.
		operations.add(new InstancesOf(namespace, "Msvm_CompatibilityVector"));
		// Ten Fibre Channel names follow, the Fc entries from ports through virtual switch
		// settings. None of them appears in getCommandsV1, so getCommands returns them only for
		// VERSION_2.
		operations.add(new InstancesOf(namespace, "Msvm_ExternalFcPort"));
		operations.add(new InstancesOf(namespace, "Msvm_FcActiveConnection"));
		operations.add(new InstancesOf(namespace, "Msvm_FcDeviceSAPImplementation"));
		operations.add(new InstancesOf(namespace, "Msvm_FcEndpoint"));
		operations.add(new InstancesOf(namespace, "Msvm_FcPortAllocationSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_FcSwitchPort"));
		operations.add(new InstancesOf(namespace, "Msvm_SyntheticFcPort"));
		operations.add(new InstancesOf(namespace, "Msvm_SyntheticFcPortSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_VirtualFcSwitch"));
		operations.add(new InstancesOf(namespace, "Msvm_VirtualFcSwitchSettingData"));
		// Seven migration names, none of which the older list has.
		operations.add(new InstancesOf(namespace, "Msvm_MigrationJob"));
		operations.add(new InstancesOf(namespace, "Msvm_VirtualSystemMigrationCapabilities"));
		operations.add(new InstancesOf(namespace, "Msvm_VirtualSystemMigrationNetworkSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_VirtualSystemMigrationService"));
		operations.add(new InstancesOf(namespace, "Msvm_VirtualSystemMigrationServiceSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_VirtualSystemMigrationServiceSettingDataComponent"));
		operations.add(new InstancesOf(namespace, "Msvm_VirtualSystemMigrationSettingData"));
		// Failover adapter settings plus nine replication names, ten entries in all, again present
		// only in this list.
		operations.add(new InstancesOf(namespace, "Msvm_FailoverNetworkAdapterSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_ReplicationProvider"));
		operations.add(new InstancesOf(namespace, "Msvm_ReplicationRelationship"));
		operations.add(new InstancesOf(namespace, "Msvm_ReplicaSystemDependency"));
		operations.add(new InstancesOf(namespace, "Msvm_ReplicationAuthorizationSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_ReplicationService"));
		operations.add(new InstancesOf(namespace, "Msvm_ReplicationServiceSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_ReplicationSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_ReplicationStatistics"));
		operations.add(new InstancesOf(namespace, "Msvm_SystemReplicationRelationship"));
		// Eleven metric names, from aggregation and base metric definitions and values through the
		// metric service with its capabilities and settings. The older list has none of them.
		operations.add(new InstancesOf(namespace, "Msvm_AggregationMetricDefinition"));
		operations.add(new InstancesOf(namespace, "Msvm_AggregationMetricValue"));
		operations.add(new InstancesOf(namespace, "Msvm_BaseMetricDefinition"));
		operations.add(new InstancesOf(namespace, "Msvm_BaseMetricValue"));
		operations.add(new InstancesOf(namespace, "Msvm_MetricCollectionDependency"));
		operations.add(new InstancesOf(namespace, "Msvm_MetricDefForME"));
		operations.add(new InstancesOf(namespace, "Msvm_MetricForME"));
		operations.add(new InstancesOf(namespace, "Msvm_MetricInstance"));
		operations.add(new InstancesOf(namespace, "Msvm_MetricService"));
		operations.add(new InstancesOf(namespace, "Msvm_MetricServiceCapabilities"));
		operations.add(new InstancesOf(namespace, "Msvm_MetricServiceSettingData"));
		// Heartbeat sits here on its own, while the key-value exchange, shutdown, time sync and
		// VSS names come later in the guest-service group. getCommandsV1 keeps all of these
		// integration components together.
		operations.add(new InstancesOf(namespace, "Msvm_HeartbeatComponent"));
		operations.add(new InstancesOf(namespace, "Msvm_HeartbeatComponentSettingData"));
		// Networking is the largest group, 57 entries running down to the WiFi names. It uses
		// Ethernet-switch naming such as Msvm_EthernetSwitchPort, Msvm_LANEndpoint and
		// Msvm_BindsToLANEndpoint. The older list instead has Msvm_SwitchPort,
		// Msvm_SwitchLANEndpoint and Msvm_BindsTo.
		operations.add(new InstancesOf(namespace, "Msvm_ActiveConnection"));
		operations.add(new InstancesOf(namespace, "Msvm_BindsToLANEndpoint"));
		operations.add(new InstancesOf(namespace, "Msvm_ConcreteDependency"));
		operations.add(new InstancesOf(namespace, "Msvm_DeviceSAPImplementation"));
		operations.add(new InstancesOf(namespace, "Msvm_DynamicForwardingEntry"));
		operations.add(new InstancesOf(namespace, "Msvm_EmulatedEthernetPort"));
		operations.add(new InstancesOf(namespace, "Msvm_EmulatedEthernetPortSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_EthernetDeviceSAPImplementation"));
		operations.add(new InstancesOf(namespace, "Msvm_EthernetPortAllocationSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_EthernetPortData"));
		operations.add(new InstancesOf(namespace, "Msvm_EthernetPortFailoverSettingDataComponent"));
		operations.add(new InstancesOf(namespace, "Msvm_EthernetPortInfo"));
		operations.add(new InstancesOf(namespace, "Msvm_EthernetPortSettingDataComponent"));
		operations.add(new InstancesOf(namespace, "Msvm_EthernetSwitchBandwidthData"));
		operations.add(new InstancesOf(namespace, "Msvm_EthernetSwitchData"));
		operations.add(new InstancesOf(namespace, "Msvm_EthernetSwitchExtension"));
		operations.add(new InstancesOf(namespace, "Msvm_EthernetSwitchExtensionCapabilities"));
		operations.add(new InstancesOf(namespace, "Msvm_EthernetSwitchFeatureCapabilities"));
		operations.add(new InstancesOf(namespace, "Msvm_EthernetSwitchFeatureSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_EthernetSwitchHardwareOffloadData"));
		operations.add(new InstancesOf(namespace, "Msvm_EthernetSwitchInfo"));
		operations.add(new InstancesOf(namespace, "Msvm_EthernetSwitchOperationalData"));
		operations.add(new InstancesOf(namespace, "Msvm_EthernetSwitchPort"));
		// The port feature setting names from here on, covering ACL, bandwidth, offload, profile,
		// security and VLAN settings, are not requested by getCommandsV1.
		operations.add(new InstancesOf(namespace, "Msvm_EthernetSwitchPortAclSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_EthernetSwitchPortBandwidthData"));
		operations.add(new InstancesOf(namespace, "Msvm_EthernetSwitchPortBandwidthSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_EthernetSwitchPortFeatureSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_EthernetSwitchPortOffloadData"));
		operations.add(new InstancesOf(namespace, "Msvm_EthernetSwitchPortOffloadSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_EthernetSwitchPortProfileSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_EthernetSwitchPortSecuritySettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_EthernetSwitchPortVlanSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_ExternalEthernetPort"));
		operations.add(new InstancesOf(namespace, "Msvm_ExternalEthernetPortCapabilities"));
		operations.add(new InstancesOf(namespace, "Msvm_GuestNetworkAdapterConfiguration"));
		operations.add(new InstancesOf(namespace, "Msvm_HostedEthernetSwitchExtension"));
		operations.add(new InstancesOf(namespace, "Msvm_HostedSwitchService"));
		operations.add(new InstancesOf(namespace, "Msvm_InstalledEthernetSwitchExtension"));
		operations.add(new InstancesOf(namespace, "Msvm_InternalEthernetPort"));
		operations.add(new InstancesOf(namespace, "Msvm_LANEndpoint"));
		operations.add(new InstancesOf(namespace, "Msvm_ParentEthernetSwitchExtension"));
		operations.add(new InstancesOf(namespace, "Msvm_SettingDataComponent"));
		operations.add(new InstancesOf(namespace, "Msvm_SwitchPortDynamicForwarding"));
		operations.add(new InstancesOf(namespace, "Msvm_SyntheticEthernetPort"));
		operations.add(new InstancesOf(namespace, "Msvm_SyntheticEthernetPortSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_TransparentBridgingDynamicForwarding"));
		operations.add(new InstancesOf(namespace, "Msvm_TransparentBridgingService"));
		// The Msvm_VirtualEthernetSwitch names, with their settings, capabilities and management
		// service, appear only here. The older list requests Msvm_VirtualSwitch and
		// Msvm_VirtualSwitchManagementService, so the two versions share no virtual switch class
		// name.
		operations.add(new InstancesOf(namespace, "Msvm_VirtualEthernetSwitch"));
		operations.add(new InstancesOf(namespace, "Msvm_VirtualEthernetSwitchBandwidthSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_VirtualEthernetSwitchManagementCapabilities"));
		operations.add(new InstancesOf(namespace, "Msvm_VirtualEthernetSwitchManagementService"));
		operations.add(new InstancesOf(namespace, "Msvm_VirtualEthernetSwitchSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_VirtualEthernetSwitchSettingDataComponent"));
		operations.add(new InstancesOf(namespace, "Msvm_VLANEndpoint"));
		// The three WiFi names close the networking group and exist only in this list.
		operations.add(new InstancesOf(namespace, "Msvm_WiFiDeviceSAPImplementation"));
		operations.add(new InstancesOf(namespace, "Msvm_WiFiEndpoint"));
		operations.add(new InstancesOf(namespace, "Msvm_WiFiPort"));
		// Sixteen guest-service entries: file copy to guest, the guest service interface,
		// registered guest services, and the key-value exchange, shutdown, time sync and VSS
		// components. The last four component sets also appear in getCommandsV1, but the file copy
		// and guest service names do not.
		operations.add(new InstancesOf(namespace, "Msvm_CopyFileToGuestJob"));
		operations.add(new InstancesOf(namespace, "Msvm_CopyFileToGuestSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_GuestFileService"));
		operations.add(new InstancesOf(namespace, "Msvm_GuestService"));
		operations.add(new InstancesOf(namespace, "Msvm_GuestServiceInterfaceComponent"));
		operations.add(new InstancesOf(namespace, "Msvm_GuestServiceInterfaceComponentSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_KvpExchangeComponent"));
		operations.add(new InstancesOf(namespace, "Msvm_KvpExchangeComponentSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_KvpExchangeDataItem"));
		operations.add(new InstancesOf(namespace, "Msvm_RegisteredGuestService"));
		operations.add(new InstancesOf(namespace, "Msvm_ShutdownComponent"));
		operations.add(new InstancesOf(namespace, "Msvm_ShutdownComponentSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_TimeSyncComponent"));
		operations.add(new InstancesOf(namespace, "Msvm_TimeSyncComponentSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_VssComponent"));
		operations.add(new InstancesOf(namespace, "Msvm_VssComponentSettingData"));
		// Memory, NUMA and processor names, seven in all. The two NUMA entries are additions over
		// getCommandsV1, which lists memory and processor in separate places.
		operations.add(new InstancesOf(namespace, "Msvm_ElementAllocatedFromNumaNode"));
		operations.add(new InstancesOf(namespace, "Msvm_Memory"));
		operations.add(new InstancesOf(namespace, "Msvm_MemorySettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_NumaNode"));
		operations.add(new InstancesOf(namespace, "Msvm_Processor"));
		operations.add(new InstancesOf(namespace, "Msvm_ProcessorPool"));
		operations.add(new InstancesOf(namespace, "Msvm_ProcessorSettingData"));
		// Profile and registration names. The last seven, from Msvm_ResourcePoolComponent on, are
		// the same seven the older list has. The four names before them appear only here.
		operations.add(new InstancesOf(namespace, "Msvm_ElementConformsToProfile"));
		operations.add(new InstancesOf(namespace, "Msvm_HostedResourcePool"));
		operations.add(new InstancesOf(namespace, "Msvm_ReferencedProfile"));
		operations.add(new InstancesOf(namespace, "Msvm_RegisteredProfile"));
		operations.add(new InstancesOf(namespace, "Msvm_ResourcePoolComponent"));
		operations.add(new InstancesOf(namespace, "Msvm_ResourcePoolRegistration"));
		operations.add(new InstancesOf(namespace, "Msvm_ResourceTypeDefinition"));
		operations.add(new InstancesOf(namespace, "Msvm_VirtualizationComponent"));
		operations.add(new InstancesOf(namespace, "Msvm_VirtualizationComponentRegistration"));
		operations.add(new InstancesOf(namespace, "Msvm_VirtualSystemResourceComponent"));
		operations.add(new InstancesOf(namespace, "Msvm_VirtualSystemResourceRegistration"));
		// Remote desktop, 3D graphics and terminal service names, twelve in all.
		// Msvm_TerminalService is kept here with its setting data, whereas getCommandsV1 lists it
		// among the display classes.
		operations.add(new InstancesOf(namespace, "Msvm_InteractiveSessionACE"));
		operations.add(new InstancesOf(namespace, "Msvm_Physical3dGraphicsProcessor"));
		operations.add(new InstancesOf(namespace, "Msvm_PhysicalGPUInfo"));
		operations.add(new InstancesOf(namespace, "Msvm_RdvComponent"));
		operations.add(new InstancesOf(namespace, "Msvm_RdvComponentSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_Synth3dVideoPool"));
		operations.add(new InstancesOf(namespace, "Msvm_Synthetic3DDisplayController"));
		operations.add(new InstancesOf(namespace, "Msvm_Synthetic3DDisplayControllerSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_Synthetic3DService"));
		operations.add(new InstancesOf(namespace, "Msvm_Synthetic3DServiceSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_TerminalService"));
		operations.add(new InstancesOf(namespace, "Msvm_TerminalServiceSettingData"));
		// Thirteen resource pool and allocation names. All seven from the older list's allocation
		// group reappear here, together with feature settings, pool settings and pool
		// configuration entries.
		operations.add(new InstancesOf(namespace, "Msvm_AbstractResourcePoolSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_AllocationCapabilities"));
		operations.add(new InstancesOf(namespace, "Msvm_ElementAllocatedFromPool"));
		operations.add(new InstancesOf(namespace, "Msvm_ElementCapabilities"));
		operations.add(new InstancesOf(namespace, "Msvm_FeatureSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_FeatureSettingsDefineCapabilities"));
		operations.add(new InstancesOf(namespace, "Msvm_ResourceAllocationFromPool"));
		operations.add(new InstancesOf(namespace, "Msvm_ResourceAllocationSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_ResourcePool"));
		operations.add(new InstancesOf(namespace, "Msvm_ResourcePoolConfigurationCapabilities"));
		operations.add(new InstancesOf(namespace, "Msvm_ResourcePoolConfigurationService"));
		operations.add(new InstancesOf(namespace, "Msvm_ResourcePoolSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_SettingsDefineCapabilities"));
		// The serial controller trio is identical in both lists.
		operations.add(new InstancesOf(namespace, "Msvm_SerialController"));
		operations.add(new InstancesOf(namespace, "Msvm_SerialPort"));
		operations.add(new InstancesOf(namespace, "Msvm_SerialPortOnSerialController"));
		// Storage, nineteen names. Compared with getCommandsV1, this group adds Msvm_BasedOn,
		// Msvm_StorageAlert, Msvm_StorageAllocationSettingData, Msvm_VirtualHardDiskSettingData
		// and Msvm_VirtualHardDiskState, and drops Msvm_VirtualHardDiskInfo.
		operations.add(new InstancesOf(namespace, "Msvm_AffectedStorageJobElement"));
		operations.add(new InstancesOf(namespace, "Msvm_BasedOn"));
		operations.add(new InstancesOf(namespace, "Msvm_ControlledBy"));
		operations.add(new InstancesOf(namespace, "Msvm_DiskDrive"));
		operations.add(new InstancesOf(namespace, "Msvm_DisketteController"));
		operations.add(new InstancesOf(namespace, "Msvm_DisketteDrive"));
		operations.add(new InstancesOf(namespace, "Msvm_DVDDrive"));
		operations.add(new InstancesOf(namespace, "Msvm_IDEController"));
		operations.add(new InstancesOf(namespace, "Msvm_ImageManagementService"));
		operations.add(new InstancesOf(namespace, "Msvm_LogicalDisk"));
		operations.add(new InstancesOf(namespace, "Msvm_MediaPresent"));
		operations.add(new InstancesOf(namespace, "Msvm_MountedStorageImage"));
		operations.add(new InstancesOf(namespace, "Msvm_ProtocolControllerForUnit"));
		operations.add(new InstancesOf(namespace, "Msvm_SCSIProtocolController"));
		operations.add(new InstancesOf(namespace, "Msvm_StorageAlert"));
		operations.add(new InstancesOf(namespace, "Msvm_StorageAllocationSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_StorageJob"));
		operations.add(new InstancesOf(namespace, "Msvm_VirtualHardDiskSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_VirtualHardDiskState"));
		// These six display and video names match the older list's display group, except that the
		// older group also holds Msvm_TerminalService.
		operations.add(new InstancesOf(namespace, "Msvm_S3DisplayController"));
		operations.add(new InstancesOf(namespace, "Msvm_SyntheticDisplayController"));
		operations.add(new InstancesOf(namespace, "Msvm_SystemTerminalConnection"));
		operations.add(new InstancesOf(namespace, "Msvm_TerminalConnection"));
		operations.add(new InstancesOf(namespace, "Msvm_VideoHead"));
		operations.add(new InstancesOf(namespace, "Msvm_VideoHeadOnController"));
		// Boot source, computer system, snapshot and virtual system setting names. The snapshot
		// names here, and Msvm_LastAppliedSnapshot further down, have no match in getCommandsV1.
		// That list instead requests Msvm_LastAppliedSettingData and Msvm_PreviousSettingData.
		operations.add(new InstancesOf(namespace, "Msvm_BootSourceComponent"));
		operations.add(new InstancesOf(namespace, "Msvm_BootSourceSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_ComputerSystem"));
		operations.add(new InstancesOf(namespace, "Msvm_ConcreteComponent"));
		operations.add(new InstancesOf(namespace, "Msvm_LogicalIdentity"));
		operations.add(new InstancesOf(namespace, "Msvm_MostCurrentSnapshotInBranch"));
		operations.add(new InstancesOf(namespace, "Msvm_ParentChildSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_PlannedComputerSystem"));
		operations.add(new InstancesOf(namespace, "Msvm_SnapshotOfVirtualSystem"));
		operations.add(new InstancesOf(namespace, "Msvm_SummaryInformation"));
		operations.add(new InstancesOf(namespace, "Msvm_SystemComponent"));
		operations.add(new InstancesOf(namespace, "Msvm_SystemDevice"));
		operations.add(new InstancesOf(namespace, "Msvm_VirtualSystemCapabilities"));
		operations.add(new InstancesOf(namespace, "Msvm_VirtualSystemSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_VirtualSystemSettingDataComponent"));
		// Job, dependency, export and management names close the list. Unlike getCommandsV1, there
		// is no import settings entry here. This group adds the snapshot service, servicing
		// settings, disk merge settings and management capabilities.
		operations.add(new InstancesOf(namespace, "Msvm_AffectedJobElement"));
		operations.add(new InstancesOf(namespace, "Msvm_ConcreteJob"));
		operations.add(new InstancesOf(namespace, "Msvm_DiskMergeSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_ElementSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_Error"));
		operations.add(new InstancesOf(namespace, "Msvm_HostedDependency"));
		operations.add(new InstancesOf(namespace, "Msvm_HostedService"));
		operations.add(new InstancesOf(namespace, "Msvm_LastAppliedSnapshot"));
		operations.add(new InstancesOf(namespace, "Msvm_OwningJobElement"));
		operations.add(new InstancesOf(namespace, "Msvm_ServiceAffectsElement"));
		operations.add(new InstancesOf(namespace, "Msvm_ServicingSettings"));
		operations.add(new InstancesOf(namespace, "Msvm_SettingsDefineState"));
		operations.add(new InstancesOf(namespace, "Msvm_SystemExportSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_VirtualSystemExportSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_VirtualSystemManagementCapabilities"));
		operations.add(new InstancesOf(namespace, "Msvm_VirtualSystemManagementService"));
		operations.add(new InstancesOf(namespace, "Msvm_VirtualSystemManagementServiceSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_VirtualSystemSnapshotService"));
		
		// The list is returned as a plain mutable ArrayList with no wrapper, so the caller owns it
		// and any changes stay with that caller.
		return operations;
	}

	/**
	 * Chooses the list by reference comparison with VERSION_2 alone. That value gets
	 * getCommandsV2. Every other value gets getCommandsV1, including null, because == never
	 * dereferences. For example, an object built with VERSION_2 returns 223 commands, and one
	 * built with any other version returns 112. Any further version value would also get the older
	 * list until a branch for it is added.
	 */
	@Override
	public Collection<WMICommand> getCommands(WmiProcessor processor) {
		if (hyperVNameSpaceVersion == HyperVNameSpaceVersion.VERSION_2) {
			return getCommandsV2(processor)	;
		} else {
			return getCommandsV1(processor);	
		}
	}
	
	/**
	 * Builds the list for the older namespace: 112 commands, again in a new ArrayList each call
	 * and in the written order. It shares no code with getCommandsV2, so a class needed under both
	 * versions must be added to each method.
	 */
	public Collection<WMICommand> getCommandsV1(WmiProcessor processor) {
		List<WMICommand> operations = new ArrayList<>();

		// The same opening five names as getCommandsV2.
		operations.add(new InstancesOf(namespace, "Msvm_BIOSElement"));
		operations.add(new InstancesOf(namespace, "Msvm_SystemBIOS"));
		operations.add(new InstancesOf(namespace, "Msvm_Keyboard"));
		operations.add(new InstancesOf(namespace, "Msvm_Ps2Mouse"));
		operations.add(new InstancesOf(namespace, "Msvm_SyntheticMouse"));
		// The integration component names are kept together here: eleven entries for heartbeat,
		// key-value exchange, shutdown, time sync and VSS. getCommandsV2 also requests all of them
		// under the same names.
		operations.add(new InstancesOf(namespace, "Msvm_HeartbeatComponent"));
		operations.add(new InstancesOf(namespace, "Msvm_HeartbeatComponentSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_KvpExchangeComponent"));
		operations.add(new InstancesOf(namespace, "Msvm_KvpExchangeComponentSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_KvpExchangeDataItem"));
		operations.add(new InstancesOf(namespace, "Msvm_ShutdownComponent"));
		operations.add(new InstancesOf(namespace, "Msvm_ShutdownComponentSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_TimeSyncComponent"));
		operations.add(new InstancesOf(namespace, "Msvm_TimeSyncComponentSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_VssComponent"));
		operations.add(new InstancesOf(namespace, "Msvm_VssComponentSettingData"));
		// Memory sits ahead of networking here, while the newer list places it with NUMA and
		// processor. Position has no effect within this class.
		operations.add(new InstancesOf(namespace, "Msvm_Memory"));
		operations.add(new InstancesOf(namespace, "Msvm_MemorySettingData"));
		// Twenty-five networking entries. Besides the switch names noted in getCommandsV2, this
		// group has Msvm_GlobalEthernetPortSAPImplementation, Msvm_HostedAccessPoint,
		// Msvm_NetworkElementSettingData, Msvm_NetworkJob, Msvm_VLANEndpointSettingData and
		// Msvm_VmLANEndpoint, which occur only here.
		operations.add(new InstancesOf(namespace, "Msvm_ActiveConnection"));
		operations.add(new InstancesOf(namespace, "Msvm_BindsTo"));
		operations.add(new InstancesOf(namespace, "Msvm_DeviceSAPImplementation"));
		operations.add(new InstancesOf(namespace, "Msvm_DynamicForwardingEntry"));
		operations.add(new InstancesOf(namespace, "Msvm_EmulatedEthernetPort"));
		operations.add(new InstancesOf(namespace, "Msvm_EmulatedEthernetPortSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_ExternalEthernetPort"));
		operations.add(new InstancesOf(namespace, "Msvm_GlobalEthernetPortSAPImplementation"));
		operations.add(new InstancesOf(namespace, "Msvm_HostedAccessPoint"));
		operations.add(new InstancesOf(namespace, "Msvm_HostedSwitchService"));
		operations.add(new InstancesOf(namespace, "Msvm_InternalEthernetPort"));
		operations.add(new InstancesOf(namespace, "Msvm_NetworkElementSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_NetworkJob"));
		operations.add(new InstancesOf(namespace, "Msvm_SwitchLANEndpoint"));
		operations.add(new InstancesOf(namespace, "Msvm_SwitchPort"));
		operations.add(new InstancesOf(namespace, "Msvm_SwitchPortDynamicForwarding"));
		operations.add(new InstancesOf(namespace, "Msvm_SyntheticEthernetPort"));
		operations.add(new InstancesOf(namespace, "Msvm_SyntheticEthernetPortSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_TransparentBridgingDynamicForwarding"));
		operations.add(new InstancesOf(namespace, "Msvm_TransparentBridgingService"));
		operations.add(new InstancesOf(namespace, "Msvm_VirtualSwitch"));
		operations.add(new InstancesOf(namespace, "Msvm_VirtualSwitchManagementService"));
		operations.add(new InstancesOf(namespace, "Msvm_VLANEndpoint"));
		operations.add(new InstancesOf(namespace, "Msvm_VLANEndpointSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_VmLANEndpoint"));
		// The same three processor names as in getCommandsV2, without the NUMA entries that list
		// adds.
		operations.add(new InstancesOf(namespace, "Msvm_Processor"));
		operations.add(new InstancesOf(namespace, "Msvm_ProcessorPool"));
		operations.add(new InstancesOf(namespace, "Msvm_ProcessorSettingData"));
		// Seven registration names, each also present in getCommandsV2.
		operations.add(new InstancesOf(namespace, "Msvm_ResourcePoolComponent"));
		operations.add(new InstancesOf(namespace, "Msvm_ResourcePoolRegistration"));
		operations.add(new InstancesOf(namespace, "Msvm_ResourceTypeDefinition"));
		operations.add(new InstancesOf(namespace, "Msvm_VirtualizationComponent"));
		operations.add(new InstancesOf(namespace, "Msvm_VirtualizationComponentRegistration"));
		operations.add(new InstancesOf(namespace, "Msvm_VirtualSystemResourceComponent"));
		operations.add(new InstancesOf(namespace, "Msvm_VirtualSystemResourceRegistration"));
		// Four graphics names. The remote desktop and 3D service entries of the newer list are not
		// requested here.
		operations.add(new InstancesOf(namespace, "Msvm_PhysicalGPUInfo"));
		operations.add(new InstancesOf(namespace, "Msvm_Synth3dVideoPool"));
		operations.add(new InstancesOf(namespace, "Msvm_Synthetic3DDisplayController"));
		operations.add(new InstancesOf(namespace, "Msvm_Synthetic3DDisplayControllerSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_AllocationCapabilities"));
		operations.add(new InstancesOf(namespace, "Msvm_ElementAllocatedFromPool"));
		operations.add(new InstancesOf(namespace, "Msvm_ElementCapabilities"));
		operations.add(new InstancesOf(namespace, "Msvm_ResourceAllocationFromPool"));
		operations.add(new InstancesOf(namespace, "Msvm_ResourceAllocationSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_ResourcePool"));
		operations.add(new InstancesOf(namespace, "Msvm_SettingsDefineCapabilities"));
		operations.add(new InstancesOf(namespace, "Msvm_SerialController"));
		operations.add(new InstancesOf(namespace, "Msvm_SerialPort"));
		operations.add(new InstancesOf(namespace, "Msvm_SerialPortOnSerialController"));
		// Fifteen storage names ending with Msvm_VirtualHardDiskInfo, the only VirtualHardDisk
		// name in this list.
		operations.add(new InstancesOf(namespace, "Msvm_AffectedStorageJobElement"));
		operations.add(new InstancesOf(namespace, "Msvm_ControlledBy"));
		operations.add(new InstancesOf(namespace, "Msvm_DiskDrive"));
		operations.add(new InstancesOf(namespace, "Msvm_DisketteController"));
		operations.add(new InstancesOf(namespace, "Msvm_DisketteDrive"));
		operations.add(new InstancesOf(namespace, "Msvm_DVDDrive"));
		operations.add(new InstancesOf(namespace, "Msvm_IDEController"));
		operations.add(new InstancesOf(namespace, "Msvm_ImageManagementService"));
		operations.add(new InstancesOf(namespace, "Msvm_LogicalDisk"));
		operations.add(new InstancesOf(namespace, "Msvm_MediaPresent"));
		operations.add(new InstancesOf(namespace, "Msvm_MountedStorageImage"));
		operations.add(new InstancesOf(namespace, "Msvm_ProtocolControllerForUnit"));
		operations.add(new InstancesOf(namespace, "Msvm_SCSIProtocolController"));
		operations.add(new InstancesOf(namespace, "Msvm_StorageJob"));
		operations.add(new InstancesOf(namespace, "Msvm_VirtualHardDiskInfo"));
		// Msvm_TerminalService sits in this display group between the connection and video head
		// names. Msvm_TerminalServiceSettingData, which getCommandsV2 requests, is not listed
		// anywhere in this method.
		operations.add(new InstancesOf(namespace, "Msvm_S3DisplayController"));
		operations.add(new InstancesOf(namespace, "Msvm_SyntheticDisplayController"));
		operations.add(new InstancesOf(namespace, "Msvm_SystemTerminalConnection"));
		operations.add(new InstancesOf(namespace, "Msvm_TerminalConnection"));
		operations.add(new InstancesOf(namespace, "Msvm_TerminalService"));
		operations.add(new InstancesOf(namespace, "Msvm_VideoHead"));
		operations.add(new InstancesOf(namespace, "Msvm_VideoHeadOnController"));
		// System and settings names. Msvm_VirtualSystemGlobalSettingData occurs only here, and the
		// boot source and snapshot names of getCommandsV2 are absent.
		operations.add(new InstancesOf(namespace, "Msvm_ComputerSystem"));
		operations.add(new InstancesOf(namespace, "Msvm_ConcreteComponent"));
		operations.add(new InstancesOf(namespace, "Msvm_LastAppliedSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_ParentChildSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_PreviousSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_SummaryInformation"));
		operations.add(new InstancesOf(namespace, "Msvm_SystemDevice"));
		operations.add(new InstancesOf(namespace, "Msvm_VirtualSystemGlobalSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_VirtualSystemSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_VirtualSystemSettingDataComponent"));
		// Jobs, dependencies, export and management close this list.
		// Msvm_VirtualSystemImportSettingData is requested only under this version.
		operations.add(new InstancesOf(namespace, "Msvm_AffectedJobElement"));
		operations.add(new InstancesOf(namespace, "Msvm_ConcreteJob"));
		operations.add(new InstancesOf(namespace, "Msvm_ElementSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_Error"));
		operations.add(new InstancesOf(namespace, "Msvm_HostedDependency"));
		operations.add(new InstancesOf(namespace, "Msvm_HostedService"));
		operations.add(new InstancesOf(namespace, "Msvm_ServiceAffectsElement"));
		operations.add(new InstancesOf(namespace, "Msvm_SettingsDefineState"));
		operations.add(new InstancesOf(namespace, "Msvm_SystemExportSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_VirtualSystemExportSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_VirtualSystemImportSettingData"));
		operations.add(new InstancesOf(namespace, "Msvm_VirtualSystemManagementService"));
		operations.add(new InstancesOf(namespace, "Msvm_VirtualSystemManagementServiceSettingData"));

		// Returned unwrapped, like the newer list, so the caller owns it.
		return operations;
	}
	@Override
	public void process(CachingModelInstanceImpl model, WmiCache cache, ProbeLogger logger) {
	}
}
