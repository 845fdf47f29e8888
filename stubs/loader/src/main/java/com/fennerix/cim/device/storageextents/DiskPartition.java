// Stand-in for the program that loads the plug-in: the model class for CIM_DiskPartition.
package com.fennerix.cim.device.storageextents;

import com.fennerix.cim.core.storageextent.StorageExtent;
import com.fennerix.model.ModelInstance;

public class DiskPartition extends StorageExtent {

	private String purpose;

	public DiskPartition(ModelInstance model) {
		super(model);
	}

	public void setPurpose(String purpose) {
		this.purpose = purpose;
	}
}
