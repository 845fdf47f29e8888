// Stand-in for the program that loads the plug-in: the model class for CIM_InstalledProduct.
package com.fennerix.cim.application.installedproduct;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class InstalledProduct extends ManagedElement {

	private String name;
	private String productIdentifyingNumber;
	private String productName;
	private String productVendor;
	private String productVersion;
	private String systemID;

	public InstalledProduct(ModelInstance model) {
		super(model);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setProductIdentifyingNumber(String productIdentifyingNumber) {
		this.productIdentifyingNumber = productIdentifyingNumber;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getProductVendor() {
		return productVendor;
	}

	public void setProductVendor(String productVendor) {
		this.productVendor = productVendor;
	}

	public String getProductVersion() {
		return productVersion;
	}

	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}

	public void setSystemID(String systemID) {
		this.systemID = systemID;
	}
}
