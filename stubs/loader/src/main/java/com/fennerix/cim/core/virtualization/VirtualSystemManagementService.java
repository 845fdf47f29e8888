// Stand-in for the program that loads the plug-in: the model class for CIM_VirtualSystemManagementService.
package com.fennerix.cim.core.virtualization;

import com.fennerix.cim.core.service.Service;
import com.fennerix.model.ModelInstance;

public class VirtualSystemManagementService extends Service {

	public VirtualSystemManagementService(ModelInstance model) {
		super(model);
	}
}
