// Stand-in for the program that loads the plug-in: the model class for CIM_ProtocolEndpoint.
package com.fennerix.cim.core.service;

import com.fennerix.cim.core.coreelements.EnabledLogicalElement;
import com.fennerix.model.ModelInstance;

public class ProtocolEndpoint extends EnabledLogicalElement {

	private String creationClassName;
	private String systemCreationClassName;

	public ProtocolEndpoint(ModelInstance model) {
		super(model);
	}

	public String getCreationClassName() {
		return creationClassName;
	}

	public void setCreationClassName(String creationClassName) {
		this.creationClassName = creationClassName;
	}

	public void setSystemCreationClassName(String systemCreationClassName) {
		this.systemCreationClassName = systemCreationClassName;
	}
}
