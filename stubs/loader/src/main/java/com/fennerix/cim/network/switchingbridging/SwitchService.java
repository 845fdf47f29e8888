// Stand-in for the program that loads the plug-in: the model class for CIM_SwitchService.
package com.fennerix.cim.network.switchingbridging;

import com.fennerix.cim.core.service.Service;
import com.fennerix.model.ModelInstance;

public class SwitchService extends Service {

	public SwitchService(ModelInstance model) {
		super(model);
	}
}
