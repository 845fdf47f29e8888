// Stand-in for the program that loads the plug-in: the model class for CIM_SettingData.
package com.fennerix.cim.core.settings;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class SettingData extends ManagedElement {

	public SettingData(ModelInstance model) {
		super(model);
	}

	public void assocAddElementSettingDataManagedElement(ManagedElement managedElement) {
		addAssociation(new ElementSettingData(managedElement, this));
	}
}
