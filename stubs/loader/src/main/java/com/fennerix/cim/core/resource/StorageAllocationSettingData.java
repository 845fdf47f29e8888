// Stand-in for the program that loads the plug-in: the model class for CIM_StorageAllocationSettingData.
package com.fennerix.cim.core.resource;

import com.fennerix.model.ModelInstance;

public class StorageAllocationSettingData extends ResourceAllocationSettingData {

	public StorageAllocationSettingData(ModelInstance model) {
		super(model);
	}
}
