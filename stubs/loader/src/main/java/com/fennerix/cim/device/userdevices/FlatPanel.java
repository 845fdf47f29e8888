// Stand-in for the program that loads the plug-in: the model class for CIM_FlatPanel.
package com.fennerix.cim.device.userdevices;

import com.fennerix.model.ModelInstance;

public class FlatPanel extends Display {

	public FlatPanel(ModelInstance model) {
		super(model);
	}
}
