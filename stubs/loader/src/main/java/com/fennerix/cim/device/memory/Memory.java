// Stand-in for the program that loads the plug-in: the model class for CIM_Memory.
package com.fennerix.cim.device.memory;

import com.fennerix.cim.core.storageextent.StorageExtent;
import com.fennerix.model.ModelInstance;

public class Memory extends StorageExtent {

	public Memory(ModelInstance model) {
		super(model);
	}
}
