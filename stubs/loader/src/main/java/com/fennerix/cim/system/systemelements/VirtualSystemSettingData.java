// Stand-in for the program that loads the plug-in: the model class for CIM_VirtualSystemSettingData.
package com.fennerix.cim.system.systemelements;

import com.fennerix.cim.core.settings.SettingData;
import com.fennerix.model.ModelInstance;

public class VirtualSystemSettingData extends SettingData {

	private String configurationID;
	private String virtualSystemIdentifier;

	public VirtualSystemSettingData(ModelInstance model) {
		super(model);
	}

	public String getConfigurationID() {
		return configurationID;
	}

	public String getVirtualSystemIdentifier() {
		return virtualSystemIdentifier;
	}
}
