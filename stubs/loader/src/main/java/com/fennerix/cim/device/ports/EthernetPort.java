// Stand-in for the program that loads the plug-in: the model class for CIM_EthernetPort.
package com.fennerix.cim.device.ports;

import com.fennerix.cim.core.device.LogicalDevice;
import com.fennerix.model.ModelInstance;

public class EthernetPort extends LogicalDevice {

	public EthernetPort(ModelInstance model) {
		super(model);
	}
}
