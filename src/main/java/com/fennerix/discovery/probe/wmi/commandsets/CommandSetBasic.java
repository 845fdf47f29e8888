/*
 * Builds a model of one Windows host from WMI query results: its computer system, hardware,
 * storage, file systems and network interfaces. getCommands builds three batched query groups
 * against the root\cimv2 namespace. process reads the results back from a WmiCache by class name,
 * so it must run after the cache holds them. process first creates the ComputerSystem and returns
 * early if there is none; it then attaches the chassis, boards, BIOS, processors, operating
 * system, disks and controllers, partitions and logical disks, file systems with their mount
 * points, and LAN and IP endpoints to it. Maps keyed by WMI object path and by mount root carry
 * objects built in earlier steps to later ones, and the fileSystems and mountedDirectories fields
 * carry mount data from the file system pass to the parent-child pass.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.application.bios.BIOSElement;
import com.fennerix.cim.core.software.SoftwareIdentity;
import com.fennerix.cim.core.storageextent.StorageExtent;
import com.fennerix.cim.device.controller.IDEController;
import com.fennerix.cim.device.memory.Memory;
import com.fennerix.cim.device.processor.Processor;
import com.fennerix.cim.device.processor.ProcessorCore;
import com.fennerix.cim.device.protocolcontroller.SCSIProtocolController;
import com.fennerix.cim.device.storagedevices.DiskDrive;
import com.fennerix.cim.device.storageextents.DiskPartition;
import com.fennerix.cim.device.storageextents.LogicalDisk;
import com.fennerix.cim.interop.CIMOMStatisticalData;
import com.fennerix.cim.network.protocolendpoints.IPProtocolEndpoint;
import com.fennerix.cim.network.protocolendpoints.LANEndpoint;
import com.fennerix.cim.physical.package_.Card;
import com.fennerix.cim.physical.package_.Chassis;
import com.fennerix.cim.system.fileelements.Directory;
import com.fennerix.cim.system.fileelements.FileSystem;
import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.ProbeUtil;
import com.fennerix.discovery.probe.wmi.ElementFactory;
import com.fennerix.discovery.probe.wmi.HyperVUtil;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiObject;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.WmiUtil;
import com.fennerix.discovery.probe.wmi.commands.ExecQuery;
import com.fennerix.discovery.probe.wmi.commands.InstancesOf;
import com.fennerix.discovery.probe.wmi.commands.MultiCommand;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;
import com.fennerix.validation.mac.MACAddressValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Discovery for Windows Computer System
 *
 */
public class CommandSetBasic extends AbstractCommandSet implements RequiredCommandSet{

	private static transient Logger log = Logger.getLogger(CommandSetBasic.class); 

	/**
	 * Every query in getCommands uses this namespace, and so does the path stripping in the
	 * volume-quota walk; the doubled backslash in the literal is one backslash at run time.
	 */
	private String namespace = "root\\cimv2";
	
	/**
	 * Mounted file systems by root, filled in {@link #process}.
	 */
	private HashMap<String,FileSystem> fileSystems = new HashMap<String, FileSystem>(); 
	/**
	 * Directories standing for folder mount points, keyed by mount root. The parent pass at the
	 * end of process links each one to the file system of its parent root. Like fileSystems, this
	 * map is held on the instance and process does not clear it.
	 */
	private HashMap<String,Directory> mountedDirectories = new HashMap<String, Directory>(); 
	
	@Override
	public boolean canOptimize() {
		return false;
	}

	@Override
	public Collection<WMICommand> getCommands(WmiProcessor processor) {
		// Returns three MultiCommand batches whose results land in the WmiCache that process reads
		// by class name, so a class removed here leaves the matching step in process with nothing
		// to read.
		ArrayList<WMICommand> commands = new ArrayList<WMICommand>();
		
		// First batch: system identity, processors, operating system, server features, the
		// processor load counters and the disk, partition and logical disk objects.
		MultiCommand multi = new MultiCommand(namespace);
		multi.addCommand(new InstancesOf(namespace, "Win32_ComputerSystem"));
		multi.addCommand(new InstancesOf(namespace, "Win32_ComputerSystemProduct"));
		multi.addCommand(new InstancesOf(namespace, "Win32_Processor"));
		multi.addCommand(new InstancesOf(namespace, "Win32_OperatingSystem"));
		multi.addCommand(new InstancesOf(namespace, "Win32_ServerFeature"));
		multi.addCommand(new InstancesOf(namespace, "Win32_PerfFormattedData_Counters_ProcessorInformation"));
		
		multi.addCommand(new InstancesOf(namespace, "Win32_DiskDrive"));
		multi.addCommand(new InstancesOf(namespace, "Win32_DiskPartition"));
		multi.addCommand(new InstancesOf(namespace, "Win32_LogicalDisk"));
		commands.add(multi);

		// Second batch: controllers and their device associations, which process walks from each
		// disk drive to its IDE or SCSI controller.
		MultiCommand multi2 = new MultiCommand(namespace);
		multi2.addCommand(new InstancesOf(namespace, "Win32_USBController"));
		multi2.addCommand(new InstancesOf(namespace, "Win32_IDEController"));
		multi2.addCommand(new InstancesOf(namespace, "Win32_SCSIController"));
		multi2.addCommand(new InstancesOf(namespace, "Win32_USBControllerDevice"));
		multi2.addCommand(new InstancesOf(namespace, "Win32_IDEControllerDevice"));
		multi2.addCommand(new InstancesOf(namespace, "Win32_SCSIControllerDevice"));
		
		// Win32_PnPDevice gives the Win32_PnPEntity object paths needed to find the controllers of a drive.
		// Win32_PnPEntity is queried without Disk Drives, which Win32_DiskDrive already covers.
		multi2.addCommand(new InstancesOf(namespace, "Win32_PnPDevice"));  
		multi2.addCommand(new ExecQuery(namespace,"SELECT * FROM Win32_PnPEntity WHERE ClassGuid != '{50dd5230-ba8a-11d1-bf5d-0000f805f530}'"));
		commands.add(multi2);

		// Third batch: volume and quota objects used for file system sizes, mount points, board,
		// enclosure and BIOS, network adapters with their configuration links, and the
		// disk-to-partition and logical-disk-to-partition associations.
		MultiCommand multi3 = new MultiCommand(namespace);
		multi3.addCommand(new InstancesOf(namespace, "Win32_Volume"));
		multi3.addCommand(new InstancesOf(namespace, "Win32_VolumeQuota"));
		multi3.addCommand(new InstancesOf(namespace, "Win32_QuotaSetting"));
		multi3.addCommand(new InstancesOf(namespace, "Win32_VolumeQuotaSetting"));
		multi3.addCommand(new InstancesOf(namespace, "Win32_MountPoint"));
		
		multi3.addCommand(new InstancesOf(namespace, "Win32_BaseBoard"));
		multi3.addCommand(new InstancesOf(namespace, "Win32_SystemEnclosure"));
		multi3.addCommand(new InstancesOf(namespace, "Win32_BIOS"));
		
		multi3.addCommand(new InstancesOf(namespace, "Win32_NetworkAdapter"));
		multi3.addCommand(new InstancesOf(namespace, "Win32_NetworkAdapterConfiguration"));
		multi3.addCommand(new InstancesOf(namespace, "Win32_NetworkAdapterSetting"));
		
		multi3.addCommand(new InstancesOf(namespace, "Win32_DiskDriveToDiskPartition"));
		multi3.addCommand(new InstancesOf(namespace, "Win32_LogicalDiskToPartition"));
		commands.add(multi3);

		return commands;
	}

	@Override
	public void process(CachingModelInstanceImpl model, WmiCache cache, ProbeLogger logger) {
		
		// Holds the last system built by the loop below; every later step attaches to it, and a
		// null value ends process before any of those steps run.
		ComputerSystem system = null;

		
		// FSCSV_ComputerSystem objects are used only when the cache has no Win32_ComputerSystem
		// ones; the debug messages just record which case happened.
		Collection<WmiObject> systems = cache.getObjectsOfType("Win32_ComputerSystem");
		if(systems.isEmpty()){
			systems = cache.getObjectsOfType("FSCSV_ComputerSystem");
			if(!systems.isEmpty())
				log.debug("No Win32_ComputerSystem in cache, falling back on FSCSV_ComputerSystem");
			else
				log.debug("No Win32_ComputerSystem or FSCSV_ComputerSystem in cache");
		}
		for (WmiObject wo : systems) {
			system = ElementFactory.toComputerSystem(model, wo);
			// Each system takes the cache's unique ID as its instance ID, and the memory, probe
			// tech and statistics IDs below are built from it; for example, an ID of abc gives
			// abc.memory.
			system.setInstanceID(cache.getUniqueID());
			
			Memory memory = new Memory(model);
			
			memory.setInstanceID(system.getInstanceID() + ".memory");
			memory.setBlockSize(1l);
			
			// With a block size of 1, the number of blocks equals the byte count in
			// TotalPhysicalMemory; a non-numeric value there throws NumberFormatException out of
			// process.
			if (wo.getPropertyValue("TotalPhysicalMemory") != null)
				memory.setNumberOfBlocks(Long.parseLong(wo.getPropertyValue("TotalPhysicalMemory")));
			
		
			// match memory with system
			memory.assocSetSystemDeviceGroupComponent(system);
			
			model.setElementByContextId(system, "main");
			
			// Track what tech was used to retrieved / profile the system
			if (cache.getFoundByTech()!=null){
				// Records which probe technology found the system, with the current time in
				// milliseconds as its generation.
				SoftwareIdentity siProbeTech = new SoftwareIdentity(model);
				siProbeTech.setInstanceID(system.getInstanceID()+".wmitech");
				siProbeTech.setElementName("ProbeTechInfo");
				siProbeTech.setName(cache.getFoundByTech());
				siProbeTech.setGeneration(System.currentTimeMillis());
				system.assocAddElementSoftwareIdentityAntecedent(siProbeTech);
			}
		}
		
		if(system==null)
			return;
		// Add a CIMOM for instance management
		CIMOMStatisticalData cimStat = new CIMOMStatisticalData(model);
		cimStat.setInstanceID(system.getInstanceID()+".cimInfo");
		cimStat.setElementName("WMI");
		cimStat.assocSetElementStatisticalDataManagedElement(system);
		
		
			
		// Chassis
		for(WmiObject wo : cache.getObjectsOfType("Win32_SystemEnclosure"))
		{
			// The asset tag and the Tag property are trimmed and lowercased before they go into
			// the chassis ID.
			String batNo = wo.getPropertyValue("SMBIOSAssetTag");
			String serNo = wo.getPropertyValue("Tag");
			
			if(batNo!=null) batNo = batNo.trim().toLowerCase();
			if(serNo!=null) serNo = serNo.trim().toLowerCase();
			
			// Missing or empty parts are left out: asset tag " ABC " with tag "x1" gives
			// <id>.chassis.batabc.tagx1, and with neither the ID is just <id>.chassis.
			String chassisId = system.getInstanceID() + ".chassis";
			if((batNo!=null) && (!batNo.isEmpty()))	chassisId += ".bat" + batNo;
			if((serNo!=null) && (!serNo.isEmpty()))	chassisId += ".tag" + serNo;
			
			// An existing chassis with the same ID is reused unchanged, so enclosures with equal
			// tags yield one chassis, linked once to the system.
			Chassis chassis = model.getElement(Chassis.class, chassisId);
			if (chassis == null) {
				chassis = ElementFactory.toChassis(model, wo);
				chassis.setInstanceID(chassisId);
				chassis.assocAddComputerSystemPackageDependent(system);
			}
		}
	
		// Windows server features
		List<String> windowFeatureList = new ArrayList<String>();
		for(WmiObject wo : cache.getObjectsOfType("Win32_ServerFeature"))
		{
			// Names are trimmed, and null or blank names are dropped.
			String windowFeature = wo.getPropertyValue("Name");
			if(windowFeature!=null && !windowFeature.trim().isEmpty()){
				windowFeatureList.add(windowFeature.trim());
			}
		}
		
		// only add the windowFeatures if there was actually windows features found, don't add and empty array
		if(!windowFeatureList.isEmpty()){
			system.setCustomAttribute("serverFeatures", windowFeatureList);
		}
		
		
		// Base Boards
		for(WmiObject wo : cache.getObjectsOfType("Win32_BaseBoard"))
		{
			Card card = ElementFactory.toCard(model, wo);

			// The serial number enters the ID through string concatenation, so a null serial
			// appears as the text null, and two boards with the same serial get the same ID.
			card.setInstanceID(cache.getUniqueID() + ".baseboard." + card.getSerialNumber());

			if (system != null) {
				system.assocAddComputerSystemPackageAntecedent(card);
			}
		}
		
		// BIOS
		for(WmiObject wo : cache.getObjectsOfType("Win32_BIOS"))
		{
			BIOSElement bios = ElementFactory.toBIOSElement(model, wo);
			bios.setInstanceID(cache.getUniqueID() + ".bios." + bios.getSerialNumber());

			// Only a BIOS serial that does not contain the text "serial number", checked in lower
			// case, is copied to the system as biosSerialNumber; for example, "System Serial
			// Number" is not copied.
			if (system != null) {
				system.assocAddSystemBIOSPartComponent(bios);
				
				// special for BIOS
				if(bios.getSerialNumber()!=null && !bios.getSerialNumber().toLowerCase().contains("serial number"))
					ProbeUtil.setCustomAttribute(system, "biosSerialNumber", bios.getSerialNumber());
			}
		}
		
		// ComputerSystem product
		for(WmiObject wo : cache.getObjectsOfType("Win32_ComputerSystemProduct"))
		{
			// Set the system UUID
			String uuid = wo.getPropertyValue("UUID");
			if (uuid != null)
				uuid = uuid.trim();
				
			// A UUID is kept only when at least 8 characters remain after trimming, and it is
			// stored lowercased; with several products, each qualifying one is written in turn.
			if((uuid!=null) && (uuid.length()>=8) && (system!=null))
				ProbeUtil.setCustomAttribute(system, "systemSerialNumber", uuid.toLowerCase());
		}
		
		// Processors
		List<WmiObject> objs = new ArrayList<WmiObject>(cache.getObjectsOfType("Win32_Processor"));
		// Sorting by DeviceID, ignoring case, makes procNum follow device order.
		// StringBuilder.append turns a null DeviceID into the text "null", so a null sorts as that
		// word instead of throwing.
		Collections.sort(objs, new Comparator<WmiObject>()
		{
			@Override
			public int compare(WmiObject o1, WmiObject o2) {
				return new StringBuilder().append(o1.getPropertyValue("DeviceID")).toString().compareToIgnoreCase(new StringBuilder().append(o2.getPropertyValue("DeviceID")).toString());
			}
		});
		// Counts processors in sorted order; for example, CPU0 gets 0 and CPU1 gets 1.
		int procNum = 0;
		for(WmiObject wo : objs)
		{
			Processor processor = ElementFactory.toProcessor(model, wo);
			// The processor ID is the cache unique ID plus the DeviceID, for example uid.CPU0.
			processor.setInstanceID(cache.getUniqueID() + "." + processor.getDeviceID());
			if(system!=null)
				system.assocAddSystemDevicePartComponent(processor);
			
			// Set some custom attributes for the processor
			processor.setCustomAttribute("procNum", procNum++);
			
			// Support multiple cores
			int numberOfCores = 1;
			// Without NumberOfCores one core is assumed; a value of 4 yields cores 0 to 3, and 0
			// yields none.
			if (wo.getPropertyValue("NumberOfCores") != null)
				numberOfCores = Integer.parseInt(wo.getPropertyValue("NumberOfCores"));

			// we are currently ignoring NumberOfEnabledCore	
			for (int c=0;c<numberOfCores;c++)
			{
				// Core IDs repeat the unique ID because the processor ID already starts with it,
				// for example uid.uid.CPU0.core2.
				ProcessorCore cpuCore = new ProcessorCore(model);
				cpuCore.setInstanceID(cache.getUniqueID() + "." + 
						processor.getInstanceID() + ".core" + c);
				cpuCore.assocSetHostedDependencyAntecedent(processor);
				
				cpuCore.setCustomAttribute("coreNum", c);
			}
			
			// CPU load percentage
			for (WmiObject wop : cache.getObjectsOfType("Win32_PerfFormattedData_Counters_ProcessorInformation"))
			{	
				// Only the _Total counter row is read, so every processor gets the same
				// machine-wide load; for example, PercentIdleTime 85 gives a load of 15.
				// Unparsable values are swallowed and leave the load unset.
				if (Objects.equals(wop.getPropertyValue("Name"), "_Total"))
				{
					String idleTimeStr = wop.getPropertyValue("PercentIdleTime");
					if (idleTimeStr != null)
					{
						try {
							Integer idleTime = Integer.valueOf(Integer.parseInt(idleTimeStr));
							processor.setLoadPercentage(100-idleTime.intValue());
						} catch (Exception e) {};
					}
				}
			}
		}

		// Operating system
		for(WmiObject wo : cache.getObjectsOfType("Win32_OperatingSystem"))
		{
			OperatingSystem os;
			
			// Reuses an OperatingSystem already held by the WMI object, otherwise builds one; in
			// both cases its current ID is prefixed with the cache unique ID.
			if (wo.getManagedElement()!= null && wo.getManagedElement() instanceof OperatingSystem){
				os = (OperatingSystem) wo.getManagedElement();
			}else{
				os = ElementFactory.toOperatingSystem(model, wo);
			}
			
			os.setInstanceID(cache.getUniqueID() + "." + os.getInstanceID());
			if (system != null) {
				// The operating system is linked to the system both as installed and as running.
				system.assocAddInstalledOSPartComponent(os);
				system.assocSetRunningOSAntecedent(os);
			}	
		}
		
		// Disk Drives
		Integer systemScsiPort = null; // needs to be an Integer because it can also be null if failure
		// The first pass finds the lowest SCSIPort across all drives (ports 2, 0 and 3 give 0),
		// and the second pass hands that value to every drive. It stays null when no drive reports
		// a port, and a non-numeric port throws out of process.
		for(WmiObject wo : cache.getObjectsOfType("Win32_DiskDrive"))
		{
			String scsiString = wo.getPropertyValue("SCSIPort");
			if(scsiString!=null){
				
				int driveScsiPortInt = Integer.parseInt(scsiString);
				
				// Find the smallest SCSIPort number
				if(systemScsiPort==null || (driveScsiPortInt < systemScsiPort)){
					systemScsiPort = driveScsiPortInt;
				}
			}
		}
		
		for(WmiObject wo : cache.getObjectsOfType("Win32_DiskDrive"))
		{
			DiskDrive dd = ElementFactory.toDiskDrive(model, wo,systemScsiPort);
			// The drive ID uses the deviceID custom attribute set by the factory; when that
			// attribute is missing, the ID ends in .disk.null.
			String devID = (dd.getCustomAttribute("deviceID") != null) ? dd.getCustomAttribute("deviceID").toString() : null;
			dd.setInstanceID(cache.getUniqueID() + ".disk." + devID);
			system.assocAddSystemDevicePartComponent(dd);
			
			// Drives with no Size, or a size of zero, are still linked to the system, but the
			// continue below skips the storage extent and the controller lookup for them.
			long size = 0;
			if (wo.getPropertyValue("Size") != null)
				size = Long.parseLong(wo.getPropertyValue("Size"));
						
			// Only create StorageExtent with capacity. 
			if (size <= 0)
				continue;
			
			// With BytesPerSector, the size becomes a sector count: 500107862016 bytes at 512
			// bytes per sector gives 976773168 blocks. Without it, the block size stays 1 and
			// blocks equal bytes.
			long blockSize = 1;
			
			if (wo.getPropertyValue("BytesPerSector") != null) {
				blockSize = Long.parseLong(wo.getPropertyValue("BytesPerSector"));
				size = size / blockSize;
			}
			
			String extId = dd.getInstanceID() + ".storage";
			// Create a storage extent for the disk
			StorageExtent ext = new StorageExtent(model);
			ext.setName(dd.getName());
			ext.setInstanceID(extId);
			ext.setBlockSize(blockSize);
			ext.setNumberOfBlocks(size);
			ext.setElementName("driveInfo");	
			ext.assocAddMediaPresentAntecedent(dd);

			// Goes from the drive to its Win32_PnPEntity through Win32_PnPDevice, then from that
			// entity to each IDE and SCSI controller through the controller-device associations.
			for (WmiObject ddWo : cache.getAssociatiorsOf("Win32_PnPDevice", "Win32_PnPEntity", wo, "SameElement", "SystemElement"))
			{	
				// one-many drives to each controller
				for (WmiObject ctrlAss : cache.getAssociatiorsOf("Win32_IDEControllerDevice", "Win32_IDEController", ddWo, "Dependent", "Antecedent"))
				{	
					IDEController ctrl = ElementFactory.toIDEController(model, ctrlAss);
					// An ID is generated only when the factory returned a controller without one.
					if(ctrl.getInstanceID()==null)
						ctrl.setInstanceID(cache.getUniqueID() + ".controller." + ctrl.getDeviceID());

					// When a drive has both IDE and SCSI controllers, the SCSI loop runs second,
					// so controllerType ends up as SCSI.
					ProbeUtil.setCustomAttribute(dd, "controllerType", "IDE");
					
					// associate the ide controller with the drive.
					// check if assoc exists before trying to add
					if(!WmiUtil.doesAssocExist(ctrl, dd, null))
						ctrl.assocAddControlledByDependent(dd); // drive is 'controlled by' ide controller
						
					if(!WmiUtil.doesAssocExist(ctrl, system, null))
						ctrl.assocSetSystemDeviceGroupComponent(system); // controller is part of system
				}
					
				// many to many drives to each controller
				for (WmiObject ctrlAss : cache.getAssociatiorsOf("Win32_SCSIControllerDevice", "Win32_SCSIController", ddWo, "Dependent", "Antecedent"))
				{
					SCSIProtocolController ctrl = ElementFactory.toScsiController(model, ctrlAss);
					if(ctrl.getInstanceID()==null)
						ctrl.setInstanceID(cache.getUniqueID() + ".scsicontroller." + ctrl.getDeviceID());
					
					ProbeUtil.setCustomAttribute(dd, "controllerType", "SCSI");
					
					// associate the controller with the drive.
					// check if assoc exists before trying to add
					if(!WmiUtil.doesAssocExist(ctrl, dd, null))
						ctrl.assocAddProtocolControllerForUnitDependent(dd); // drive is a unit of the scsi controller
					
					if(!WmiUtil.doesAssocExist(ctrl, system, null))
						ctrl.assocSetSystemDeviceGroupComponent(system);
				}
				
			}
			
		}
		

		// Partition and logical disk mappings
		Map<String, DiskPartition> partitionsByPath = new HashMap<String, DiskPartition>();
		// Together with partitionsByPath, these maps record the logical disk to partition links in
		// both directions, so the links can be added once all partitions are known.
		Map<DiskPartition,Set<LogicalDisk>> partLogicalDiskMap = new HashMap<DiskPartition,Set<LogicalDisk>>();
		Map<LogicalDisk,Set<DiskPartition>> logicalDiskPartMap =  new HashMap<LogicalDisk,Set<DiskPartition>>();
		// Maps a logical disk's WMI path to the element built here, so the later logical disk loop
		// reuses it instead of building another.
		Map<String, LogicalDisk> pathDiskMap = new HashMap<String, LogicalDisk>();
		
		// Partitions
		for(WmiObject wo : cache.getObjectsOfType("Win32_DiskPartition"))
		{
			DiskPartition dp = ElementFactory.toDiskPartition(model, wo);
			dp.setInstanceID(cache.getUniqueID() + ".partition." + dp.getDeviceID());
			system.assocAddSystemDevicePartComponent(dp);
			// Keyed by the raw WMI path; the file system pass matches these keys against the
			// Antecedent value of Win32_LogicalDiskToPartition objects.
			partitionsByPath.put(wo.getPath(), dp);

			// DiskDrive to Partition
			for(WmiObject ddo : cache.getAssociatiorsOf("Win32_DiskDriveToDiskPartition", null, wo, "Dependent", "Antecedent")) {
				// Partition -> Drive
				if (ddo.getManagedElement() instanceof DiskDrive) {
					// The drive is reached through the element held on the associated WmiObject;
					// when that element is not a DiskDrive, only a warning is logged and the
					// partition stays unlinked from any drive.
					DiskDrive dd = (DiskDrive) ddo.getManagedElement();
					dd.assocAddMediaPresentDependent(dp);
				} else {
					log.warn("Could not find DiskDrive referenced. " + ddo.getPath());
				}
			}

			// Partition-TO-LogicalDisk
			Set<LogicalDisk> partitionLogicalDisks = new HashSet<LogicalDisk>();
			// Each logical disk on this partition is built, or reused when the factory returns one
			// that already has an ID, and linked to the system only if no association with it
			// exists yet.
			for(WmiObject ldo : cache.getAssociatiorsOf("Win32_LogicalDiskToPartition", "Win32_LogicalDisk", wo, "Antecedent", "Dependent"))
			{
				LogicalDisk ld = ElementFactory.toLogicalDisk(model, ldo);
				if (ld.getInstanceID() == null)
					ld.setInstanceID(cache.getUniqueID() + ".LogicalDisk." + ld.getDeviceID());

				pathDiskMap.put(ldo.getPath(), ld);
				
				if (system.getAssociationsWith(ld).isEmpty())
					system.assocAddSystemDevicePartComponent(ld);
				partitionLogicalDisks.add(ld);

				// Collects every partition of each logical disk across the whole partition loop,
				// which is what lets the loop below spot disks that span several partitions.
				Set<DiskPartition> ldParts = logicalDiskPartMap.get(ld);
				if (ldParts == null) {
					ldParts = new HashSet<DiskPartition>();
					logicalDiskPartMap.put(ld, ldParts);
				}
				ldParts.add(dp);
			}	
			
			// LogicalDisk to Partition
			partLogicalDiskMap.put(dp, partitionLogicalDisks);
		}
		for (Map.Entry<LogicalDisk, Set<DiskPartition>> entry : logicalDiskPartMap.entrySet()) {
			LogicalDisk ld = entry.getKey();
			Set<DiskPartition> parts = entry.getValue();
			// A logical disk on one partition gets no composite links; one spanning several, for
			// example D: on partitions 1 and 2, gets a CompositeExtentBasedOn link to each.
			if (parts == null) {
				continue;
			} else if (parts.size() <= 1) {
				continue;
			} else {
				// Only add this if more than one part.
				for (DiskPartition part : parts) {
					ld.assocAddCompositeExtentBasedOnAntecedent(part);
				}
			}	
		}

		// Each partition is then linked as the base of its logical disks, skipping pairs already
		// associated, so a spanned disk ends up with both kinds of link.
		for (Map.Entry<DiskPartition, Set<LogicalDisk>> entry : partLogicalDiskMap.entrySet()) {
			DiskPartition dp = entry.getKey();
			Set<LogicalDisk> lds = entry.getValue();
			if (lds == null) {
				continue;
			} else {
				for (LogicalDisk ld : lds) {
					if (dp.getAssociationsWith(ld).isEmpty())
						ld.assocSetLogicalDiskBasedOnPartitionAntecedent(dp);
				}
			}
		}
		
		
		// Folder mounted logical disks
		HashMap<String, WmiObject> mountedPoints;
		// Maps mount folder paths to their Win32_MountPoint objects.
		mountedPoints = new HashMap<String, WmiObject>();
		try {
			for (WmiObject wo : cache.getObjectsOfType("Win32_MountPoint")) {
				// The class name is checked as well, so only Win32_MountPoint entries with a
				// Directory value are parsed.
				if (wo != null && wo.getClassName().equals("Win32_MountPoint") && wo.getPropertyValue("Directory") != null) {
					// Takes the text after the first '=', makes doubled backslashes single and
					// drops the first and last characters. Keys end in one backslash: the quoted
					// C:\mnt\data has its last backslash away from the end, so C:\mnt\data\ is
					// stored, while the quoted C:\mnt\ becomes C:\mnt\ unchanged.
					String mountDir = wo.getPropertyValue("Directory").split("=")[1].replace("\\\\","\\");
					//we only want key of path without double backslashes at the end (this happens for mount points that are in the root of \\ like \\mount\\ rather than \\folder\\mount\\)
					if(mountDir.lastIndexOf("\\")!=mountDir.length()-2){
						mountedPoints.put(mountDir.substring(1, mountDir.length() - 1) + "\\", wo);
					}else{
						mountedPoints.put(mountDir.substring(1, mountDir.length() - 1), wo);
					}
				}
			}
		}
		catch (Exception e) {
			// A parse failure stops the loop, leaving only the mount points gathered before it.
			log.warn("Failed to parse MountPoints", e);
		}
		
		// Sort the root strings in order to start with the longest strings first,
		// in order to properly determine what volumes are used 
		ArrayList<String> roots = new ArrayList<String>(mountedPoints.keySet());
		// A string sorts before any longer string it is a prefix of, so after the reverse each
		// root comes before every root that prefixes it, as getParentFileSystem needs; C:\,
		// C:\mnt\, C:\mnt\data\ become C:\mnt\data\, C:\mnt\, C:\. This list is taken before
		// matched mount points are removed below.
		Collections.sort(roots);

		// Reverse sort to get Longest strings first
		Collections.reverse(roots);
		
		// Logical Disk partition mapping 1-Many
		for(WmiObject wo : cache.getObjectsOfType("Win32_LogicalDisk"))
		{
			// Null for logical disks not linked to any partition; these can still get a file
			// system, but with no ResidesOnExtent link to a logical disk.
			LogicalDisk ld = pathDiskMap.get(wo.getPath());
			
			FileSystem fileSystem = null;
			
			// Logical disks without a FileSystem value get no file system.
			if(wo.getPropertyValue("FileSystem")!=null){
				fileSystem = ElementFactory.toFileSystem(model, wo);
				// The ID is the system ID, the root and .fs; the mounted file systems built later
				// follow the same pattern.
				fileSystem.setInstanceID(system.getInstanceID() + "." + fileSystem.getRoot() + ".fs");
				
				system.assocAddHostedFileSystemPartComponent(fileSystem);
				if(ld!=null)
					fileSystem.assocAddResidesOnExtentAntecedent(ld);
			}
		
			if (fileSystem != null) {
				
				// When the file system's root equals a mount folder key, the mount's backing
				// volume ID is recorded and the file system is kept as a mounted one.
				WmiObject mountPoint = mountedPoints.get(fileSystem.getRoot());
				
				if(mountPoint!=null && mountPoint.getPropertyValue("Volume")!=null){
					
					String backingVolumeId = mountPoint.getPropertyValue("Volume").split("=")[1].replace("\\\\","\\").replace("\"", "");
					// Removing the matched entry stops the later mounted-volume pass from building
					// a second file system for the same root.
					mountedPoints.remove(fileSystem.getRoot()); 
					
					fileSystem.setCustomAttribute("backingVolumeDeviceID", backingVolumeId);
						
					//add to map - ie its a mounted fs
					fileSystems.put(fileSystem.getRoot(), fileSystem);
				}
				
				// Standalone only set: CIM_FileSystem FileSystemSize, AvailableSpace
				// make sure we haven't already set from method above 
				if(fileSystem.getFileSystemSize()==null || fileSystem.getAvailableSpace()==null){
				
					// Walk: Win32_LogicalDisk --> Win32_VolumeQuotaSetting:Element --> Win32_QuotaSetting:Path --> Win32_VolumeQuota:Setting --> Win32_Volume:path
					for(WmiObject volSetting : cache.getObjectsAttributeEquals("Win32_VolumeQuotaSetting", "Element", wo.getPath()))
					{
						// Follows the quota association chain from the logical disk to a
						// Win32_Volume; a missing link at any step is skipped with continue.
						WmiObject quotaSetting = cache.getObjectOfTypePathEndsWith("Win32_QuotaSetting", volSetting.getPropertyValue("Setting"));
						if(quotaSetting==null)
							continue;

						for(WmiObject volQuota : cache.getObjectsAttributeEquals("Win32_VolumeQuota", "Setting", WmiUtil.stripNameSpaceFromPath(namespace, quotaSetting.getPath())))
						{
							// A volume counts only when its DriveLetter equals the logical disk's
							// DeviceID, for example C: with C:.
							WmiObject volume = cache.getObjectOfTypePathEndsWith("Win32_Volume", volQuota.getPropertyValue("Element"));
							if(volume==null ||(!volume.getClassName().equals("Win32_Volume")))
								continue;
							
							// Only accept the volume whose DriveLetter matches the DeviceID of the logical disk
							if(!Objects.equals(wo.getPropertyValue("DeviceID"), volume.getPropertyValue("DriveLetter")))
								continue;
							
							String freeSpace = volume.getPropertyValue("FreeSpace");
							String totalSpace = volume.getPropertyValue("Capacity");
							
							if(freeSpace==null || totalSpace==null)
								continue;
							
							// Zero or negative capacity, or free space above capacity, is
							// rejected; non-numeric values throw out of process.
							Long longFreeSpace = Long.parseLong(freeSpace);
							Long longTotalSpace = Long.parseLong(totalSpace);
							
							if(longTotalSpace<=0 || (longFreeSpace > longTotalSpace))
								continue;
							
							fileSystem.setFileSystemSize(longTotalSpace);
							fileSystem.setAvailableSpace(longFreeSpace);
							// The break ends only the volume-quota loop, so a further quota
							// setting of the same disk can still run through it.
							break;
						}
					}
				}
                
				// FileSystem resides on the partitions of the logical disk
                // Walk: Win32_LogicalDisk --> Win32_LogicalDiskToPartition:Dependent --> Win32_LogicalDiskToPartition:Antecedent --> Win32_DiskPartition:path
				for(WmiObject dp : cache.getObjectsAttributeEquals("Win32_LogicalDiskToPartition", "Dependent", wo.getPath()))
				{
					// Adds a ResidesOn link to each partition of the logical disk, found by
					// matching the association's Antecedent string against the partitionsByPath
					// keys.
					DiskPartition part = partitionsByPath.get(dp.getPropertyValue("Antecedent"));
					
					if(part!=null){
						fileSystem.assocAddResidesOnExtentAntecedent(part);
					}
				}
			}
		}
		
		// now that we have all root/mountPoints To FileSystems let's try to populate mounted filesystems (not local/standalone)
		try {
			// Compute mounted partition relationships
			Map<String, String> parentFs = getParentFileSystem(roots);
			// Only mount points left unmatched by the logical disk pass reach this loop; each
			// Win32_Volume whose DeviceID equals the mount's backing volume ID yields a new file
			// system at that root.
			for (String root : mountedPoints.keySet())
			{
				WmiObject mountPoint = mountedPoints.get(root);

				if (mountPoint != null) { 
					// Update the existing mountEntry
					if (mountPoint.getPropertyValue("Volume") != null) {
						// The backing volume ID is parsed like the mount directory: the text after
						// the first '=', with doubled backslashes made single and every double
						// quote removed.
						String backingVolumeId = mountPoint.getPropertyValue("Volume").split("=")[1].replace("\\\\", "\\").replace("\"", "");

						// tech-WmiObject.DeviceId --> probe-CIMVolume.DeviceId
						for(WmiObject wo : cache.getObjectsAttributeEquals("Win32_Volume", "DeviceID", backingVolumeId)){
							
							String freeSpace = wo.getPropertyValue("FreeSpace");
							String totalSpace = wo.getPropertyValue("Capacity");

							// Volumes missing FreeSpace or Capacity get no file system.
							if (freeSpace == null || totalSpace == null)
								continue;
							
							FileSystem fileSystem = new FileSystem(model);

							fileSystem.setRoot(root);
							// The caption is the root without its trailing backslash, so
							// C:\mnt\data\ gives C:\mnt\data.
							fileSystem.setCaption(root.substring(0, root.length() - 1));
							fileSystem.setInstanceID(system.getInstanceID() + "." + fileSystem.getRoot() + ".fs");
							fileSystem.setCustomAttribute("systemName", system.getName());
							fileSystem.setCustomAttribute("backingVolumeDeviceID", backingVolumeId);
							
							system.assocAddHostedFileSystemPartComponent(fileSystem);
							
							//add to map
							fileSystems.put(root, fileSystem);
							
							String mountPointDir = root;
							
							// add Directory representing the mount point
							String dirId = cache.getUniqueID() + ".dir." + mountPointDir + ".mount";
							
							// The directory name is the last folder of the root: C:\mnt\data\
							// loses its trailing backslash and keeps data.
							String dirName = mountPointDir.substring(0,mountPointDir.lastIndexOf("\\"));
							dirName = dirName.substring(dirName.lastIndexOf("\\") + 1, dirName.length());  
							
							Directory directory = new Directory(model);
							directory.setInstanceID(dirId);
							directory.setElementName("FileShare");
							directory.setCustomAttribute("path", root);
							directory.setName(dirName);

							directory.assocAddMountedElementSystemElement(fileSystem);
							// Registers the mount directory for the parent-child pass below.
							mountedDirectories.put(mountPointDir,directory);
							

							fileSystem.setFileSystemType(wo.getPropertyValue("FileSystem"));
							
							String driveTypeStr = wo.getPropertyValue("DriveType");
							fileSystem.setCustomAttribute("driveType", driveTypeStr);
							
							setFileSystemDriveType(fileSystem,driveTypeStr);
							
							// We have file system size and available space
							Long longFreeSpace = Long.parseLong(freeSpace);
							Long longTotalSpace = Long.parseLong(totalSpace);
							
							// Size and free space are set only when capacity is positive and free
							// space does not exceed it; a non-numeric value throws and ends the
							// rest of this pass through the catch below.
							if (longTotalSpace > 0 && longFreeSpace <= longTotalSpace) {
								fileSystem.setFileSystemSize(longTotalSpace);
								fileSystem.setAvailableSpace(longFreeSpace);
							}
						}	
					}
				}
			}
			
			// Add Parent -> Child relationships
			for(String mount : mountedDirectories.keySet()){
				Directory directory = mountedDirectories.get(mount);
				
				// parentFs gives the nearest enclosing mount root; the directory becomes part of
				// that parent's file system only if the parent root was put into fileSystems by
				// one of the two passes above.
				String root = parentFs.get(mount);
				
				// if there is no root mount-point anywhere in the string
				if(root==null)
					continue;

				FileSystem parentFileSystem = fileSystems.get(root);
				
				if(parentFileSystem!=null)
					parentFileSystem.assocAddFileStoragePartComponent(directory);
			}
			
		}
		catch (Exception e) {
			// A failure ends mount processing here, but the network steps still run.
			log.warn("Failed to populate mounted FileSystems", e);
		}
		
		// lanMacs maps each kept adapter endpoint to its IP endpoints (null until one is found);
		// ourMAC collects the MACs of adapters that have IP endpoints, for the duplicate cleanup
		// at the end.
		Map<LANEndpoint, Set<IPProtocolEndpoint>> lanMacs = new HashMap<LANEndpoint, Set<IPProtocolEndpoint>>();
		Set<String> ourMAC = new HashSet<String>();
		
		// Network adapters
		for(WmiObject wo : cache.getObjectsOfType("Win32_NetworkAdapter"))
		{
			// The adapter's own MAC is used when valid; otherwise the first valid MAC from its
			// linked configurations, trimmed, takes its place. Adapters with no valid MAC either
			// way are skipped.
			String mac = wo.getPropertyValue("MACAddress");
			if ((mac == null) || !MACAddressValidator.get().isValidMAC(mac))
				mac = null;
				
			for(WmiObject adapterSetting : cache.getObjectsAttributeEquals("Win32_NetworkAdapterSetting", "Element", wo.getPath()))
			{
				WmiObject adapterCfg = cache.getObjectByPath(adapterSetting.getPropertyValue("Setting"));

				if(adapterCfg == null) {
					continue;
				}
				
				String windowsMac = adapterCfg.getPropertyValue("MACAddress");
				if (mac == null)
					if (MACAddressValidator.get().isValidMAC(windowsMac))
						mac = windowsMac.trim();
			}
			
			if ((mac == null)) {
				continue;
			}
			
			LANEndpoint ep = ElementFactory.toLanEndpoint(model, wo);
			if (ep.getInstanceID() == null)
				ep.setInstanceID(cache.getUniqueID() + ".NetworkAdapter" + wo.getPropertyValue("DeviceID"));
			// The MAC is set explicitly only when it differs from the adapter's MACAddress value,
			// that is, when it came from a configuration.
			if (!mac.equals(wo.getPropertyValue("MACAddress")))
				ep.setMACAddress(mac);
			
			// associate the lan endpoint with the system, 
			// check if assoc exists before trying to add
			if(!HyperVUtil.doesAssocExist(system, ep, null))
				system.assocAddHostedAccessPointDependent(ep);
		
			// Entered with no IP set, so adapters without IP endpoints still take part in the
			// cleanup below.
			lanMacs.put(ep, null);
			
			// Winsock information
			boolean foundIpEndpoints = false;
			// Reads the same configurations a second time, now for IP, DHCP, gateway, DNS and
			// subnet data; configurations without IPAddress are passed over.
			for(WmiObject adapterSetting : cache.getObjectsAttributeEquals("Win32_NetworkAdapterSetting", "Element", wo.getPath()))
			{
				WmiObject adapterCfg = cache.getObjectByPath(adapterSetting.getPropertyValue("Setting"));
				if(adapterCfg == null) {
					log.warn("Could not find referenced object. " + adapterSetting.getPropertyValue("Setting"));
					continue;
				}
				
				// see if the tech found IP info
				// if the client doesn't have this data don't include interface in the lan-ip assoc
				if(adapterCfg.getPropertyValue("IPAddress")==null){
					continue;
				}

				///////////////////////////////////////////////////////////////////
				// get DHCP information from WMI
				try {
					// A failing DHCPEnabled value is swallowed and leaves the attribute unset.
					String pval = adapterCfg.getPropertyValue("DHCPEnabled");
					if(pval != null)
						ProbeUtil.setCustomAttribute(ep, "dhcpEnabled" , Boolean.parseBoolean(pval));
				} catch (Exception e2) {}
				
				{
					String dhcpServer = adapterCfg.getPropertyValue("DHCPServer");
					if (dhcpServer != null)
						ProbeUtil.setCustomAttribute(ep, "dhcpServer", dhcpServer);
				}
				
				try {
					String dhcpLeaseExpiresStr = adapterCfg.getPropertyValue("DHCPLeaseExpires");
					
					// The instanceof test acts as the null check; lease times that are WMI dates
					// are stored as milliseconds, and conversion failures are swallowed.
					if(dhcpLeaseExpiresStr instanceof String){
						if(WmiUtil.isWmiDate(dhcpLeaseExpiresStr)){
							Long millis = WmiUtil.convertWmiDateStringToLong(dhcpLeaseExpiresStr);
							if(millis!=null){
								ProbeUtil.setCustomAttribute(ep, "dhcpLeaseExpires" , millis);
							}
						}
					}
					
					dhcpLeaseExpiresStr = adapterCfg.getPropertyValue("DHCPLeaseObtained");
					
					if(dhcpLeaseExpiresStr instanceof String){
						if(WmiUtil.isWmiDate(dhcpLeaseExpiresStr)){
							Long millis = WmiUtil.convertWmiDateStringToLong(dhcpLeaseExpiresStr);
							if(millis!=null){
								ProbeUtil.setCustomAttribute(ep, "dhcpLeaseObtained" , millis);
							}
						}
					}
					
				} catch (Exception e2) {}
				
				// DefaultIPGateway
				if(adapterCfg.getPropertyValue("DefaultIPGateway")!=null){
					
					// Gateway, cost metric and DNS lists are stored only when non-empty.
					List<String> gatewayAddressList = adapterCfg.getPropertyValueAsArray("DefaultIPGateway");
					if(gatewayAddressList!=null && (!gatewayAddressList.isEmpty()))				
						ProbeUtil.setCustomAttribute(ep, "defaultIPGateway", gatewayAddressList);
						
				}
				
				// GatewayCostMetric
				if(adapterCfg.getPropertyValue("GatewayCostMetric")!=null){

					List<String> gatewayCostMetricList = adapterCfg.getPropertyValueAsArray("GatewayCostMetric");
					if(gatewayCostMetricList!=null && (!gatewayCostMetricList.isEmpty()))
						ProbeUtil.setCustomAttribute(ep, "gatewayCostMetric", gatewayCostMetricList);
					
				}
				
				// DNSServerSearchOrder
				if(adapterCfg.getPropertyValue("DNSServerSearchOrder")!=null){

					List<String> dnsServerSearchOrderList = adapterCfg.getPropertyValueAsArray("DNSServerSearchOrder");
					if(dnsServerSearchOrderList!=null && (!dnsServerSearchOrderList.isEmpty()))
						ProbeUtil.setCustomAttribute(ep, "dNSServerSearchOrder", dnsServerSearchOrderList);
					
				}
				
				// IPSubNet
				if(adapterCfg.getPropertyValue("IPSubnet")!=null){
								
					List<String> subNetList= adapterCfg.getPropertyValueAsArray("IPSubnet");
					List<String> displaySubNetList = new ArrayList<String>();
					
					if(subNetList!=null && (!subNetList.isEmpty())){
						for(String sub : subNetList){
							if(sub==null)
								continue;
							
							// if the network size was a single integer e.g.:24 for a CIDR of 255.255.255.0
							// put a / in front
							if(sub.matches("^[0-9]+$")){
								sub = new StringBuilder("/").append(sub).toString();
							}
							displaySubNetList.add(sub);
						}
					}
						
					// The subnet list is stored even when empty, unlike the gateway and DNS lists.
					ProbeUtil.setCustomAttribute(ep, "ipSubNets", displaySubNetList);
				}
////////////// end DHCP information //////////////////////////////////
				
				for (IPProtocolEndpoint ipEndpoint : ElementFactory.toIpProtocolEndpoints(model, adapterCfg))
				{
					// Each IP endpoint ID is prefixed with the LAN endpoint ID and a dot, so the
					// same address on two adapters gets distinct IDs.
					ipEndpoint.setInstanceID(ep.getInstanceID() + "." + ipEndpoint.getInstanceID());
					ipEndpoint.assocAddBindsToLANEndpointAntecedent(ep);
					foundIpEndpoints = true;
					
					// Only endpoints on adapters with a MAC are recorded in lanMacs and ourMAC.
					if (ep.getMACAddress() != null)
					{
						ourMAC.add(ep.getMACAddress());
						Set<IPProtocolEndpoint> eps = lanMacs.get(ep);
						if (eps == null) {
							eps = new HashSet<IPProtocolEndpoint>();
							lanMacs.put(ep, eps);
						}
						eps.add(ipEndpoint);
					}
				}
			}
			
			// if the network adapter has no ipEndPoint link and no macAddress, delete the interface from the inventory
			if(!foundIpEndpoints && ep.getMACAddress()==null){
				//remove from the linked list
				lanMacs.remove(ep);
				// remove from the model
				model.removeElement(ep);
			}
		}
		
		// No network adapters found, fall back on the adapter configurations
		if (lanMacs.isEmpty()) {
			// Runs only when no adapter was kept above. Each configuration with a valid MAC, an
			// IPAddress and at least one IP endpoint becomes a LAN endpoint with the ID
			// uid.NetworkAdapter plus its Index; it is skipped when that ID already exists.
			for(WmiObject wo : cache.getObjectsOfType("Win32_NetworkAdapterConfiguration"))
			{
				String mac = wo.getPropertyValue("MACAddress");
				if (mac == null || !MACAddressValidator.get().isValidMAC(mac) || wo.getPropertyValue("IPAddress") == null)
					continue;
				
				Collection<IPProtocolEndpoint> ipEndpoints = ElementFactory.toIpProtocolEndpoints(model, wo);
				if (ipEndpoints == null || ipEndpoints.isEmpty())
					continue;
				
				String epId = cache.getUniqueID() + ".NetworkAdapter" + wo.getPropertyValue("Index");
				if (model.getElement(LANEndpoint.class, epId) != null)
					continue;
				
				LANEndpoint ep = ElementFactory.toLanEndpoint(model, wo);
				ep.setInstanceID(epId);
				ep.setMACAddress(mac);
				
				if(!HyperVUtil.doesAssocExist(system, ep, null))
					system.assocAddHostedAccessPointDependent(ep);
				
				lanMacs.put(ep, null);
				
				try {
					String pval = wo.getPropertyValue("DHCPEnabled");
					if(pval != null)
						ProbeUtil.setCustomAttribute(ep, "dhcpEnabled" , Boolean.parseBoolean(pval));
				} catch (Exception e2) {}
				
				{
					String dhcpServer = wo.getPropertyValue("DHCPServer");
					if (dhcpServer != null)
						ProbeUtil.setCustomAttribute(ep, "dhcpServer", dhcpServer);
				}
				
				try {
					String dhcpLeaseExpiresStr = wo.getPropertyValue("DHCPLeaseExpires");
					
					if(dhcpLeaseExpiresStr instanceof String){
						if(WmiUtil.isWmiDate(dhcpLeaseExpiresStr)){
							Long millis = WmiUtil.convertWmiDateStringToLong(dhcpLeaseExpiresStr);
							if(millis!=null){
								ProbeUtil.setCustomAttribute(ep, "dhcpLeaseExpires" , millis);
							}
						}
					}
					
					dhcpLeaseExpiresStr = wo.getPropertyValue("DHCPLeaseObtained");
					
					if(dhcpLeaseExpiresStr instanceof String){
						if(WmiUtil.isWmiDate(dhcpLeaseExpiresStr)){
							Long millis = WmiUtil.convertWmiDateStringToLong(dhcpLeaseExpiresStr);
							if(millis!=null){
								ProbeUtil.setCustomAttribute(ep, "dhcpLeaseObtained" , millis);
							}
						}
					}
					
				} catch (Exception e2) {}
				
				// DefaultIPGateway
				if(wo.getPropertyValue("DefaultIPGateway")!=null){
					List<String> gatewayAddressList = wo.getPropertyValueAsArray("DefaultIPGateway");
					if(gatewayAddressList!=null && (!gatewayAddressList.isEmpty()))
						ProbeUtil.setCustomAttribute(ep, "defaultIPGateway", gatewayAddressList);
				}
				
				// GatewayCostMetric
				if(wo.getPropertyValue("GatewayCostMetric")!=null){
					List<String> gatewayCostMetricList = wo.getPropertyValueAsArray("GatewayCostMetric");
					if(gatewayCostMetricList!=null && (!gatewayCostMetricList.isEmpty()))
						ProbeUtil.setCustomAttribute(ep, "gatewayCostMetric", gatewayCostMetricList);
				}
				
				// DNSServerSearchOrder
				if(wo.getPropertyValue("DNSServerSearchOrder")!=null){
					List<String> dnsServerSearchOrderList = wo.getPropertyValueAsArray("DNSServerSearchOrder");
					if(dnsServerSearchOrderList!=null && (!dnsServerSearchOrderList.isEmpty()))
						ProbeUtil.setCustomAttribute(ep, "dNSServerSearchOrder", dnsServerSearchOrderList);
				}
				
				// IPSubNet
				if(wo.getPropertyValue("IPSubnet")!=null){
					List<String> subNetList= wo.getPropertyValueAsArray("IPSubnet");
					List<String> displaySubNetList = new ArrayList<String>();
					
					if(subNetList!=null && (!subNetList.isEmpty())){
						for(String sub : subNetList){
							if(sub==null)
								continue;
							
							// a plain network size gets a / in front
							if(sub.matches("^[0-9]+$")){
								sub = new StringBuilder("/").append(sub).toString();
							}
							displaySubNetList.add(sub);
						}
					}
					
					ProbeUtil.setCustomAttribute(ep, "ipSubNets", displaySubNetList);
				}
				
				for (IPProtocolEndpoint ipEndpoint : ipEndpoints)
				{
					ipEndpoint.setInstanceID(ep.getInstanceID() + "." + ipEndpoint.getInstanceID());
					ipEndpoint.assocAddBindsToLANEndpointAntecedent(ep);
					
					// Every endpoint here has a MAC, so each one is recorded without the null
					// check used above.
					ourMAC.add(ep.getMACAddress());
					Set<IPProtocolEndpoint> eps = lanMacs.get(ep);
					if (eps == null) {
						eps = new HashSet<IPProtocolEndpoint>();
						lanMacs.put(ep, eps);
					}
					eps.add(ipEndpoint);
				}
			}
			// Logged whenever the fallback runs, with the number of adapters it found, which may
			// be 0.
			log.warn("Could not find any network adapters. Using alternative way of locating. Found " + lanMacs.size() + " adapters.");
		}
		
		// Remove adapters without IP endpoints whose MAC address is already known from another adapter
		for (Map.Entry<LANEndpoint, Set<IPProtocolEndpoint>> entry : lanMacs.entrySet()) {
			LANEndpoint ep = entry.getKey();
			if (ep.getMACAddress() == null)
				continue;
			
			Set<IPProtocolEndpoint> eps = entry.getValue();
			// An adapter with no IP endpoints is removed from the model when its MAC also belongs
			// to an adapter that has them, as when two adapters share one MAC and only one carries
			// an address; adapters with endpoints, and those with a unique MAC, stay.
			if ((eps == null || eps.isEmpty()) && ourMAC.contains(ep.getMACAddress()))
				model.removeElement(ep);
		}
	}
	
	/**
	 * This computes the parent child relationship of a String of FileSystems,
	 * taking as parent the first following entry that starts the child path.
	 * The list is expected to be sorted with the longest strings first.
	 */
	private HashMap<String,String> getParentFileSystem(ArrayList<String> filesystems){
		HashMap<String,String> parentMap = new HashMap<String,String>();
		// The last and shortest entry is never treated as a child, since no entry follows it;
		// entries without a backslash are skipped.
		for(int i = 0; i<(filesystems.size()-1); i++){
			String child = filesystems.get(i);
			
			if(!child.contains("\\"))
				continue;
			
			int indexLastBackSlash = child.lastIndexOf("\\");
			// see if we can find a parent from inside the array of keys, enter the parentKey
			boolean foundParent = false;
			for(int j = i+1; j<filesystems.size(); j++){
				String possibleParent = filesystems.get(j);
				// String has to start with the full possibleParent string, and not itself (!= i)
				if(child.substring(0, indexLastBackSlash-1).startsWith(possibleParent)&& foundParent==false){
					foundParent=true;
					parentMap.put(child,possibleParent);
				}
			}
		}
		return parentMap;
	}
	
	/**
	 * Sets "local" and "driveTypeString" attributes to the filesystem based
	 * on the drive type returned by WMI
	 * 
	 * 1 = No Root Directory
	 * 2 = Removable Disk 
	 * 3 = Local Disk 
	 * 4 = Network Drive 
	 * 5 = Compact Disk 
	 * 6 = RAM Disk
	 * 
	 * @param fileSystem
	 * @param driveType
	 */
	private void setFileSystemDriveType(FileSystem fileSystem, String driveType)
	{
		try {
			// A null or non-numeric drive type throws NumberFormatException, which is logged and
			// leaves both attributes unset.
			Integer driveTypeInt = Integer.parseInt(driveType);
			switch(driveTypeInt){
			// Type 1 marks the file system local but gives no driveTypeString; values outside 1 to
			// 6 set nothing.
			case 1:
				// No Root Directory
				fileSystem.setCustomAttribute("local", true);
				break;
			case 2:
				fileSystem.setCustomAttribute("local", true);
				fileSystem.setCustomAttribute("driveTypeString", "Removable Disk");
				break;
			case 3:
				fileSystem.setCustomAttribute("local", true);
				fileSystem.setCustomAttribute("driveTypeString", "Local Disk");
				break;
			// Only the network drive type marks the file system as not local.
			case 4:
				fileSystem.setCustomAttribute("local", false);
				fileSystem.setCustomAttribute("driveTypeString", "Network Drive");
				break;
			case 5:
				fileSystem.setCustomAttribute("local", true);
				fileSystem.setCustomAttribute("driveTypeString", "Compact Disk");
				break;
			case 6:
				fileSystem.setCustomAttribute("local", true);
				fileSystem.setCustomAttribute("driveTypeString", "RAM Disk");
				break;
			}
		}
		catch (Exception e) {
			log.warn("Could not parse FileSystem drive type",e);
		}
	}
}
