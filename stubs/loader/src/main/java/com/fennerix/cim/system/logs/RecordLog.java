// Stand-in for the program that loads the plug-in: the model class for CIM_RecordLog.
package com.fennerix.cim.system.logs;

import com.fennerix.cim.core.coreelements.EnabledLogicalElement;
import com.fennerix.model.ModelInstance;

public class RecordLog extends EnabledLogicalElement {

	public RecordLog(ModelInstance model) {
		super(model);
	}
}
