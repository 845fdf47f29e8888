// Stand-in for the program that loads the plug-in: the model association CIM_ElementSettingData.
package com.fennerix.cim.core.settings;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.AssociationClass;

public class ElementSettingData extends AssociationClass {

	public ElementSettingData(ManagedElement managedElement, SettingData settingData) {
		super("ManagedElement", managedElement, "SettingData", settingData);
	}

	public SettingData getSettingData() {
		return (SettingData) getEnd("SettingData");
	}
}
