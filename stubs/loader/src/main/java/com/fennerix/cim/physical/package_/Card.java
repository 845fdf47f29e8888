// Stand-in for the program that loads the plug-in: the model class for CIM_Card.
package com.fennerix.cim.physical.package_;

import com.fennerix.cim.core.coreelements.ManagedSystemElement;
import com.fennerix.model.ModelInstance;

public class Card extends ManagedSystemElement {

	private String serialNumber;
	private String model;

	public Card(ModelInstance model) {
		super(model);
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}
}
