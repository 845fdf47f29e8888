// Stand-in for the program that loads the plug-in: the model class for CIM_DatabaseService.
package com.fennerix.cim.database.system;

import com.fennerix.cim.core.service.Service;
import com.fennerix.model.ModelInstance;

public class DatabaseService extends Service {

	public DatabaseService(ModelInstance model) {
		super(model);
	}
}
