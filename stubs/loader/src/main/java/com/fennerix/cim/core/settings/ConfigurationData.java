// Stand-in for the program that loads the plug-in: the model class for CIM_ConfigurationData.
package com.fennerix.cim.core.settings;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class ConfigurationData extends ManagedElement {

	public ConfigurationData(ModelInstance model) {
		super(model);
	}
}
