/*
 * Reads MSPower_DeviceEnable from root\wmi and, for each active entry, looks for
 * Win32_NetworkAdapter objects in the same cache whose PnPDeviceID is a case-insensitive prefix of
 * the entry's InstanceName. For each match whose managed element is a LANEndpoint, it creates or
 * reuses a setting with id "<endpoint id>.powerSaving" and links it to that endpoint. getCommands
 * does not request Win32_NetworkAdapter, so matches can occur only if the cache already holds
 * those objects.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.core.resource.ResourceAllocationSettingData;
import com.fennerix.cim.network.protocolendpoints.LANEndpoint;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiObject;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.WmiUtil;
import com.fennerix.discovery.probe.wmi.commands.InstancesOf;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Attaches the power saving settings of active devices to the matching
 * network adapter endpoints.
 */
public class CommandSetPowerSaving extends AbstractCommandSet {
	private String namespace = "root\\wmi";

	@Override
	public Collection<WMICommand> getCommands(WmiProcessor processor) {
		final List<WMICommand> commands = new ArrayList<>();
		commands.add(new InstancesOf(namespace, "MSPower_DeviceEnable"));
		return commands;
	}

	@Override
	public void process(CachingModelInstanceImpl instance, WmiCache wmi, ProbeLogger log) {
		for (WmiObject o : wmi.getObjectsOfType("MSPower_DeviceEnable")) {
			final String instanceName = o.getPropertyValue("InstanceName");
			final String active = o.getPropertyValue("Active");
			final String enable = o.getPropertyValue("Enable");
			// An entry without InstanceName, Active or Enable is skipped.
			if (instanceName == null || active == null || enable == null) {
				continue;
			}
			try {
				final String deviceInstanceName = instanceName.trim().toLowerCase();
				final boolean isActive = Boolean.parseBoolean(active);
				boolean isEnable = Boolean.parseBoolean(enable);
				// Inactive entries are ignored, so a newly created setting always records active
				// as true.
				if (isActive) {
					for (WmiObject nic : wmi.getObjectsOfType("Win32_NetworkAdapter")) {
						final String pnp = nic.getPropertyValue("PnPDeviceID");
						// The adapter's PnPDeviceID must be a prefix of the lowercased, trimmed
						// instance name. Empty values on either side never match, since any string
						// starts with an empty prefix.
						if (pnp == null || pnp.isEmpty() || deviceInstanceName.isEmpty() || !deviceInstanceName.startsWith(pnp.toLowerCase())) {
							continue;
						}
						Object mi = nic.getManagedElement();
						if (mi instanceof LANEndpoint) {
							LANEndpoint le = (LANEndpoint) mi;
							String settingId = le.getInstanceID() + ".powerSaving";
							ResourceAllocationSettingData ras = instance.getElement(ResourceAllocationSettingData.class, settingId);
							// The attributes are set only when the setting is created, so a
							// setting that already exists keeps its earlier enable value.
							if (ras == null) {
								ras = new ResourceAllocationSettingData(instance);
								ras.setInstanceID(settingId);
								ras.setElementName("PowerSavingSetting");
								ras.setCustomAttribute("active", isActive);
								ras.setCustomAttribute("enable", isEnable);
							}
							// Checking first keeps the same endpoint from being linked twice.
							if (WmiUtil.doesAssocExist(ras, le, null)) {
								continue;
							}
							ras.assocAddElementSettingDataManagedElement(le);

						}
					}
					
				}
			} catch (Exception e) {
				// A failure skips only the current power entry; the loop goes on with the next
				// one.
				continue;
			}
		}

	}

}
