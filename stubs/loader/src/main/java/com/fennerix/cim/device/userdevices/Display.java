// Stand-in for the program that loads the plug-in: the model class for CIM_Display.
package com.fennerix.cim.device.userdevices;

import com.fennerix.cim.core.device.LogicalDevice;
import com.fennerix.model.ModelInstance;

public class Display extends LogicalDevice {

	public Display(ModelInstance model) {
		super(model);
	}
}
