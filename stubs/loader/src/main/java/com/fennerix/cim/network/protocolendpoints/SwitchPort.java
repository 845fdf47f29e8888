// Stand-in for the program that loads the plug-in: the model class for CIM_SwitchPort.
package com.fennerix.cim.network.protocolendpoints;

import com.fennerix.cim.core.service.ProtocolEndpoint;
import com.fennerix.model.ModelInstance;

public class SwitchPort extends ProtocolEndpoint {

	public SwitchPort(ModelInstance model) {
		super(model);
	}
}
