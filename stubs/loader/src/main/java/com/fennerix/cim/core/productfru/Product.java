// Stand-in for the program that loads the plug-in: the model class for CIM_Product.
package com.fennerix.cim.core.productfru;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class Product extends ManagedElement {

	private String identifyingNumber;
	private String name;
	private String vendor;
	private String version;

	public Product(ModelInstance model) {
		super(model);
	}

	public void setIdentifyingNumber(String identifyingNumber) {
		this.identifyingNumber = identifyingNumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
