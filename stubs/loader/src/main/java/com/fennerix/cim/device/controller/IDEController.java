// Stand-in for the program that loads the plug-in: the model class for CIM_IDEController.
package com.fennerix.cim.device.controller;

import com.fennerix.cim.core.device.LogicalDevice;
import com.fennerix.model.ModelInstance;

public class IDEController extends LogicalDevice {

	public IDEController(ModelInstance model) {
		super(model);
	}
}
