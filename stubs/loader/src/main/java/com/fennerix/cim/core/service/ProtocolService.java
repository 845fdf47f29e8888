// Stand-in for the program that loads the plug-in: the model class for CIM_ProtocolService.
package com.fennerix.cim.core.service;

import com.fennerix.model.ModelInstance;

public class ProtocolService extends Service {

	public ProtocolService(ModelInstance model) {
		super(model);
	}
}
