// Stand-in for the program that loads the plug-in: the model class for CIM_TransparentBridgingService.
package com.fennerix.cim.network.switchingbridging;

import com.fennerix.cim.core.service.Service;
import com.fennerix.model.ModelInstance;

public class TransparentBridgingService extends Service {

	public TransparentBridgingService(ModelInstance model) {
		super(model);
	}
}
