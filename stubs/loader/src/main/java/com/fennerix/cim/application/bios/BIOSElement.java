// Stand-in for the program that loads the plug-in: the model class for CIM_BIOSElement.
package com.fennerix.cim.application.bios;

import com.fennerix.cim.application.deploymentmodel.SoftwareElement;
import com.fennerix.model.ModelInstance;

public class BIOSElement extends SoftwareElement {

	private String serialNumber;

	public BIOSElement(ModelInstance model) {
		super(model);
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
}
