// Stand-in for the program that loads the plug-in: the model class for CIM_SoftwareElement.
package com.fennerix.cim.application.deploymentmodel;

import com.fennerix.cim.core.coreelements.LogicalElement;
import com.fennerix.model.ModelInstance;

public class SoftwareElement extends LogicalElement {

	private String identificationCode;
	private String languageEdition;
	private String manufacturer;
	private String version;

	public SoftwareElement(ModelInstance model) {
		super(model);
	}

	public void setIdentificationCode(String identificationCode) {
		this.identificationCode = identificationCode;
	}

	public void setLanguageEdition(String languageEdition) {
		this.languageEdition = languageEdition;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
