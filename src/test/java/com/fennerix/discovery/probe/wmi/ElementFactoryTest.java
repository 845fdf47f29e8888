package com.fennerix.discovery.probe.wmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fennerix.cim.core.resource.ResourceAllocationSettingData;
import com.fennerix.cim.device.storagedevices.DiskDrive;
import com.fennerix.cim.network.protocolendpoints.IPProtocolEndpoint;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.model.CachingModelInstanceImpl;
import com.fennerix.model.ModelInstanceImpl;

import java.util.Collection;

import org.junit.jupiter.api.Test;

public class ElementFactoryTest {

	@Test
	public void builtElementsAreFoundByClassAndInstanceID() {
		CachingModelInstanceImpl model = new CachingModelInstanceImpl(true);
		ComputerSystem system = ElementFactory.toComputerSystem(model, new WmiObject("\\\\HOST01\\root\\cimv2:Win32_ComputerSystem.Name=\"HOST01\"",
				"\ninstance of Win32_ComputerSystem\n{\n\tDomain = \"corp.local\";\n\tModel = \"VMware7,1\";\n\tName = \"HOST01\";\n\tStatus = \"OK\";\n};"));
		DiskDrive disk = ElementFactory.toDiskDrive(model, new WmiObject("\\\\HOST01\\root\\cimv2:Win32_DiskDrive.DeviceID=\"\\\\\\\\.\\\\PHYSICALDRIVE0\"",
				"\ninstance of Win32_DiskDrive\n{\n\tCaption = \"NVMe Disk\";\n\tDeviceID = \"\\\\\\\\.\\\\PHYSICALDRIVE0\";\n\tInterfaceType = \"SCSI\";\n};"), 0);
		system.assocAddSystemDevicePartComponent(disk);
		// elements still without an instance ID make the model invalid
		assertThrows(IllegalStateException.class, () -> ModelInstanceImpl.validate(model));

		// the IDs the basic command set gives them
		system.setInstanceID("host01");
		disk.setInstanceID("host01.disk." + disk.getCustomAttribute("deviceID"));
		assertSame(system, model.getElement(ComputerSystem.class, "host01"));
		assertSame(disk, model.getElement(DiskDrive.class, "host01.disk.\\\\.\\PHYSICALDRIVE0"));
		assertEquals("HOST01", system.getCustomAttribute("wmiName"));
		assertEquals("corp.local", system.getCustomAttribute("wmiDomain"));
		assertEquals("NVMe Disk", disk.getCaption());
		ModelInstanceImpl.validate(model);
	}

	@Test
	public void liveMigrationSettingsWithoutStorageMigrationMaximumStillConvert() {
		CachingModelInstanceImpl model = new CachingModelInstanceImpl(true);
		WmiObject settings = new WmiObject("\\\\HV01\\root\\virtualization:Msvm_VirtualSystemMigrationServiceSettingData.InstanceID=\"Microsoft:HV01\"",
				"\ninstance of Msvm_VirtualSystemMigrationServiceSettingData\n{\n\tEnableVirtualSystemMigration = TRUE;\n\tInstanceID = \"Microsoft:HV01\";\n\tMaximumActiveVirtualSystemMigration = 2;\n};");
		ResourceAllocationSettingData migration = HyperVElementFactory.toLiveMigrationSettingData(model, settings);
		assertEquals(2L, migration.getCustomAttribute("liveMigrationMaximum"));
		assertNull(migration.getCustomAttribute("liveStorageMigrationMaximum"));
	}

	@Test
	public void adapterAddressesWithoutSubnetsStillGiveEndpoints() {
		CachingModelInstanceImpl model = new CachingModelInstanceImpl(true);
		Collection<IPProtocolEndpoint> endpoints = ElementFactory.toIpProtocolEndpoints(model, new WmiObject("\\\\HOST01\\root\\cimv2:Win32_NetworkAdapterConfiguration.Index=7",
				"\ninstance of Win32_NetworkAdapterConfiguration\n{\n\tDHCPEnabled = FALSE;\n\tIndex = 7;\n\tIPAddress = {\"10.0.0.21\"};\n};"));
		assertEquals(1, endpoints.size());
		assertEquals("10.0.0.21", endpoints.iterator().next().getIPv4Address());
	}
}
