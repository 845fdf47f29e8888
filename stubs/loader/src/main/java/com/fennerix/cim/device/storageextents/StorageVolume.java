// Stand-in for the program that loads the plug-in: the model class for CIM_StorageVolume.
package com.fennerix.cim.device.storageextents;

import com.fennerix.cim.core.storageextent.StorageExtent;
import com.fennerix.model.ModelInstance;

public class StorageVolume extends StorageExtent {

	public StorageVolume(ModelInstance model) {
		super(model);
	}
}
