// Stand-in for the program that loads the plug-in: the model class for CIM_USBDevice.
package com.fennerix.cim.device.usb;

import com.fennerix.cim.core.device.LogicalDevice;
import com.fennerix.model.ModelInstance;

public class USBDevice extends LogicalDevice {

	private Integer deviceReleaseNumber;
	private Integer productID;
	private Integer vendorID;

	public USBDevice(ModelInstance model) {
		super(model);
	}

	public void setDeviceReleaseNumber(Integer deviceReleaseNumber) {
		this.deviceReleaseNumber = deviceReleaseNumber;
	}

	public void setProductID(Integer productID) {
		this.productID = productID;
	}

	public void setVendorID(Integer vendorID) {
		this.vendorID = vendorID;
	}
}
