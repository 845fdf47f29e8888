// Stand-in for the program that loads the plug-in: the model class for CIM_Service.
package com.fennerix.cim.core.service;

import com.fennerix.cim.core.coreelements.EnabledLogicalElement;
import com.fennerix.model.ModelInstance;

public class Service extends EnabledLogicalElement {

	private String primaryOwnerName;

	public Service(ModelInstance model) {
		super(model);
	}

	public String getPrimaryOwnerName() {
		return primaryOwnerName;
	}

	public void setPrimaryOwnerName(String primaryOwnerName) {
		this.primaryOwnerName = primaryOwnerName;
	}
}
