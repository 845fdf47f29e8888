// Stand-in for the program that loads the plug-in: the model class for CIM_USBController.
package com.fennerix.cim.device.controller;

import com.fennerix.cim.core.device.LogicalDevice;
import com.fennerix.model.ModelInstance;

public class USBController extends LogicalDevice {

	public USBController(ModelInstance model) {
		super(model);
	}
}
