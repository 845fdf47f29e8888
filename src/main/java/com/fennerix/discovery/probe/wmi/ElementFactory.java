/*
 * Builds CIM model elements in a ModelInstance from WMI query results held as WmiObject instances.
 * Most toX methods construct one element, attach it to its WmiObject with setManagedElement, pass
 * both to CimUtil.populate, then copy or reshape selected WMI properties, often into custom
 * attributes. toChassis, toIDEController, toScsiController and toLogicalDisk first ask
 * getExistingElement, so converting the same WmiObject again returns the element already attached
 * to it. toLanEndpoint and toSoftware use setDefaultProperties instead of populate, and
 * toIpProtocolEndpoints returns several endpoints without attaching any of them to the WmiObject.
 * Some numeric parse failures are caught and skipped, while others propagate out of the method
 * after the element has already been attached.
 */
package com.fennerix.discovery.probe.wmi;

import com.fennerix.cim.application.bios.BIOSElement;
import com.fennerix.cim.application.deploymentmodel.SoftwareElement;
import com.fennerix.cim.application.deploymentmodel.SoftwareFeature;
import com.fennerix.cim.application.installedproduct.InstalledProduct;
import com.fennerix.cim.core.collection.ConcreteCollection;
import com.fennerix.cim.core.coreelements.EnabledLogicalElement;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.core.coreelements.ManagedSystemElement;
import com.fennerix.cim.core.productfru.Product;
import com.fennerix.cim.core.service.ProtocolService;
import com.fennerix.cim.core.service.Service;
import com.fennerix.cim.core.settings.ConfigurationData;
import com.fennerix.cim.device.controller.IDEController;
import com.fennerix.cim.device.controller.USBController;
import com.fennerix.cim.device.processor.Processor;
import com.fennerix.cim.device.protocolcontroller.SCSIProtocolController;
import com.fennerix.cim.device.storagedevices.DiskDrive;
import com.fennerix.cim.device.storageextents.DiskPartition;
import com.fennerix.cim.device.storageextents.LogicalDisk;
import com.fennerix.cim.device.usb.USBDevice;
import com.fennerix.cim.network.protocolendpoints.IPProtocolEndpoint;
import com.fennerix.cim.network.protocolendpoints.LANEndpoint;
import com.fennerix.cim.physical.package_.Card;
import com.fennerix.cim.physical.package_.Chassis;
import com.fennerix.cim.policy.PolicyGroup;
import com.fennerix.cim.system.fileelements.DataFile;
import com.fennerix.cim.system.fileelements.Directory;
import com.fennerix.cim.system.fileelements.FileSystem;
import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.cim.system.time.TimeZone;
import com.fennerix.cim.user.account.Account;
import com.fennerix.cim.user.group.Group;
import com.fennerix.discovery.ProbeUtil;
import com.fennerix.discovery.SID;
import com.fennerix.model.CachingModelInstanceImpl;
import com.fennerix.model.ModelInstance;
import com.fennerix.validation.ip.IPAddressValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ElementFactory {

	/**
	 * Lookup from chassis type code to display text, filled once by the static block below and
	 * read only by toChassis. A code outside 1 to 24 has no entry, so its description lookup
	 * yields null.
	 */
	public static final Map<Integer, String> chassiTypes = new HashMap<Integer, String>();
	
	static {
		chassiTypes.put(1, "Other");
		chassiTypes.put(2, "Unknown");
		chassiTypes.put(3, "Desktop");
		chassiTypes.put(4, "Low Profile Desktop");
		chassiTypes.put(5, "Pizza Box");
		chassiTypes.put(6, "Mini Tower");
		chassiTypes.put(7, "Tower");
		chassiTypes.put(8, "Portable");
		chassiTypes.put(9, "Laptop");
		chassiTypes.put(10, "Notebook");
		chassiTypes.put(11, "Hand Held");
		chassiTypes.put(12, "Docking Station");
		chassiTypes.put(13, "All in One");
		chassiTypes.put(14, "Sub Notebook");
		chassiTypes.put(15, "Space-Saving");
		chassiTypes.put(16, "Lunch Box");		
		chassiTypes.put(17, "Main System Chassis");
		chassiTypes.put(18, "Expansion Chassis");
		chassiTypes.put(19, "SubChassis");
		chassiTypes.put(20, "Bus Expansion Chassis");
		chassiTypes.put(21, "Peripheral Chassis");
		chassiTypes.put(22, "Storage Chassis");
		chassiTypes.put(23, "Rack Mount Chassis");
		chassiTypes.put(24, "Sealed-Case PC");		
	}

	/**
	 * Returns the element already attached to obj, or null when none is attached so the caller
	 * creates a new one. The match uses exact class equality, so an attached subclass of klass is
	 * treated as a different type. For example, a WmiObject already holding a Chassis and asked
	 * for a LogicalDisk throws a RuntimeException instead of returning either element.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends ManagedElement> T getExistingElement(WmiObject obj, Class<T> klass) {
		if (obj.getManagedElement() != null) {
			// check if the object already has an element... if so, make sure it is of the same type
			if (!Objects.equals(obj.getManagedElement().getClass(), klass)) {
				throw new RuntimeException("Trying to create elements of different types from same WmiObject: " + obj.getManagedElement().getClass() + " != " + klass);
			}
			return (T)obj.getManagedElement();
		}
		return null;
	}
	
	/**
	 * Lighter alternative to CimUtil.populate that copies only four WMI values, each only when it
	 * is non-null, and returns the same retVal so callers can chain or cast it. Returns null when
	 * retVal is null. The order matters: the class name is written after Name, so when both exist
	 * the element name ends up as the WMI class name. Name survives only when getClassName returns
	 * null.
	 */
	protected static ManagedElement setDefaultProperties(ModelInstance ii, WmiObject obj, ManagedElement retVal) {
		String temp = null;

		if ( retVal == null ) { return null; }
		if( (temp = obj.getPropertyValue("Name")) != null )
			retVal.setElementName(temp);
		if( (temp = obj.getClassName()) != null )
			retVal.setElementName(temp);
		if( (temp = obj.getPropertyValue("Caption")) != null )
			retVal.setCaption(temp);
		if( (temp = obj.getPropertyValue("Description")) != null )
			retVal.setDescription(temp);
		
		return retVal;
	}
	
	/**
	 * Builds an account whose UserID is the SID string, passing null to the setter when SID is
	 * absent. A SID is parsed only when present, and sidType is stored only when SID.getType gives
	 * a value. Disabled "false" sets enabled state 2 and "true" sets 3, both ignoring case. Any
	 * other value, or none, leaves the state as populate left it. A LocalAccount of "true"
	 * replaces the whole descriptions set with one entry.
	 */
	public static Account toAccount(
			ModelInstance ii, WmiObject obj
	) {
		Account retVal = new Account(ii);
		obj.setManagedElement(retVal);
		
		CimUtil.populate(retVal, obj);
		retVal.setUserID(obj.getPropertyValue("SID"));
		if(obj.getPropertyValue("SID") != null) {
			SID sid = new SID(obj.getPropertyValue("SID"));
			String sidType = sid.getType();
			if (sidType != null) retVal.setCustomAttribute("sidType", sidType);
		}
		String disabled = obj.getPropertyValue("Disabled");
		if (disabled != null && disabled.compareToIgnoreCase("false") == 0) {
			retVal.setEnabledState(2);
		} else if (disabled != null && disabled.compareToIgnoreCase("true") == 0) {
			retVal.setEnabledState(3);
		}
		if (obj.getPropertyValue("FullName") != null) {
			ProbeUtil.setCustomAttribute(retVal, "fullName", obj.getPropertyValue("FullName"));
		}
		if (obj.getPropertyValue("LocalAccount") != null && obj.getPropertyValue("LocalAccount").compareToIgnoreCase("true") == 0) {
			retVal.setDescriptions(new HashSet<String>(Collections.singletonList("Local Account")));
		}
		if (obj.getPropertyValue("Domain") != null) {
			ProbeUtil.setCustomAttribute(retVal, "domain", obj.getPropertyValue("Domain"));
		}
		if (obj.getPropertyValue("LocalAccount") != null) {
			// Boolean.parseBoolean gives true only for "true" in any case, so values such as "yes"
			// or "1" are stored as false.
			ProbeUtil.setCustomAttribute(retVal, "localAccount", Boolean.parseBoolean(obj.getPropertyValue("LocalAccount")));
		}		
		
		return retVal;
	}

	/**
	 * Stores the full BIOSVersion array as one list-valued custom attribute. When the array is
	 * absent, the attribute is not set at all.
	 */
	public static BIOSElement toBIOSElement(
			ModelInstance ii, WmiObject obj
	) {
		BIOSElement retVal = new BIOSElement(ii);
		obj.setManagedElement(retVal);
		
		CimUtil.populate(retVal, obj);
		List<String> biosVersions = obj.getPropertyValueAsArray("BIOSVersion");
		if (biosVersions != null) {
			retVal.setCustomAttribute("bIOSVersion", biosVersions);
		}
		
		return retVal;
	}
	
	/**
	 * When the Product property is absent, setModel receives null, replacing whatever populate may
	 * have placed in the model field.
	 */
	public static Card toCard(
			ModelInstance ii, WmiObject obj
	) {
		Card retVal = new Card(ii);
		obj.setManagedElement(retVal);
		
		CimUtil.populate(retVal, obj);
		
		// Trim surrounding whitespace from the product
		String product = obj.getPropertyValue("Product");
		retVal.setModel(product != null ? product.trim() : null);
		
		return retVal;
	}
	
	
	/**
	 * Idempotent per WmiObject: a second call returns the chassis created by the first call,
	 * without populating it again.
	 */
	public static Chassis toChassis(
			ModelInstance ii, WmiObject obj
	) {
		Chassis retVal = getExistingElement(obj, Chassis.class);
		if ( retVal != null ) return retVal;
		
		retVal = new Chassis(ii);
		obj.setManagedElement(retVal);
		
		CimUtil.populate(retVal, obj, true, true);
						
		// Written after populate, so this fixed element name always wins over any populated value.
		retVal.setElementName("SystemEnclosure");
		
		// Only the first type the collection yields is used. Package type and description are
		// filled only when still null, so values from populate take precedence. For example, types
		// {9} with both fields empty give package type 9 and the description "Laptop".
		if (retVal.getChassisTypes() != null && !retVal.getChassisTypes().isEmpty()) {
			Integer chassisType = retVal.getChassisTypes().iterator().next();
			String chassiTypeDescription = chassiTypes.get(chassisType);
			if (retVal.getChassisPackageType() == null) {
				retVal.setChassisPackageType(chassisType);
			}
			if (retVal.getChassisTypeDescription() == null) {
				retVal.setChassisTypeDescription(chassiTypeDescription);
			}
		}		
		
		return retVal;
	}

	/**
	 * Builds the computer system. The enabled state is forced to ENABLED whatever WMI reports, and
	 * "GenericSystem" is used as the element name when populate left none.
	 */
	public static ComputerSystem toComputerSystem(
			ModelInstance ii, WmiObject obj
	) { 
		ComputerSystem retVal = new ComputerSystem(ii);
		obj.setManagedElement(retVal);
		
		CimUtil.populate(retVal, obj);

		String temp = null;
		
		List<String> roles = null;
		if ( (roles = obj.getPropertyValueAsArray("Roles")) != null) {
			// Copying into a HashSet collapses duplicate role names and drops their order.
			retVal.setRoles(new HashSet<String>(roles));
		}
		if((temp = obj.getPropertyValue("AutomaticManagedPagefile")) != null) {
			try { retVal.setCustomAttribute("automaticManagedPagefile", Boolean.parseBoolean(temp)); } catch (Exception e) {};
		}
		// Status strings are matched exactly and case-sensitively. A value outside the seven
		// listed, such as "Error", adds no operational status.
		if( (temp = obj.getPropertyValue("Status")) != null)
			if(temp.equals("OK"))
				retVal.addOperationalStatus(ManagedSystemElement.OperationalStatus_Enum.OK.getValue());
			else if(temp.equals("Degraded"))
				retVal.addOperationalStatus(ManagedSystemElement.OperationalStatus_Enum.DEGRADED.getValue());
			else if(temp.equals("Unknown"))
				retVal.addOperationalStatus(ManagedSystemElement.OperationalStatus_Enum.UNKNOWN.getValue());
			else if(temp.equals("Pred Fail"))
				retVal.addOperationalStatus(ManagedSystemElement.OperationalStatus_Enum.PREDICTIVE_FAILURE.getValue());
			else if(temp.equals("Starting"))
				retVal.addOperationalStatus(ManagedSystemElement.OperationalStatus_Enum.STARTING.getValue());
			else if(temp.equals("Stopping"))
				retVal.addOperationalStatus(ManagedSystemElement.OperationalStatus_Enum.STOPPING.getValue());
			else if(temp.equals("Service"))
				retVal.addOperationalStatus(ManagedSystemElement.OperationalStatus_Enum.IN_SERVICE.getValue());
		retVal.setEnabledState(EnabledLogicalElement.EnabledState_Enum.ENABLED.getValue());

		if (retVal.getElementName() == null) {
			retVal.setElementName("GenericSystem");
		}	
		
		if((temp = obj.getPropertyValue("HypervisorPresent")) != null) {
			try { retVal.setCustomAttribute("hypervisorPresent", Boolean.parseBoolean(temp)); } catch (Exception e) {};
		}

		if ((temp = obj.getPropertyValue("Domain")) != null) {
			retVal.setCustomAttribute("domain", temp);
		}

		// keep the name and domain as reported by WMI in separate attributes
		if (retVal.getName() != null) {
			retVal.setCustomAttribute("wmiName", retVal.getName());
		}
		if (retVal.getCustomAttribute("domain") != null) {
			retVal.setCustomAttribute("wmiDomain", retVal.getCustomAttribute("domain"));
		}
		
		if ((temp = obj.getPropertyValue("Model")) != null) {
			ProbeUtil.setCustomAttribute(retVal, "systemmodel", temp.trim());
		}
		
		List<String> oemModels=null;
        // Each OEM string becomes its own identifying description, in array order.
        if ( (oemModels = obj.getPropertyValueAsArray("OEMStringArray")) != null ) {
                for (String model : oemModels) {
					retVal.addIdentifyingDescriptions(model);
                }
        }		
		
		return retVal;
	}

	/**
	 * Plain conversion: the page file gets only what CimUtil.populate supplies.
	 */
	public static DataFile toPageFile(ModelInstance ii, WmiObject obj) {
		DataFile retVal = new DataFile(ii);
		obj.setManagedElement(retVal);
		
		CimUtil.populate(retVal, obj);
		
		return retVal;
	}
	
	/**
	 * Represents a file share as a Directory. The element name is fixed to "FileShare" after
	 * populate, and the share path is kept as a custom attribute when present.
	 */
	public static Directory toDirectoryFromShare(ModelInstance ii, WmiObject obj) {
		Directory retVal = new Directory(ii);
		obj.setManagedElement(retVal);		
		CimUtil.populate(retVal, obj);		
		retVal.setElementName("FileShare");
		if (obj.getPropertyValue("Path") != null) {
			ProbeUtil.setCustomAttribute(retVal, "path", obj.getPropertyValue("Path"));
		}
		return retVal;
	}
	
	/**
	 * cdromScsiPortOffset must be non-null, because its intValue is read unconditionally.
	 * Controller type, label, bus number and device ID are set only for disks whose PNPDeviceID
	 * contains "virtual", and only for SCSI or IDE interfaces.
	 */
	public static DiskDrive toDiskDrive(
			ModelInstance ii, WmiObject obj, Integer cdromScsiPortOffset
	) {
		DiskDrive retVal = new DiskDrive(ii);
		obj.setManagedElement(retVal);
		
		CimUtil.populate(retVal, obj);
		
		// The property names here are lower-case, unlike the other WMI names. Each entry must
		// parse as an int, or a NumberFormatException escapes and leaves a partly filled element
		// attached to obj.
		List<String> capabilities = obj.getPropertyValueAsArray("capabilities");
		if (capabilities != null && !capabilities.isEmpty()) {
			for (String capability : capabilities) {
				retVal.addCapabilities(Integer.parseInt(capability));
			}
		}
		
		List<String> capabilityDescriptions = obj.getPropertyValueAsArray("capabilityDescriptions");
		if (capabilityDescriptions != null && !capabilityDescriptions.isEmpty()) {
			for (String capabilityDescription : capabilityDescriptions) {
				retVal.addCapabilityDescriptions(capabilityDescription);
			}
		}		
		
		// These eight raw SCSI and identity values are copied whether or not they are present. The
		// virtual-disk block below derives the controller fields from the same values.
		ProbeUtil.setCustomAttribute(retVal, "sCSIBus", obj.getPropertyValue("SCSIBus"));
		ProbeUtil.setCustomAttribute(retVal, "sCSILogicalUnit", obj.getPropertyValue("SCSILogicalUnit"));
		ProbeUtil.setCustomAttribute(retVal, "sCSIPort", obj.getPropertyValue("SCSIPort"));
		ProbeUtil.setCustomAttribute(retVal, "sCSITargetId", obj.getPropertyValue("SCSITargetId"));		
		ProbeUtil.setCustomAttribute(retVal, "interfaceType", obj.getPropertyValue("InterfaceType"));
		ProbeUtil.setCustomAttribute(retVal, "serialNumber", obj.getPropertyValue("SerialNumber"));
		ProbeUtil.setCustomAttribute(retVal, "model", obj.getPropertyValue("Model"));
		ProbeUtil.setCustomAttribute(retVal, "deviceID", obj.getPropertyValue("DeviceID"));
		
		// Virtual SCSI disks are identified by their caption; for these the logical unit is used
		// instead of the target id to label the disk on its controller
		boolean windowsBugExists = false;
		// The caption check ignores case, so any caption containing that phrase selects the
		// logical unit instead of the target id.
		if (retVal.getCaption() != null && retVal.getCaption().toLowerCase().contains("msft virtual disk scsi disk")) {
			windowsBugExists = true;
		}
	
		// offset subtracted from the scsi port to get the controller bus number
		int diskScsiPortOffset = 2;
		
		// The effective offset is the smaller of 2 and cdromScsiPortOffset. An offset of 0 gives
		// 0, 1 gives 1, and 5 gives 2.
		if (cdromScsiPortOffset.intValue() == 0) { diskScsiPortOffset=0;  } // no offset adjustment if cdrom is on 0
		if (cdromScsiPortOffset.intValue() < diskScsiPortOffset) { diskScsiPortOffset=cdromScsiPortOffset; } // offset is at most the cdrom port
		
		String pnpDeviceId = obj.getPropertyValue("PNPDeviceID");
		String interfaceType = obj.getPropertyValue("InterfaceType");
		
		// Matching runs on the lower-cased PNP id, so "VIRTUAL" also qualifies. An absent
		// interface type skips the whole block.
		if (pnpDeviceId != null && interfaceType != null && pnpDeviceId.toLowerCase().matches(".*virtual.*")) {
			String scsiPort = obj.getPropertyValue("SCSIPort") != null ? obj.getPropertyValue("SCSIPort").toString() : null;
			String scsiTargetId = obj.getPropertyValue("SCSITargetId") != null ? obj.getPropertyValue("SCSITargetId").toString() : null;
			String scsiLogicalUnit = obj.getPropertyValue("SCSILogicalUnit");
			// The digit-only checks keep non-numeric port or target values out of parseInt. Digit
			// strings too long for an int would still throw.
			Integer controllerBusNumber = (scsiPort != null && scsiPort.matches("[0-9]+")) ? Integer.parseInt(scsiPort) : null;
			Integer controllerUnitNumberOnBus = (scsiTargetId != null && scsiTargetId.matches("[0-9]+")) ? Integer.parseInt(scsiTargetId) : null;
			if (controllerBusNumber != null && controllerUnitNumberOnBus != null) {
				String interfaceTypeLowerCase = interfaceType.toLowerCase();
				// For example, with an offset of 2, SCSIPort 3, SCSITargetId 1 and an ordinary
				// caption, the label is "SCSI(1:1)", the bus is 1 and the device ID becomes "1". A
				// virtual-disk caption uses SCSILogicalUnit in place of the target id.
				if (interfaceTypeLowerCase.equals("scsi")) {
					ProbeUtil.setCustomAttribute(retVal, "controllerType", "SCSI");
					if (windowsBugExists) {
						ProbeUtil.setCustomAttribute(retVal, "controllerLabel", "SCSI" + "(" + (controllerBusNumber.intValue() - diskScsiPortOffset) + ":" + scsiLogicalUnit + ")");
						ProbeUtil.setCustomAttribute(retVal, "controllerBusNumber", controllerBusNumber.intValue() - diskScsiPortOffset);
						retVal.setDeviceID(scsiLogicalUnit);
					} else {
						ProbeUtil.setCustomAttribute(retVal, "controllerLabel", "SCSI" + "(" + (controllerBusNumber.intValue() - diskScsiPortOffset) + ":" + scsiTargetId + ")");
						ProbeUtil.setCustomAttribute(retVal, "controllerBusNumber", controllerBusNumber.intValue() - diskScsiPortOffset);
						retVal.setDeviceID(scsiTargetId);
					}
				} else if (interfaceTypeLowerCase.equals("ide")) {
					ProbeUtil.setCustomAttribute(retVal, "controllerType", "IDE");
					ProbeUtil.setCustomAttribute(retVal, "controllerLabel", "IDE" + "(" + scsiPort + ":" + scsiTargetId + ")");
					ProbeUtil.setCustomAttribute(retVal, "controllerBusNumber", controllerBusNumber);
					retVal.setDeviceID(scsiTargetId);					
				}
			}
		}		
		
		
		return retVal;
	}
	
	public static DiskPartition toDiskPartition(
			ModelInstance ii, WmiObject obj
	) {
		DiskPartition retVal = new DiskPartition(ii);
		obj.setManagedElement(retVal);
		
		CimUtil.populate(retVal, obj);
		
		String temp = null;
		// A reported NumberOfBlocks leaves the block fields as populate set them. Only without it
		// is Size used, as a count of 1-byte blocks, so Size 1048576 gives 1048576 blocks of size
		// 1. A non-numeric Size throws.
		if( (temp = obj.getPropertyValue("NumberOfBlocks")) != null )
			;
		else if( (temp = obj.getPropertyValue("Size")) != null ) {
			retVal.setNumberOfBlocks(Long.parseLong(temp));
			retVal.setBlockSize((long) 1);
		}
		if ((temp = obj.getPropertyValue("Type")) != null) 
			retVal.setPurpose(temp);
		
		return retVal;
	}
	
	public static FileSystem toFileSystem(
			ModelInstance ii, WmiObject obj
	) {
		FileSystem retVal = new FileSystem(ii);
		obj.setManagedElement(retVal);
		
		CimUtil.populate(retVal, obj, true, true);
		
		String temp = null;
		// DriveType 1 to 6 sets the local flag, and 2 to 6 also set a readable drive type. Network
		// drives are the only ones marked non-local. Values 0 or above 6 set nothing, and a
		// non-numeric value is caught and ignored.
		if ((temp = obj.getPropertyValue("DriveType")) != null) {
			try {
				int drivetype = Integer.valueOf(Integer.parseInt(temp));
				switch (drivetype) {
					case  1 : ProbeUtil.setCustomAttribute(retVal, "local", true);  break; // 1 UNKNOWN 
					case  2 : ProbeUtil.setCustomAttribute(retVal, "local", true); ProbeUtil.setCustomAttribute(retVal, "driveTypeString", "Removable Disk"); break; // 2 REMOVABLE_DISK
					case  3 : ProbeUtil.setCustomAttribute(retVal, "local", true); ProbeUtil.setCustomAttribute(retVal, "driveTypeString", "Local Disk");  break; // 3 FIXED_DISK
					case  4 : ProbeUtil.setCustomAttribute(retVal, "local", false); ProbeUtil.setCustomAttribute(retVal, "driveTypeString", "Network Drive"); break; // 4 NETWORK_DRIVE
					case  5 : ProbeUtil.setCustomAttribute(retVal, "local", true); ProbeUtil.setCustomAttribute(retVal, "driveTypeString", "Compact Disk"); break; // 5 COMPACT_DISK
					case  6 : ProbeUtil.setCustomAttribute(retVal, "local", true); ProbeUtil.setCustomAttribute(retVal, "driveTypeString", "RAM Disk"); break; // 6 RAM_DISK
				}
			} catch (Exception e) {}; 
		}
		
		
		// These writes come after populate, so they override it. VolumeName becomes the name and
		// DeviceID becomes the root. FreeSpace, MaximumComponentLength and Size are parsed without
		// a guard, so a non-numeric value throws.
		if( (temp = obj.getPropertyValue("FileSystem")) != null)
			retVal.setFileSystemType(temp);
		if( (temp = obj.getPropertyValue("Compressed")) != null)
			retVal.setCompressionMethod(temp);
		if ( (temp = obj.getPropertyValue("FreeSpace")) != null )
			retVal.setAvailableSpace(Long.parseLong(temp));
		if ( (temp = obj.getPropertyValue("MaximumComponentLength")) != null )
			retVal.setMaxFileNameLength(Long.parseLong(temp));
		if( (temp = obj.getPropertyValue("Size")) != null )
			retVal.setFileSystemSize(Long.parseLong(temp));		
		if( (temp = obj.getPropertyValue("VolumeName")) != null )
			retVal.setName(temp);
		if( (temp = obj.getPropertyValue("Caption")) != null )
			retVal.setCaption(temp);
		if( (temp = obj.getPropertyValue("DeviceID")) != null )
			retVal.setRoot(temp);
		
		// we want to have drive letters end with a backslash 
		if ((retVal.getRoot() != null) && !retVal.getRoot().isEmpty() && !retVal.getRoot().endsWith("\\")) {
			retVal.setRoot(retVal.getRoot() + "\\");
		}
		
		return retVal;
	}
	
	/**
	 * Same SID, Domain and LocalAccount handling as toAccount, except that the raw SID goes into
	 * the "sid" custom attribute instead of the user ID.
	 */
	public static Group toGroup(
			ModelInstance ii, WmiObject obj
	) {
		Group retVal = new Group(ii);
		obj.setManagedElement(retVal);
		
		CimUtil.populate(retVal, obj);
		
		ProbeUtil.setCustomAttribute(retVal, "sid", obj.getPropertyValue("SID"));
		if (obj.getPropertyValue("SID") != null) {
			SID sid = new SID(obj.getPropertyValue("SID"));
			String sidType = sid.getType();
			if (sidType != null) retVal.setCustomAttribute("sidType", sidType);
		}
		if (obj.getPropertyValue("Domain") != null) {
			ProbeUtil.setCustomAttribute(retVal, "domain", obj.getPropertyValue("Domain"));
		}		
		if (obj.getPropertyValue("LocalAccount") != null) {
			ProbeUtil.setCustomAttribute(retVal, "localAccount", Boolean.parseBoolean(obj.getPropertyValue("LocalAccount")));
		}
		
		return retVal;
	}
	
	
	/**
	 * Reuses an IDE controller already attached to obj, so several disks referring to the same
	 * WmiObject share one controller element.
	 */
	public static IDEController toIDEController(
			CachingModelInstanceImpl ii, WmiObject obj
	) {
		IDEController retVal = getExistingElement(obj, IDEController.class);
		if ( retVal != null ) return retVal;
		
		retVal = new IDEController(ii);
		obj.setManagedElement(retVal);
		CimUtil.populate(retVal, obj, true, true);
		return retVal;
	}
	
	
	/**
	 * Same reuse rule as toIDEController, for SCSI protocol controllers.
	 */
	public static SCSIProtocolController toScsiController(
			CachingModelInstanceImpl ii, WmiObject obj
	) {
		SCSIProtocolController retVal = getExistingElement(obj, SCSIProtocolController.class);
		if ( retVal != null ) return retVal;
		
		retVal = new SCSIProtocolController(ii);
		obj.setManagedElement(retVal);
		CimUtil.populate(retVal, obj, true, true);
		return retVal;
	}
	

	/**
	 * Name, product name and vendor are fixed constants here, not read from WMI. The version
	 * prefers svcVersion and falls back to Version, so svcVersion "11.1" and Version "9.11" give
	 * "11.1". The svcKBFWLink value becomes the description.
	 */
	public static InstalledProduct toInstalledProductFromIERegistryKey(ModelInstance ii, WmiObject obj) {
		InstalledProduct retVal = new InstalledProduct(ii);		
		obj.setManagedElement(retVal);
		CimUtil.populate(retVal, obj);
		
		String MkEnabled = obj.getPropertyValue("MkEnabled");
		String version = obj.getPropertyValue("Version");
		String Build = obj.getPropertyValue("Build");
		String IntegratedBrowser = obj.getPropertyValue("IntegratedBrowser");
		String W2kVersion = obj.getPropertyValue("W2kVersion");
		String svcKBFWLink = obj.getPropertyValue("svcKBFWLink");
		String svcVersion = obj.getPropertyValue("svcVersion");
		String svcUpdateVersion = obj.getPropertyValue("svcUpdateVersion");
		String svcKBNumber = obj.getPropertyValue("svcKBNumber");
				
		String productVersion = svcVersion != null ? svcVersion : version;
		String productName = "Internet Explorer";
		String productVendor = "Microsoft";
	
		if (productVersion != null) {retVal.setProductVersion(productVersion);}
		if (productName != null) {retVal.setName(productName); retVal.setProductName(productName); }
		if (productVendor != null) {retVal.setProductVendor(productVendor); }
		if (svcKBFWLink != null) {retVal.setDescription(svcKBFWLink); }	
		
		return retVal;
	}
	
	/**
	 * Builds an installed product from an uninstall registry entry. Name, version and vendor are
	 * taken from DisplayName, DisplayVersion and Publisher, each possibly null.
	 */
	public static InstalledProduct toInstalledProductFromFromRegistryKey(ModelInstance ii, WmiObject obj) {
		InstalledProduct retVal = new InstalledProduct(ii);		
		obj.setManagedElement(retVal);
		CimUtil.populate(retVal, obj);		
		
		retVal.setName(obj.getPropertyValue("DisplayName"));
		retVal.setProductVersion(obj.getPropertyValue("DisplayVersion"));
		retVal.setProductVendor(obj.getPropertyValue("Publisher"));
		
		// The greedy leading group makes the last KB number in the name win. For example, "Update
		// for KB111 and KB222" yields "KB222".
		Pattern kbPattern = Pattern.compile(".*(KB[0-9]+).*");
		Matcher m = retVal.getName() != null ? kbPattern.matcher(retVal.getName()) : null;
		String productIdentifyingNumber = m != null && m.matches() ? m.group(1) : null;
		if (productIdentifyingNumber != null) retVal.setProductIdentifyingNumber(productIdentifyingNumber);
		
		String description = null;
		// The description falls back in order from URLInfoAbout to URLUpdateInfo to HelpLink. The
		// first non-null value is used, even if it is empty.
		if ((description = obj.getPropertyValue("URLInfoAbout")) == null) { description = obj.getPropertyValue("URLUpdateInfo"); }
		if (description == null) { description = obj.getPropertyValue("HelpLink"); }
		
		if (description != null) { retVal.setDescription(description); }
		
		// A path matching the uninstall key pattern replaces any KB number found in the name,
		// case-insensitively. For example, "...\CurrentVersion\Uninstall\AppKey\Sub" gives
		// "AppKey". Without a match, the KB number from the name stays.
		if (obj.getPath() != null) {
			Pattern pattern = Pattern.compile(".*\\\\CurrentVersion\\\\Uninstall\\\\([^\\\\]+).*", Pattern.CASE_INSENSITIVE);
			m = pattern.matcher(obj.getPath());
			productIdentifyingNumber = null;
			if (m.matches()) {
				productIdentifyingNumber = m.group(1).trim();
				retVal.setProductIdentifyingNumber(productIdentifyingNumber);
			}
		}
		
		return retVal;
	}

	/**
	 * Builds an installed hotfix. Name, product name and identifying number all take HotFixID, the
	 * system ID takes CSName, and the four fix details are kept as custom attributes.
	 */
	public static InstalledProduct toInstalledProductFromQuickFixEngineering(ModelInstance ii, WmiObject obj) {
		InstalledProduct product = new InstalledProduct(ii);		
		obj.setManagedElement(product);
		CimUtil.populate(product, obj);		
		
		// build description
		if (product.getCaption() != null) {
			// The caption is merged into the description: "Update" with caption "X" becomes
			// "Update (X)", while a null or empty description becomes just "X".
			String desc = product.getDescription();
			if (desc == null) desc = "";
			desc = desc.isEmpty() ? product.getCaption() : desc + " (" + product.getCaption() + ")";
			product.setDescription(desc); // replace description
		}
	
		product.setName(obj.getPropertyValue("HotFixID"));
		product.setElementName("HotFix");
		product.setCustomAttribute("updateType", "System");
		product.setSystemID(obj.getPropertyValue("CSName"));
		product.setProductIdentifyingNumber(obj.getPropertyValue("HotFixID"));		
		product.setProductName(obj.getPropertyValue("HotFixID"));
		
		ProbeUtil.setCustomAttribute(product, "FixComments", obj.getPropertyValue("FixComments"));
		ProbeUtil.setCustomAttribute(product, "InstalledOn", obj.getPropertyValue("InstalledOn"));
		ProbeUtil.setCustomAttribute(product, "InstalledBy", obj.getPropertyValue("InstalledBy"));
		ProbeUtil.setCustomAttribute(product, "ServicePackInEffect", obj.getPropertyValue("ServicePackInEffect"));		
		
		return product;
	}
	
	/**
	 * Skips CimUtil.populate, so the product carries only these four WMI values.
	 */
	public static InstalledProduct toInstalledProductFromSoftwareFeature(ModelInstance ii, WmiObject obj) {
		InstalledProduct product = new InstalledProduct(ii);		
		obj.setManagedElement(product);
		
		product.setName(obj.getPropertyValue("ProductName"));
		product.setProductName(obj.getPropertyValue("ProductName"));
		product.setProductVersion(obj.getPropertyValue("Version"));
		product.setProductVendor(obj.getPropertyValue("Vendor"));
		
		return product;
	}	
	
	/**
	 * Produces one endpoint per usable address, using the address as its instance ID. None of the
	 * endpoints is attached to obj. Addresses rejected by the validator do not advance the mask
	 * iterator, so if the first address is rejected, the second address takes the first mask.
	 */
	public static Collection<IPProtocolEndpoint> toIpProtocolEndpoints(
			ModelInstance ii, WmiObject obj
	) {
		Collection<IPProtocolEndpoint> retVal = new ArrayList<IPProtocolEndpoint>();
		
		// Each kept address takes the next entry of IPSubnet in order. Once that list runs out,
		// later addresses get no mask or prefix. An absent IPSubnet gives no masks at all.
		List<String> masks = obj.getPropertyValueAsArray("IPSubnet");
		Iterator<String> maskit = masks != null ? masks.iterator() : Collections.<String>emptyIterator();
		List<String> addresses = obj.getPropertyValueAsArray("IPAddress");
		
		for( String address : addresses != null ? addresses : Collections.<String>emptyList()  ) {
						
			if (!IPAddressValidator.get().isValidNonLoopbackIP(address)) continue;
 
			IPProtocolEndpoint ipv = new IPProtocolEndpoint(ii);
			ipv.setInstanceID(address);
	
			// get the next prefix/subnet
			String subnetOrPrefix = null;
			if(maskit.hasNext()) { subnetOrPrefix = maskit.next();  }
			
			// address origin from the DHCP flag
			String temp = null;
			// DHCPEnabled is a single adapter-wide flag, so every endpoint from this object gets
			// the same origin. When the flag is absent, no origin is set.
			if( (temp = obj.getPropertyValue("DHCPEnabled")) != null ) {
				if (temp.equalsIgnoreCase("TRUE")) {				
						ipv.setAddressOrigin(IPProtocolEndpoint.AddressOrigin_Enum.DHCP.getValue());
				} else {
					ipv.setAddressOrigin(IPProtocolEndpoint.AddressOrigin_Enum.STATIC.getValue());
				}
			}

			// determine if IPV4 or IPV6
			if ( IPAddressValidator.get().isValidNonLoopbackIPv4(address)) {
				ipv.setIPv4Address(address);
				ipv.setProperty("elementLabel", "IPv4");
				if (subnetOrPrefix != null) {
					ipv.setSubnetMask(subnetOrPrefix);
				}
			}  else {
				ipv.setIPv6Address(address);
				ipv.setProperty("elementLabel", "IPv6");
				if (subnetOrPrefix != null) {
					try {
						ipv.setPrefixLength(Integer.parseInt(subnetOrPrefix));
					} catch (NumberFormatException e) { /* do nothing */};
				}
			}
			
			retVal.add(ipv);
		}
		
		return retVal;
	}
	
	
	/**
	 * Uses setDefaultProperties rather than populate, then copies class names and the MAC address
	 * when present.
	 */
	public static LANEndpoint toLanEndpoint(
			ModelInstance ii, WmiObject obj
	) {
		LANEndpoint retVal = new LANEndpoint(ii);
		obj.setManagedElement(retVal);
		
		setDefaultProperties(ii, obj, retVal);
		
		String temp = null;
		
		if ( (temp = obj.getPropertyValue("CreationClassName")) != null ) {
			retVal.setCreationClassName(temp);
		}		
		if ( (temp = obj.getPropertyValue("SystemCreationClassName")) != null ) {
			retVal.setSystemCreationClassName(temp);
		}
		if ((temp = obj.getPropertyValue("MACAddress")) != null) {
			retVal.setMACAddress(temp);
		}
		
		Boolean physicalAdapter = null;
		// An explicit PhysicalAdapter value always wins. Otherwise, a PNP id starting with "ROOT"
		// (case-sensitive) or a manufacturer equal to that vendor name ignoring case means not
		// physical, and anything else counts as physical. Every branch assigns a value, so the
		// attribute below is always written.
		if ((temp = obj.getPropertyValue("PhysicalAdapter")) != null) {
			physicalAdapter = Boolean.parseBoolean(temp);
		} else if (
				(temp = obj.getPropertyValue("PNPDeviceID")) != null
				&&
				(temp.startsWith("ROOT"))				
		) {
			physicalAdapter = false;
		} else if (
				(temp = obj.getPropertyValue("Manufacturer")) != null
				&&
				(temp.equalsIgnoreCase("Microsoft"))				
		) {
			physicalAdapter = false;
		} else {
			physicalAdapter = true;
		}			
		
		if (physicalAdapter != null) {
			ProbeUtil.setCustomAttribute(retVal, "PhysicalAdapter", physicalAdapter);
		}
		
		return retVal;
	}
	
	/**
	 * Idempotent per WmiObject, like toChassis. Sizes are expressed as blocks of one byte.
	 */
	public static LogicalDisk toLogicalDisk(
			ModelInstance ii, WmiObject obj
	) {
		LogicalDisk retVal = getExistingElement(obj, LogicalDisk.class);
		if ( retVal != null ) return retVal;
		
		retVal = new LogicalDisk(ii);
		obj.setManagedElement(retVal);
		
		CimUtil.populate(retVal, obj);
		
		String temp = null;
		retVal.setBlockSize((long) 1);
		// Size is parsed without a guard, so a non-numeric value throws. A failing FreeSpace
		// parse, by contrast, is caught and leaves freeSpace unset.
		if ( (temp = obj.getPropertyValue("Size")) != null ) {
			retVal.setNumberOfBlocks(Long.parseLong(temp));
		}
		try {
			if( (temp = obj.getPropertyValue("FreeSpace")) != null ) {
				ProbeUtil.setCustomAttribute(retVal, "freeSpace", Long.parseLong(temp));
			}
		} catch (Exception e) {};
		
		// device IDs end with a trailing backslash
		if (retVal.getDeviceID() != null && !retVal.getDeviceID().endsWith("\\")) {
			retVal.setDeviceID(retVal.getDeviceID() + "\\");
		}
		
		return retVal;
	}
	
	
	public static OperatingSystem toOperatingSystem(
			ModelInstance ii, WmiObject obj
	) {
		OperatingSystem retVal = new OperatingSystem(ii);
		obj.setManagedElement(retVal);
		
		// The element name is fixed after populate, and SerialNumber becomes both the productId
		// attribute and the instance ID.
		CimUtil.populate(retVal, obj, true, true);
		
		retVal.setElementName("wmiOS");
		
		String temp = null;
		if ((temp = obj.getPropertyValue("SerialNumber")) != null ) {
			retVal.setCustomAttribute("productId", temp);
			retVal.setInstanceID(temp);
		}
		
		String csdVersion = obj.getPropertyValue("CSDVersion");
		String osArchitecture = obj.getPropertyValue("OSArchitecture");
		String buildNumberString = obj.getPropertyValue("BuildNumber");
		
		try { 
			// The -1 default is written first, so lastBootUpTime is present even when the WMI date
			// is missing, malformed or fails to convert.
			retVal.setCustomAttribute("lastBootUpTime", (long) -1);
			String lastbootup = obj.getPropertyValue("LastBootUpTime");
			if (lastbootup != null && WmiUtil.isWmiDate(lastbootup)) {			
				Long lastboot = WmiUtil.convertWmiDateStringToLong(lastbootup);
				if (lastboot != null) {
					retVal.setCustomAttribute("lastBootUpTime", lastboot);
				}
			}
		}   
		catch (Exception e) { }
		
	
		if (buildNumberString != null) {
			try { retVal.setCustomAttribute("build", Long.parseLong(buildNumberString)); } catch (Exception e) {};
		}
		
		// Architecture and then CSD version are appended, each trimmed. For example, "OS Name "
		// with "64-bit" and "Service Pack 1" becomes "OS Name 64-bit Service Pack 1". No caption
		// means nothing is appended.
		if (retVal.getCaption() != null) {
			if (osArchitecture != null) {
				retVal.setCaption(retVal.getCaption().trim() + " " + osArchitecture.trim());
			}
			if (csdVersion != null) {
				retVal.setCaption(retVal.getCaption().trim() + " " + csdVersion.trim());
			}
		}
		
		// clean up caption
		String caption = retVal.getCaption();
		// The first replacement runs only when both garbled words appear. The later replaceAll
		// pattern uses dots that match any single character, so any mark standing after those two
		// words is dropped.
		if (caption != null && caption.matches(".*Microsoftr.*Serverr.*")) {
			caption = caption.replace("Microsoftr", "Microsoft").replace("Serverr", "Server");
		}
		if (caption != null) 
			caption = caption.replace("(R)", "").replaceAll("Microsoft. Windows Server. ", "Microsoft Windows Server ");
		
		if (caption != null) 
			retVal.setCaption(caption);
		// set statuses we do not use as null
		retVal.setFreeSpaceInPagingFiles(null);
		retVal.setFreeVirtualMemory(null);
		retVal.setNumberOfProcesses(null);
		
		
		return retVal;
	}
	
	/**
	 * Boolean.parseBoolean returns false for null, so an absent "enabled" value gives 0, not an
	 * error. The common name is the id lower-cased, while the id attribute keeps the original
	 * case.
	 */
	public static PolicyGroup toPolicyGroup(
			ModelInstance ii, WmiObject obj
	) {
		PolicyGroup retVal = new PolicyGroup(ii);
		obj.setManagedElement(retVal);
		
		CimUtil.populate(retVal, obj);
		
		try {
			retVal.setEnabled(Boolean.parseBoolean(obj.getPropertyValue("enabled")) ? 1 : 0);
		} catch (Exception e) {}
		retVal.setElementName("GPO");
		retVal.setPolicyGroupName(obj.getPropertyValue("name"));
		retVal.setCommonName(obj.getPropertyValue("id") != null ? obj.getPropertyValue("id").toLowerCase() : null);
		ProbeUtil.setCustomAttribute(retVal, "id", obj.getPropertyValue("id"));
		ProbeUtil.setCustomAttribute(retVal, "guidName", obj.getPropertyValue("guidName"));
		ProbeUtil.setCustomAttribute(retVal, "version", obj.getPropertyValue("version"));
		
		return retVal;
	}

	/**
	 * Skips populate, so only the executable directory and process id are kept.
	 */
	public static com.fennerix.cim.system.processing.Process toProcess(
			ModelInstance ii, WmiObject obj
	) {
		com.fennerix.cim.system.processing.Process retVal = new com.fennerix.cim.system.processing.Process(ii);
		obj.setManagedElement(retVal);
		
		if (obj.getPropertyValue("ExecutablePath") != null) {
			String path = obj.getPropertyValue("ExecutablePath");
			// The path is cut after its last backslash, keeping it: "C:\App\run.exe" gives
			// "C:\App\". A path with no backslash is stored whole.
			int index = path.lastIndexOf("\\");
			if (index >= 0) {
				path = path.substring(0, index+1);
			}
			ProbeUtil.setCustomAttribute(retVal, "executablePath", path);
		}
		
		String temp = null;
		if((temp = obj.getPropertyValue("ProcessId")) != null) {
			try {retVal.setCustomAttribute("processId", Long.parseLong(temp));} catch (Exception e) {};
		}
		
		return retVal;
	}

	
	/**
	 * ExtClock is parsed without a guard, so a non-numeric value throws. The manufacturer is
	 * stored as the other-family description.
	 */
	public static Processor toProcessor(
			ModelInstance ii, WmiObject obj
	) {
		Processor retVal = new Processor(ii);
		obj.setManagedElement(retVal);
		
		CimUtil.populate(retVal, obj);
		
		String temp = null;
		if ((temp = obj.getPropertyValue("ExtClock")) != null) {
			retVal.setExternalBusClockSpeed(Long.parseLong(temp));
		}
		if( (temp = obj.getPropertyValue("Manufacturer")) != null ) {
			retVal.setOtherFamilyDescription(temp);
		}		
		// Each value is stored as a "Key=value" identifying description. For example, Revision 7
		// gives "Revision=7".
		if((temp = obj.getPropertyValue("ProcessorId")) != null )
			retVal.addIdentifyingDescriptions("ProcessorId=" + temp);
		if((temp = obj.getPropertyValue("ProcessorType")) != null )
			retVal.addIdentifyingDescriptions("ProcessorType=" + temp);
		if((temp = obj.getPropertyValue("Revision")) != null )
			retVal.addIdentifyingDescriptions("Revision=" + temp);
		if((temp = obj.getPropertyValue("SocketDesignation")) != null )
			retVal.addIdentifyingDescriptions("SocketDesignation=" + temp);
		
		return retVal;
	}
	
	
	/**
	 * Plain conversion: the site configuration gets only what CimUtil.populate supplies.
	 */
	public static ConfigurationData toSMSSite(
			ModelInstance ii, WmiObject obj
	) {
		ConfigurationData retVal = new ConfigurationData(ii);
		obj.setManagedElement(retVal);
		
		CimUtil.populate(retVal , obj);
		
		return retVal;
	}
	
	/**
	 * Each of the three timestamps is converted in its own try block, so one bad date does not
	 * stop the others. A date that is missing, malformed or fails to convert leaves its attribute
	 * unset.
	 */
	public static ConcreteCollection toSMSCollection(ModelInstance ii, WmiObject obj) {

		ConcreteCollection retVal = new ConcreteCollection(ii);
		obj.setManagedElement(retVal);
		
		CimUtil.populate(retVal , obj);
		
		
		Long timestamp = null;
		try {
			String lastChangeTime = obj.getPropertyValue("LastChangeTime");
			if (lastChangeTime != null && WmiUtil.isWmiDate(lastChangeTime)) {
				timestamp = WmiUtil.convertWmiDateStringToLong(lastChangeTime);
				if (timestamp != null) {
					retVal.setCustomAttribute("lastChangeTime", timestamp);
				}
			}
		} catch (Exception e) {}
		
		timestamp = null;
		try {
			String lastMemberChangeTime = obj.getPropertyValue("LastMemberChangeTime");
			if (lastMemberChangeTime != null && WmiUtil.isWmiDate(lastMemberChangeTime)) {
				timestamp = WmiUtil.convertWmiDateStringToLong(lastMemberChangeTime);				
				if (timestamp != null) {
					retVal.setCustomAttribute("lastMemberChangeTime", timestamp);
				}
			}
		} catch (Exception e) {}
		
		timestamp = null;
		try {
			String lastRefreshTime = obj.getPropertyValue("LastRefreshTime");
			if (lastRefreshTime != null && WmiUtil.isWmiDate(lastRefreshTime)) {
				timestamp = WmiUtil.convertWmiDateStringToLong(lastRefreshTime);				
				if (timestamp != null) {
					retVal.setCustomAttribute("lastRefreshTime", timestamp);
				}
			}
		} catch (Exception e) {}			
		
		return retVal;
	}
	
	/**
	 * Plain conversion: the product gets only what CimUtil.populate supplies.
	 */
	public static Product toProduct(
			ModelInstance ii, WmiObject obj
	) {
		Product retVal = new Product(ii);
		obj.setManagedElement(retVal);
		
		CimUtil.populate(retVal, obj);
		
		return retVal;
	}

	public static Product toProductFromQuickFixEngineering(
			ModelInstance ii, WmiObject obj
	) {
		Product retVal = new Product(ii);
		obj.setManagedElement(retVal);
		
		CimUtil.populate(retVal, obj);
		// These writes follow populate, so the three keys are set to null and HotFixID drives the
		// name and identifying number.
		retVal.setCustomAttribute("cSName", null);
		retVal.setCustomAttribute("installedBy", null);
		retVal.setCustomAttribute("installedOn", null);
		retVal.setName(obj.getPropertyValue("HotFixID"));
		retVal.setElementName("HotFix");
		retVal.setCustomAttribute("updateType", "System");
		retVal.setIdentifyingNumber(obj.getPropertyValue("HotFixID"));		
		
		return retVal;
	}

	/**
	 * Same version choice and constant name and vendor as toInstalledProductFromIERegistryKey,
	 * using the Product setters.
	 */
	public static Product toProductFromIERegistryKey(
			ModelInstance ii, WmiObject obj
	) {
		Product retVal = new Product(ii);
		obj.setManagedElement(retVal);
		
		CimUtil.populate(retVal, obj);
		
		String MkEnabled = obj.getPropertyValue("MkEnabled");
		String version = obj.getPropertyValue("Version");
		String Build = obj.getPropertyValue("Build");
		String IntegratedBrowser = obj.getPropertyValue("IntegratedBrowser");
		String W2kVersion = obj.getPropertyValue("W2kVersion");
		String svcKBFWLink = obj.getPropertyValue("svcKBFWLink");
		String svcVersion = obj.getPropertyValue("svcVersion");
		String svcUpdateVersion = obj.getPropertyValue("svcUpdateVersion");
		String svcKBNumber = obj.getPropertyValue("svcKBNumber");
				
		String productVersion = svcVersion != null ? svcVersion : version;
		String productName = "Internet Explorer";
		String productVendor = "Microsoft";
	
		if (productVersion != null) {retVal.setVersion(productVersion);}
		if (productName != null) {retVal.setName(productName); }
		if (productVendor != null) {retVal.setVendor(productVendor); }
		if (svcKBFWLink != null) {retVal.setDescription(svcKBFWLink); }		
		
		return retVal;
	}
	
	/**
	 * Same name, version, vendor and description fallback as
	 * toInstalledProductFromFromRegistryKey, but with no KB or registry-path identifying number.
	 */
	public static Product toProductFromRegistryKey(
			ModelInstance ii, WmiObject obj
	) {
		Product retVal = new Product(ii);
		obj.setManagedElement(retVal);
		
		CimUtil.populate(retVal, obj);

		retVal.setName(obj.getPropertyValue("DisplayName"));
		retVal.setVersion(obj.getPropertyValue("DisplayVersion"));
		retVal.setVendor(obj.getPropertyValue("Publisher"));
		
		String description = null;
		if ((description = obj.getPropertyValue("URLInfoAbout")) == null) { description = obj.getPropertyValue("URLUpdateInfo"); }
		if (description == null) { description = obj.getPropertyValue("HelpLink"); }
		
		if (description != null) { retVal.setDescription(description); }						
		
		return retVal;
	}
		
	/**
	 * Like toInstalledProductFromSoftwareFeature, this skips populate and keeps only name, version
	 * and vendor.
	 */
	public static Product toProductFromSoftwareFeature(
			ModelInstance ii, WmiObject obj
	) {
		Product retVal = new Product(ii);
		obj.setManagedElement(retVal);
		
		retVal.setName(obj.getPropertyValue("ProductName"));
		retVal.setVersion(obj.getPropertyValue("Version"));
		retVal.setVendor(obj.getPropertyValue("Vendor"));
		
		return retVal;
	}	
	
	
	/**
	 * Every service is created as a ProtocolService, even though the declared type is Service.
	 */
	public static Service toService(
			ModelInstance ii, WmiObject obj
	) {
		Service retVal = new ProtocolService(ii);
		obj.setManagedElement(retVal);
		
		CimUtil.populate(retVal, obj);
		
		if( obj.getPropertyValue("PathName") != null ) {
			String pathString = obj.getPropertyValue("PathName");
			// Surrounding quotes are stripped only when both ends are quoted and the length
			// exceeds 2. For example, "\"C:\a b\svc.exe\"" becomes C:\a b\svc.exe, while a bare
			// pair of quotes is kept as is.
			if (pathString.length() > 2 && pathString.startsWith("\"") && pathString.endsWith("\"")) {
				pathString = pathString.substring(1, pathString.length() - 1);
			}
			ProbeUtil.setCustomAttribute(retVal, "pathName", pathString);
		}
		if( obj.getPropertyValue("StartName") != null ) {
			// The start name is trimmed, and a blank result leaves the primary owner unset.
			String startName = obj.getPropertyValue("StartName").trim();
			if (!startName.isEmpty()) {
				retVal.setPrimaryOwnerName(startName);
			}
		}
		
		return retVal;
	}
	
	
	
	/**
	 * Unlike the other converters, empty strings are skipped as well as nulls.
	 * setDefaultProperties then adds name, caption and description, and the cast holds because
	 * that method returns the element it was given.
	 */
	protected static SoftwareElement toSoftware(ModelInstance ii, WmiObject obj) {

		SoftwareElement retVal = new SoftwareElement(ii);
		obj.setManagedElement(retVal);
		
		String temp = null;
		if((temp = obj.getPropertyValue("IdentifyingNumber")) != null && !temp.isEmpty()) retVal.setInstanceID(temp);
		if((temp = obj.getPropertyValue("Version")) != null && !temp.isEmpty()) retVal.setVersion(temp);
		if((temp = obj.getPropertyValue("Vendor")) != null && !temp.isEmpty()) retVal.setManufacturer(temp);
		if((temp = obj.getPropertyValue("Language")) != null && !temp.isEmpty()) retVal.setLanguageEdition(temp);
		if((temp = obj.getPropertyValue("InstallDate")) != null && !temp.isEmpty()) retVal.setInstallDate(temp);
		if((temp = obj.getPropertyValue("SKUNumber")) != null && !temp.isEmpty()) retVal.setIdentificationCode(temp);

		return (SoftwareElement) setDefaultProperties(ii, obj, retVal);
	}
	
	/**
	 * Plain conversion: the software element gets only what CimUtil.populate supplies.
	 */
	public static SoftwareElement toSoftwareElement(
			ModelInstance ii, WmiObject obj
	) {
		SoftwareElement retVal = new SoftwareElement(ii);
		obj.setManagedElement(retVal);
		
		CimUtil.populate(retVal, obj);
		
		return retVal;
	}

	/**
	 * Plain conversion: the software feature gets only what CimUtil.populate supplies.
	 */
	public static SoftwareFeature toSoftwareFeature(
			ModelInstance ii, WmiObject obj
	) {
		SoftwareFeature retVal = new SoftwareFeature(ii);
		obj.setManagedElement(retVal);
		
		CimUtil.populate(retVal, obj);
		
		return retVal;
	}
	
	
	public static TimeZone toTimeZone(
			ModelInstance ii, WmiObject obj
	) {
		TimeZone retVal = new TimeZone(ii);
		obj.setManagedElement(retVal);
		
		CimUtil.populate(retVal, obj);
		
		// Both biases are parsed without a guard, so a non-numeric value throws. The element name
		// then copies the caption, which may be null.
		if (obj.getPropertyValue("DaylightBias") != null) {
			retVal.setDaylightOffset(Integer.parseInt(obj.getPropertyValue("DaylightBias")));
		}
		if (obj.getPropertyValue("StandardBias") != null) {
			retVal.setStandardOffset(Integer.parseInt(obj.getPropertyValue("StandardBias")));
		}
		retVal.setElementName(retVal.getCaption());
		
		return retVal;
	}
	
	
	/**
	 * Skips populate, so the controller carries only its Name.
	 */
	public static USBController toUSBController(
			ModelInstance ii, WmiObject obj
	) {
		USBController retVal = new USBController(ii);
		obj.setManagedElement(retVal);
		
		retVal.setName(obj.getPropertyValue("Name"));
		
		return retVal;
	}
	
	
	/**
	 * Skips populate, so the device carries only its Name.
	 */
	public static USBDevice toUSBDevice(
			ModelInstance ii, WmiObject obj
	) {
		USBDevice retVal = new USBDevice(ii);
		obj.setManagedElement(retVal);
		
		retVal.setName(obj.getPropertyValue("Name"));
	
		return retVal;
	}

}
