// Stand-in for the program that loads the plug-in: the model class for CIM_Process.
package com.fennerix.cim.system.processing;

import com.fennerix.cim.core.coreelements.EnabledLogicalElement;
import com.fennerix.model.ModelInstance;

public class Process extends EnabledLogicalElement {

	public Process(ModelInstance model) {
		super(model);
	}
}
