// Stand-in for the program that loads the plug-in: the model class for CIM_SCSIProtocolController.
package com.fennerix.cim.device.protocolcontroller;

import com.fennerix.cim.core.device.LogicalDevice;
import com.fennerix.model.ModelInstance;

public class SCSIProtocolController extends LogicalDevice {

	public SCSIProtocolController(ModelInstance model) {
		super(model);
	}
}
