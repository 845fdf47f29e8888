/*
 * Builds up to four WMI queries in root\wmi for Fibre Channel adapter, port, port statistics and
 * FCP data, but only when the Fibre Channel query setting is on. The process step walks the cached
 * port attribute objects without writing anything to the model. Two private lookups find an iSCSI
 * endpoint by name and role, and a drive's storage extent through its associations.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.core.storageextent.StorageExtent;
import com.fennerix.cim.device.storagedevices.DiskDrive;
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
import java.util.Collection;
import java.util.Objects;
import java.util.Set;

public class CommandSetFibreChannel extends AbstractCommandSet {
	/**
	 * Namespace passed to every query this set builds.
	 */
	private String namespace = "root\\wmi";

	@Override
	public boolean canOptimize() {
		return false;
	}

	@Override
	public Collection<WMICommand> getCommands(WmiProcessor wmiProcessor) {
		Collection<WMICommand> list = new ArrayList<WMICommand>();
		ProgramSettings settings = ProgramSettings.instance();
		// The setting is cast to Boolean and unboxed, so a null value would throw here. When it is
		// false, the returned list is empty and no Fibre Channel query is built.
		if ((Boolean) settings.get(ProgramSettings.DISCOVERY_PROBE_WMI_QUERY_FC)) {
			list.add(new InstancesOf(namespace, "MSFC_FCAdapterHBAAttributes",
					Long.valueOf(120)));
			list.add(new InstancesOf(namespace, "MSFC_FibrePortHBAAttributes",
					Long.valueOf(120)));
			list.add(new InstancesOf(namespace, "MSFC_FibrePortHBAStatistics",
					Long.valueOf(120)));
			list.add(new InstancesOf(namespace, "MSFC_HBAFCPInfo", Long
					.valueOf(120)));
		}
		return list;
	}

	@Override
	public void process(CachingModelInstanceImpl modelInstance,
			WmiCache wmiCache, ProbeLogger probeLogger) {
		// Fibre Channel port attributes are fetched but not mapped to the model.
		for (WmiObject wmiObject : wmiCache
				.getObjectsOfType("MSFC_FibrePortHBAAttributes")) {
		}
	}

	private iSCSIProtocolEndpoint getInitiator(
			CachingModelInstanceImpl modelInstance, String name,
			iSCSIProtocolEndpoint.Role_Enum target) {
		// Scans every endpoint in the model and returns the first whose name equals the given name
		// and whose role equals the enum's value, or null when none match. Objects.equals lets a
		// null name match an endpoint with a null name.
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
		// Returns the first association end whose class is exactly StorageExtent, not a subclass,
		// and whose element name is driveInfo, or null when there is none.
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
