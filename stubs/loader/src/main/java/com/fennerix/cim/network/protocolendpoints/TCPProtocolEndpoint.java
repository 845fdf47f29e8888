// Stand-in for the program that loads the plug-in: the model class for CIM_TCPProtocolEndpoint.
package com.fennerix.cim.network.protocolendpoints;

import com.fennerix.cim.core.service.ProtocolEndpoint;
import com.fennerix.model.ModelInstance;

public class TCPProtocolEndpoint extends ProtocolEndpoint {

	private Long portNumber;

	public TCPProtocolEndpoint(ModelInstance model) {
		super(model);
	}

	public void setPortNumber(Long portNumber) {
		this.portNumber = portNumber;
	}
}
