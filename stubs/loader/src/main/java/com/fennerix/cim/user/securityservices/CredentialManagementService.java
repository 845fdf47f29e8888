// Stand-in for the program that loads the plug-in: the model class for CIM_CredentialManagementService.
package com.fennerix.cim.user.securityservices;

import com.fennerix.cim.core.service.Service;
import com.fennerix.model.ModelInstance;

public class CredentialManagementService extends Service {

	public CredentialManagementService(ModelInstance model) {
		super(model);
	}
}
