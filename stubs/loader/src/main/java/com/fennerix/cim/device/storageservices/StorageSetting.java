// Stand-in for the program that loads the plug-in: the model class for CIM_StorageSetting.
package com.fennerix.cim.device.storageservices;

import com.fennerix.cim.core.settings.SettingData;
import com.fennerix.model.ModelInstance;

public class StorageSetting extends SettingData {

	public StorageSetting(ModelInstance model) {
		super(model);
	}
}
