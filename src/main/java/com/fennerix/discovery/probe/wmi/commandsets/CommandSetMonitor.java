/*
 * Turns the WmiMonitorID instances from root\wmi into FlatPanel display devices under the model's
 * main computer system. getCommands asks for those instances, and process later reads them from
 * the WmiCache together with any Win32_PnPEntity objects the cache holds. A monitor that has an
 * instance name and no display yet in the model gets one. Its numeric arrays are decoded to text
 * by uintArrayToString and then overridden or filled in from matching PnP entities. The results
 * are stored as custom attributes, description, enabled state and a manufacturing timestamp.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.device.userdevices.Display;
import com.fennerix.cim.device.userdevices.FlatPanel;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiObject;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.commands.InstancesOf;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class CommandSetMonitor extends AbstractCommandSet
{
	/**
	 * WMI namespace in which getCommands asks for WmiMonitorID; this set issues no query for the
	 * Win32_PnPEntity objects that process also reads.
	 */
	private String namespace = "root\\wmi";

	@Override
	public Collection<WMICommand> getCommands(WmiProcessor processor)
	{
		List<WMICommand> cmds = new ArrayList<WMICommand>();
		cmds.add(new InstancesOf(namespace, "WmiMonitorID", 120l));
		return cmds;
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	public void process(CachingModelInstanceImpl instance, WmiCache cache, ProbeLogger logger)
	{
		// Without a ComputerSystem under context id "main" (null or another element type) the
		// method returns and no monitor is modelled.
		ManagedElement mElem = instance.getElementByContextId(ComputerSystem.class, "main", false);
		if (!(mElem instanceof ComputerSystem))
			return;
		ComputerSystem system = (ComputerSystem) mElem;

		Collection<WmiObject> monitors = cache.getObjectsOfType("WmiMonitorID");

		for (WmiObject monitor : monitors)
		{
			// boolean
			String active = monitor.getPropertyValue("Active");
			// uint16 array
			List<String> manufacturerName = monitor.getPropertyValueAsArray("ManufacturerName");
			// uint16 array
			List<String> productCodeID = monitor.getPropertyValueAsArray("ProductCodeID");
			// uint16 array
			List<String> serialNumberID = monitor.getPropertyValueAsArray("SerialNumberID");
			// string
			String instanceName = monitor.getPropertyValue("InstanceName");
			// uint8
			String weekOfManufacture = monitor.getPropertyValue("WeekOfManufacture");
			// uint16
			String yearOfManufacture = monitor.getPropertyValue("YearOfManufacture");
			// uint16 array
			List<String> userFriendlyName = monitor.getPropertyValueAsArray("UserFriendlyName");

			// The instance name forms both the display's instance ID and its device ID, so blank
			// names are logged and the monitor skipped.
			if (instanceName == null || instanceName.trim().isEmpty())
			{
				Logger.getLogger(this.getClass()).warn("Monitor without instance name: " + monitor.getPath());
				continue;
			}

			// Example: system ID "pc1" and instance name "DISPLAY\ABC\1" give
			// "pc1.displaydevice.DISPLAY\ABC\1". A display already under that ID is left
			// untouched, so a monitor is filled in only when first seen.
			String instName = system.getInstanceID() + ".displaydevice." + instanceName;
			Display display = instance.getElement(Display.class, instName);
			if (display == null)
			{
				display = new FlatPanel(instance);
				display.setElementName("DisplayDevice");
				display.setInstanceID(system.getInstanceID() + ".displaydevice." + instanceName);
				display.assocSetSystemDeviceGroupComponent(system);
				display.setDeviceID(instanceName);

				// Try to enrich with additional information, if wmi class win32_pnpentity can be queried
				String descr = null;
				String status = null;
				Boolean present = null;
				// This set does not query Win32_PnPEntity, so the enrichment depends on what the
				// cache already holds for that type.
				Collection<WmiObject> pnpDevices = cache.getObjectsOfType("Win32_PnPEntity");

				// Decoded before the loop so PnP values can replace them; each is null when its
				// array is missing, empty or fails to decode.
				String manufacturerString = uintArrayToString(manufacturerName);
				String productCodeIDString = uintArrayToString(productCodeID);
				String serialNumberIDString = uintArrayToString(serialNumberID);
				String userFriendlyNameString = uintArrayToString(userFriendlyName);

				for (WmiObject pnpDev : pnpDevices)
				{
					String pnpDevDeviceID = pnpDev.getPropertyValue("DeviceID");

					if (pnpDevDeviceID == null)
						continue;

					// A PnP entity qualifies only if its DeviceID starts with "display" in any
					// case, is at least 16 characters long, has a backslash after its first
					// character, and is a case-insensitive prefix of the monitor's instance name.
					if (!pnpDevDeviceID.toLowerCase().startsWith("display"))
						continue;

					if (pnpDevDeviceID.length() < 16)
						continue;

					if (pnpDevDeviceID.indexOf('\\') <= 0)
						continue;

					// In this case, use the existing name and find the matching device ID from win32_pnpentity
					if (!instanceName.toLowerCase().startsWith(pnpDevDeviceID.toLowerCase()))
						continue;

					// NOTE: unpredictable, any of these values could be null/empty string
					// also, all values are valid, not just the first iteration that satisfies above logic

					// string
					String manufacturerNamePnP = pnpDev.getPropertyValue("Manufacturer");

					// Every qualifying entity is applied in turn, so for each field the last
					// non-blank value wins.
					if (manufacturerNamePnP != null && !manufacturerNamePnP.trim().isEmpty())
						manufacturerString = manufacturerNamePnP;

					// string
					String descriptionPnP = pnpDev.getPropertyValue("Description");

					if (descriptionPnP != null && !descriptionPnP.trim().isEmpty())
						descr = descriptionPnP;

					// string
					String statusPnP = pnpDev.getPropertyValue("Status");

					if (statusPnP != null && !statusPnP.trim().isEmpty())
						status = statusPnP;

					// boolean string
					String presentPnP = pnpDev.getPropertyValue("Present");

					// Any non-blank Present value other than "false" (ignoring case) counts as
					// present.
					if (presentPnP != null && !presentPnP.trim().isEmpty())
						present = !presentPnP.equalsIgnoreCase("false");

					// string
					String namePnP = pnpDev.getPropertyValue("Name");

					// The PnP Name replaces the decoded friendly name when that is null (even with
					// a null Name), or when it is blank and Name is not.
					if (userFriendlyNameString == null || (userFriendlyNameString.trim().isEmpty() && namePnP != null && !namePnP.trim().isEmpty()))
						userFriendlyNameString = namePnP;
				}

				if (manufacturerString != null && !manufacturerString.trim().isEmpty())
					display.setCustomAttribute("manufacturer", manufacturerString.trim());

				if (productCodeIDString != null && !productCodeIDString.trim().isEmpty())
					display.setCustomAttribute("productCode", productCodeIDString.trim());

				// Unlike the other fields, a serial number must be longer than one character after
				// trimming.
				if (serialNumberIDString != null && serialNumberIDString.trim().length() > 1)
					display.setCustomAttribute("serialNumber", serialNumberIDString.trim());

				if (userFriendlyNameString != null && !userFriendlyNameString.trim().isEmpty())
					display.setCustomAttribute("friendlyName", userFriendlyNameString.trim());

				if (descr != null && !descr.trim().isEmpty())
					display.setDescription(descr);

				if (status != null && !status.trim().isEmpty())
					display.setCustomAttribute("status", status.trim());

				if (present != null)
					display.setCustomAttribute("present", present);

				try
				{
					// parseBoolean yields false for null or any text other than "true" ignoring
					// case; true maps to enabled state 2, false to 3.
					Boolean val = Boolean.parseBoolean(active);
					display.setEnabledState((val ? 2 : 3));
					display.setCustomAttribute("active", val);
				}
				catch (Exception e)
				{
				}

				try
				{
					Integer year = Integer.parseInt(yearOfManufacture);
					Integer week = Integer.parseInt(weekOfManufacture);

					// A missing or non-numeric year or week throws above and is logged below. Only
					// years after 1980 and weeks 2 to 53 are used; week 1 or 54 is skipped
					// silently.
					if (year.intValue() > 1980 && week.intValue() < 54 && week.intValue() > 1)
					{
						Calendar calendar = Calendar.getInstance();
						calendar.clear();
						calendar.set(Calendar.YEAR, year);
						calendar.set(Calendar.WEEK_OF_YEAR, week);
						Long timestamp = calendar.getTimeInMillis();

						if (timestamp != null && timestamp > 0)
							display.setCustomAttribute("manufacturingTimestamp", timestamp);
					}
				}
				catch (Exception e)
				{
					Logger.getLogger(getClass()).warn("Failed to create manufacturing date: ", e);
				}
			}
		}
	}

	/**
	 * Each element is parsed as a signed byte and the bytes become a String in the platform
	 * charset, trimmed so zero padding goes; ["65","66","0"] gives "AB". A value outside -128 to
	 * 127, a non-number or over 1024 elements throws, is logged and gives null, as does a null or
	 * empty list.
	 */
	private String uintArrayToString(List<String> uintArray)
	{
		if (uintArray == null || uintArray.isEmpty())
			return null;

		try
		{
			byte[] bytes = new byte[1024];
			int index = 0;

			for (String uintString : uintArray)
			{
				bytes[index] = Byte.parseByte(uintString);
				index++;
			}

			return new String(bytes, 0, index).trim();
		}
		catch (Exception e)
		{
			Logger.getLogger(getClass()).warn("Failed to convert uint array to string: " + uintArray, e);
		}

		return null;
	}
}
