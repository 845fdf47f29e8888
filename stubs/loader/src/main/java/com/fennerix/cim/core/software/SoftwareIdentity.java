// Stand-in for the program that loads the plug-in: the model class for CIM_SoftwareIdentity.
package com.fennerix.cim.core.software;

import com.fennerix.cim.core.coreelements.LogicalElement;
import com.fennerix.model.ModelInstance;

public class SoftwareIdentity extends LogicalElement {

	private Long generation;
	private String serialNumber;

	public SoftwareIdentity(ModelInstance model) {
		super(model);
	}

	public void setGeneration(Long generation) {
		this.generation = generation;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
}
