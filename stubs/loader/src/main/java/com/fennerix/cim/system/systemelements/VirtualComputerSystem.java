// Stand-in for the program that loads the plug-in: the model class for CIM_VirtualComputerSystem.
package com.fennerix.cim.system.systemelements;

import com.fennerix.model.ModelInstance;

public class VirtualComputerSystem extends ComputerSystem {

	public VirtualComputerSystem(ModelInstance model) {
		super(model);
	}
}
