/*
 * Turns the WMI USB inventory into USB elements under the main computer system. getCommands
 * requests the USB controllers, hubs and controller-to-device links, plus a query on PnP entities.
 * process reads the results back from the cache and creates or reuses a USBController for each
 * controller. It then walks each controller's Win32_USBControllerDevice dependents. Each dependent
 * that is neither a root hub without a vendor ID nor a listed hub becomes a USBDevice linked to
 * its controller. Its vendor, product and revision numbers come from parsing the PnP device ID
 * with the nested USBInfo patterns.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.device.controller.USBController;
import com.fennerix.cim.device.usb.USBDevice;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.ElementFactory;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiObject;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.commands.ExecQuery;
import com.fennerix.discovery.probe.wmi.commands.InstancesOf;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class CommandSetUSBDevices extends AbstractCommandSet {
	private transient static Logger log = Logger.getLogger(CommandSetUSBDevices.class);

	private String namespace = "root\\cimv2";
	
	/**
	 * Each pattern is applied with matches(), so it must cover the whole ID. For
	 * "USB\VID_046D&PID_C52B&REV_1200\5&ABC&0&2" the five patterns yield "USB", "046D", "C52B",
	 * "1200" and "5&ABC&0&2".
	 */
	private static Pattern rgxDeviceType = Pattern.compile("^([^\\\\]+)\\\\.*");
	/**
	 * A backslash is required both before and after the tag, so vendor, product and revision are
	 * found only in a middle segment; "USB\VID_046D" alone gives no vendor. The captured value
	 * stops at the first character that is not a letter, digit or underscore, such as '&'.
	 */
	private static Pattern rgxVendorId = Pattern.compile(".*\\\\.*(?:VEN|VID)_([A-Za-z0-9_]+).*\\\\.*");
	private static Pattern rgxProductId = Pattern.compile(".*\\\\.*(?:PID|PROD)_([A-Za-z0-9_]+).*\\\\.*");
	private static Pattern rgxRevisionId = Pattern.compile(".*\\\\.*REV_([A-Za-z0-9_]+).*\\\\.*");
	private static Pattern rgxInstanceId = Pattern.compile(".*\\\\([^\\\\]+)$");
	
	@Override
	public Collection<WMICommand> getCommands(WmiProcessor processor) {
		Collection<WMICommand> commands = new ArrayList<WMICommand>();
		commands.add(new InstancesOf(namespace,"Win32_USBController"));
		commands.add(new InstancesOf(namespace,"Win32_USBHub"));
		commands.add(new InstancesOf(namespace,"Win32_USBControllerDevice"));
		commands.add(new ExecQuery(namespace,"SELECT * FROM Win32_PnPEntity WHERE ClassGuid != '{50dd5230-ba8a-11d1-bf5d-0000f805f530}'"));
		
		return commands;
	}

	/**
	 * Parses the text as hexadecimal, so "046D" becomes 1133 and "1200" becomes 4608. Any text
	 * that Integer.parseInt rejects, including values beyond int range, yields 0 instead of an
	 * exception.
	 */
	private int toInteger(String data) {
		try {
			return Integer.parseInt(data, 16);
		} catch (Exception e) { }
		return 0;
	}
	
	@Override
	public void process(CachingModelInstanceImpl model, WmiCache cache, ProbeLogger logger) {
		// If no computer system is registered under context "main", nothing is created, because
		// every instance ID below is prefixed with its instance ID.
		ManagedElement me = (ManagedElement) model.getElementByContextId(ComputerSystem.class, "main", false);
		if (!(me instanceof ComputerSystem)) {
			return;
		}
		ComputerSystem sysComp = (ComputerSystem) me;
		
		Collection<WmiObject> usbControllers = cache.getObjectsOfType("Win32_USBController");
		for (WmiObject obj: usbControllers) {
			// Keying the controller on the system's instance ID plus the WMI DeviceID lets
			// repeated runs find the existing element. An existing controller is reused as it is,
			// without being re-linked.
			String contextID = sysComp.getInstanceID() + ".usbcontroller." + obj.getPropertyValue("DeviceID");
			USBController usbCont = (USBController) model.getElement(USBController.class, contextID);
			if (usbCont == null) {
				usbCont = ElementFactory.toUSBController(model, obj);
				usbCont.setInstanceID(contextID);
				usbCont.assocSetSystemDeviceGroupComponent(sysComp);
			}
			
			// Follows the Win32_USBControllerDevice links from this controller, on the Antecedent
			// side, to the devices on the Dependent side.
			Collection<WmiObject> col = cache.getAssociatiorsOf("Win32_USBControllerDevice", null, obj, "Antecedent", "Dependent");
			for (WmiObject asoc : col) {
				String pnpDeviceId = asoc.getPropertyValue("DeviceID");
				
				USBInfo usbInfo = new USBInfo(pnpDeviceId);
				
				// skip root hubs that carry no vendor id
				if (usbInfo.getVendorId() == null && pnpDeviceId.contains("ROOT_HUB")) {
					continue;
				}
				
				// skip devices that are themselves listed as USB hubs
				Collection<WmiObject> win32UsbHub = cache.getObjectsAttributeEquals("Win32_USBHub", "DeviceID", pnpDeviceId);
				if (win32UsbHub != null && !win32UsbHub.isEmpty()) {
					continue;
				}
				
				String usbContextId = sysComp.getInstanceID() + ".usbDevice." + pnpDeviceId;
				
				USBDevice usbDev = (USBDevice) model.getElement(USBDevice.class, usbContextId);
				// Vendor, product and revision are set only when the device is first created. A
				// device already in the model keeps its earlier values and its controller link.
				if (usbDev == null) {
					usbDev = ElementFactory.toUSBDevice(model, asoc);
					usbDev.setInstanceID(usbContextId);
					usbCont.assocAddControlledByDependent(usbDev);
					
					List<String> moreInfo = new ArrayList<String>();
					
					if (usbInfo.getVendorId() != null) {
						usbDev.setVendorID( toInteger(usbInfo.getVendorId()) );
						moreInfo.add("Vendor: " + usbInfo.getVendorId());
					}
					if (usbInfo.getProductId() != null) {
						usbDev.setProductID( toInteger(usbInfo.getProductId()) );
						moreInfo.add("Product: " + usbInfo.getProductId());
					}
					if (usbInfo.getRevisionId() != null) {
						usbDev.setDeviceReleaseNumber( toInteger(usbInfo.getRevisionId()) );
						moreInfo.add("Revision: " + usbInfo.getRevisionId());
					}
					// OtherIdentifyingInfo keeps the raw hex strings, for example "Vendor: 046D",
					// alongside the parsed numbers.
					if (!moreInfo.isEmpty()) {
						usbDev.setOtherIdentifyingInfo(moreInfo);
					}
				}
			}
		}
	}

	/**
	 * Splits one PnP device ID once, at construction. Each field is null when its pattern does not
	 * match the whole ID.
	 */
	private class USBInfo {
		private String deviceType;
		private String vendorId;
		private String productId;
		private String revisionId;
		private String instanceId;
		
		public USBInfo(String pnpDeviceId) {
			deviceType = getMatch(pnpDeviceId, rgxDeviceType, 1);
			vendorId = getMatch(pnpDeviceId, rgxVendorId, 1);
			productId = getMatch(pnpDeviceId, rgxProductId, 1);
			revisionId = getMatch(pnpDeviceId, rgxRevisionId, 1);
			instanceId = getMatch(pnpDeviceId, rgxInstanceId, 1);
		}

		public String getDeviceType() {
			return deviceType;
		}

		public String getInstanceId() {
			return instanceId;
		}
		
		public String getProductId() {
			return productId;
		}

		public String getRevisionId() {
			return revisionId;
		}

		public String getVendorId() {
			return vendorId;
		}
		
		/**
		 * Returns null for null input, or when the whole string does not match the pattern.
		 */
		private String getMatch(String data, Pattern pattern, int group) {
			if (data == null || pattern == null) {
				return null;
			}
			
			String value = null;
			Matcher matcher = pattern.matcher(data);
			
			if (matcher.matches() && matcher.groupCount() >= group) {
				value = matcher.group(group);
			}
			
			return value;
		}
	}
	
}
