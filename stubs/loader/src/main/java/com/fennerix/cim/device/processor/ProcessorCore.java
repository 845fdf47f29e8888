// Stand-in for the program that loads the plug-in: the model class for CIM_ProcessorCore.
package com.fennerix.cim.device.processor;

import com.fennerix.cim.core.coreelements.EnabledLogicalElement;
import com.fennerix.model.ModelInstance;

public class ProcessorCore extends EnabledLogicalElement {

	public ProcessorCore(ModelInstance model) {
		super(model);
	}
}
