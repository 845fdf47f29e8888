// Stand-in for the program that loads the plug-in: the model class for CIM_LogicalDisk.
package com.fennerix.cim.device.storageextents;

import com.fennerix.cim.core.storageextent.StorageExtent;
import com.fennerix.model.ModelInstance;

public class LogicalDisk extends StorageExtent {

	public LogicalDisk(ModelInstance model) {
		super(model);
	}
}
