// Stand-in for the program that loads the plug-in: the model class for CIM_LANEndpoint.
package com.fennerix.cim.network.protocolendpoints;

import com.fennerix.cim.core.service.ProtocolEndpoint;
import com.fennerix.model.ModelInstance;

public class LANEndpoint extends ProtocolEndpoint {

	private String mACAddress;

	public LANEndpoint(ModelInstance model) {
		super(model);
	}

	public String getMACAddress() {
		return mACAddress;
	}

	public void setMACAddress(String mACAddress) {
		this.mACAddress = mACAddress;
	}
}
