/*
 * Links Hyper-V objects from a WmiCache to elements of a CachingModelInstanceImpl: disk files to
 * host file systems by drive letter, elements to resource pools, and disk drives to their IDE or
 * SCSI controllers. It also picks the host ComputerSystem. The binders only use what is already
 * present, so FileSystem elements must be in the model and each WmiObject must carry its managed
 * element first, or nothing is linked. Several links are added only after doesAssocExist finds
 * none, so repeated runs do not duplicate them.
 */
package com.fennerix.discovery.probe.wmi;

import com.fennerix.cim.core.coreelements.LogicalElement;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.core.resource.ResourceAllocationSettingData;
import com.fennerix.cim.core.resource.ResourcePool;
import com.fennerix.cim.core.settings.ElementSettingData;
import com.fennerix.cim.core.settings.SettingData;
import com.fennerix.cim.core.storageextent.StorageExtent;
import com.fennerix.cim.device.controller.IDEController;
import com.fennerix.cim.device.protocolcontroller.SCSIProtocolController;
import com.fennerix.cim.device.storagedevices.DiskDrive;
import com.fennerix.cim.device.storageextents.LogicalDisk;
import com.fennerix.cim.device.storageextents.MediaPresent;
import com.fennerix.cim.system.fileelements.FileSystem;
import com.fennerix.cim.system.fileelements.LogicalFile;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.model.AssociationClass;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.Objects;
import java.util.Set;

public class HyperVUtil {

	/**
	 * Only the first host resource path is used. "C:\VMs\a.vhdx" gives the key "c:", which matches
	 * any FileSystem whose root starts with "C:" in either case. The loop does not stop at a
	 * match, so every matching file system gets its own LogicalFile.
	 */
	public static void bindStorageAllocationSettingDataToFS(CachingModelInstanceImpl model, WmiCache cache,
			ResourceAllocationSettingData scsi) {

		if (scsi.getHostResource() == null || scsi.getHostResource().isEmpty()) {
			return;
		}

		String path = scsi.getHostResource().iterator().next();
		path = path.trim();
		if (path.length() < 2) {
			return;
		}
		// only paths starting with a drive letter can be mapped to a host file system
		String drive = path.substring(0, 2).toLowerCase();
		if (!drive.matches("[a-z]:")) {
			return;
		}

		for (FileSystem mfs : model.getElements(FileSystem.class)) {
			if (mfs.getRoot() != null && mfs.getRoot().length() >= 2
					&& Objects.equals(drive, mfs.getRoot().trim().toLowerCase().substring(0, 2))) {
				// The id joins the file system id and the full path, so a later call for the same
				// file finds and reuses this LogicalFile instead of creating another.
				String elId = mfs.getInstanceID() + ".file." + path;
				LogicalFile lf = model.getElement(LogicalFile.class, elId);
				if (lf == null) {
					lf = new LogicalFile(model);
					lf.setInstanceID(elId);
					lf.setName(path);
					lf.assocSetFileStorageGroupComponent(mfs);
				}

				if (!doesAssocExist(lf, scsi, null)) {
					scsi.assocAddHostedDependencyDependent(lf);
				}
			}
		}
	}

	/**
	 * A pool is obtained from HyperVElementFactory for every associator found, but the element is
	 * attached only when its managed element is a LogicalElement.
	 */
	public static void bindToResourcePool(CachingModelInstanceImpl model, WmiCache cache, WmiObject el) {
		for (WmiObject object : cache.getAssociatiorsOf("Msvm_ElementAllocatedFromPool", "", el, "Dependent",
				"Antecedent")) {
			ResourcePool rp = HyperVElementFactory.toResourcePool(model, object);
			if (el.getManagedElement() instanceof LogicalElement) {
				rp.assocAddElementAllocatedFromPoolDependent((LogicalElement) el.getManagedElement());
			}
		}
	}

	/**
	 * Reads only the first entry the set's iterator yields, and returns null when there is none or
	 * it is not a ResourceAllocationSettingData.
	 */
	private static ResourceAllocationSettingData getResourceAllocationSettingData(ManagedElement me) {

		Set<ElementSettingData> essds = me.assocGetElementSettingDataSettingDatas();
		if (essds == null || essds.isEmpty()) {
			return null;
		}

		SettingData sd = essds.iterator().next().getSettingData();
		if (sd instanceof ResourceAllocationSettingData) {
			return (ResourceAllocationSettingData) sd;
		}
		return null;
	}

	private static LogicalDisk getLogicalDisk(DiskDrive driveDevice) {

		Set<MediaPresent> mps = driveDevice.assocGetMediaPresentDependents();
		if (mps == null || mps.isEmpty()) {
			return null;
		}

		StorageExtent se = mps.iterator().next().getDependent();
		if (se instanceof LogicalDisk) {
			return (LogicalDisk) se;
		}
		return null;
	}

	/**
	 * Runs two passes: IDE controllers via Msvm_ControlledBy and SCSI controllers via
	 * Msvm_ProtocolControllerForUnit. Pairs whose managed elements are not of the expected types
	 * are skipped.
	 */
	public static void bindDiskControllers(CachingModelInstanceImpl model, WmiCache cache) {

		for (WmiObject wio : cache.getObjectsOfType("Msvm_IDEController")) {
			for (WmiObject driveWio : cache.getAssociatiorsOf("Msvm_ControlledBy", "Msvm_DiskDrive", wio,
					"Antecedent", "Dependent")) {

				if (!(wio.getManagedElement() instanceof IDEController)
						|| !(driveWio.getManagedElement() instanceof DiskDrive)) {
					continue;
				}

				IDEController controller = (IDEController) wio.getManagedElement();
				DiskDrive drive = (DiskDrive) driveWio.getManagedElement();
				if (!doesAssocExist(controller, drive, null)) {
					controller.assocAddControlledByDependent(drive);
				}

				getResourceAllocationSettingData(drive);
				getResourceAllocationSettingData(controller);
				getLogicalDisk(drive);
			}
		}

		for (WmiObject wio : cache.getObjectsOfType("Msvm_SCSIProtocolController")) {
			for (WmiObject driveWio : cache.getAssociatiorsOf("Msvm_ProtocolControllerForUnit", "Msvm_DiskDrive",
					wio, "Antecedent", "Dependent")) {

				if (!(wio.getManagedElement() instanceof SCSIProtocolController)
						|| !(driveWio.getManagedElement() instanceof DiskDrive)) {
					continue;
				}

				SCSIProtocolController controller = (SCSIProtocolController) wio.getManagedElement();
				DiskDrive drive = (DiskDrive) driveWio.getManagedElement();
				if (!doesAssocExist(controller, drive, null)) {
					controller.assocAddProtocolControllerForUnitDependent(drive);
				}

				getResourceAllocationSettingData(drive);
				getResourceAllocationSettingData(controller);
				getLogicalDisk(drive);
			}
		}
	}

	/**
	 * Checks each ResourceAllocationSettingData linked to the disk and returns the first
	 * FileSystem whose root drive letter matches its file path. It also sets the disk's mounted
	 * element to the LogicalFile for that path, and returns null if nothing matches.
	 */
	public static FileSystem getMatchingFileSystem(CachingModelInstanceImpl model, LogicalDisk ld) {

		for (AssociationClass ac : ld.getAssociations()) {

			ManagedElement me = (ManagedElement) ac.getOtherEnd(ld);
			if (!(me instanceof ResourceAllocationSettingData)) {
				continue;
			}
			ResourceAllocationSettingData rasd = (ResourceAllocationSettingData) me;

			String path = null;
			// A non-blank Connection entry takes precedence over HostResource, so Connection ["",
			// "D:\x.vhdx"] yields "D:\x.vhdx".
			if (rasd.getConnection() != null) {
				for (String p : rasd.getConnection()) {
					if (p != null && !p.trim().isEmpty()) {
						path = p;
						break;
					}
				}
			}
			if (path == null && rasd.getHostResource() != null && !rasd.getHostResource().isEmpty()) {
				path = rasd.getHostResource().iterator().next().trim();
			}
			if (path == null || path.length() < 2) {
				continue;
			}

			String drive = path.substring(0, 2).toLowerCase();
			if (!drive.matches("[a-z]:")) {
				continue;
			}

			for (FileSystem mfs : model.getElements(FileSystem.class)) {
				if (mfs.getRoot() != null && mfs.getRoot().length() >= 2
						&& Objects.equals(drive, mfs.getRoot().trim().toLowerCase().substring(0, 2))) {

					String elId = mfs.getInstanceID() + ".file." + path;
					LogicalFile lf = model.getElement(LogicalFile.class, elId);
					if (lf == null) {
						lf = new LogicalFile(model);
						lf.setInstanceID(elId);
						lf.setName(path);
						lf.assocSetFileStorageGroupComponent(mfs);
					}

					if (lf != null) {
						ld.assocSetMountedElementSameElement(lf);
					}
					// Returns at the first match, unlike bindStorageAllocationSettingDataToFS,
					// which binds every matching file system.
					return mfs;
				}
			}
		}

		return null;
	}

	/**
	 * Makes each LogicalDisk a hosted dependent of the file system getMatchingFileSystem finds;
	 * disks without a match stay unbound.
	 */
	public static void bindLogicalDisksToHostFileSystems(CachingModelInstanceImpl model) {

		for (LogicalDisk ld : model.getElements(LogicalDisk.class)) {
			FileSystem mfs = getMatchingFileSystem(model, ld);
			if (mfs != null) {
				mfs.assocAddHostedDependencyDependent(ld);
			}
		}
	}

	/**
	 * Scans only me1's associations. A null acc accepts any association type; otherwise the class
	 * must equal acc exactly, so subclasses do not count.
	 */
	public static boolean doesAssocExist(ManagedElement me1, ManagedElement me2, Class<? extends AssociationClass> acc) {
		for (AssociationClass ac2 : me1.getAssociations()) {
			if (acc == null || acc.equals(ac2.getClass())) {
				if (Objects.equals(ac2.getOtherEnd(me1), me2)) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isVirtualMachine(WmiObject vm, WmiCache cache) {

		// A Caption of exactly "Virtual Machine" returns true at once; otherwise a null or blank
		// Name returns false.
		if (Objects.equals("Virtual Machine", vm.getPropertyValue("Caption"))) {
			return true;
		}
		String vmName = vm.getPropertyValue("Name");
		if (vmName == null || vmName.isBlank()) {
			return false;
		}
		for (WmiObject cs : cache.getObjectsOfType("Msvm_VirtualSystemManagementService")) {
			String sysName = cs.getPropertyValue("SystemName");
			if (!Objects.equals(vmName, sysName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Prefers a cached Msvm_ComputerSystem captioned "Hosting Computer System" whose Name equals a
	 * model ComputerSystem's name, compared case-sensitively. Otherwise it falls back to the first
	 * model ComputerSystem whose hypervisorPresent attribute equals Boolean true; the string
	 * "true" does not match. Returns null when both fail.
	 */
	public static ComputerSystem getHost(CachingModelInstanceImpl model, WmiCache cache) {

		for (WmiObject cs : cache.getObjectsOfType("Msvm_ComputerSystem")) {

			if (!Objects.equals(cs.getPropertyValue("Caption"), "Hosting Computer System")) {
				continue;
			}

			String name = cs.getPropertyValue("Name");
			if (name == null) {
				continue;
			}
			for (ComputerSystem mie : model.getElements(ComputerSystem.class)) {

				if (Objects.equals(name, mie.getName())) {
					return mie;
				}
			}
		}

		for (ComputerSystem mie : model.getElements(ComputerSystem.class)) {
			Object o = mie.getCustomAttribute("hypervisorPresent");
			if (Objects.equals(true, o)) {
				return mie;
			}
		}

		return null;
	}

	/**
	 * Takes the text up to and including the first backslash, or else the first slash, and
	 * compares it exactly with each root. "C:\VMs\a.vhdx" gives "C:\", which does not match a root
	 * of "c:\".
	 */
	public static FileSystem getMatchingFileSystem(CachingModelInstanceImpl model, String path) {
		if (path == null) {
			return null;
		}
		int p = path.indexOf("\\");
		if (p < 0) {
			p = path.indexOf("/");
		}
		// Requires p above zero, so paths starting with a separator, such as UNC paths, return
		// null.
		if (p > 0) {
			String drive = path.substring(0, p + 1).trim();
			if (!drive.isEmpty()) {
				for (FileSystem mfs : model.getElements(FileSystem.class)) {
					if (Objects.equals(mfs.getRoot(), drive)) {
						return mfs;
					}
				}
			}
		}

		return null;
	}

}
