// Stand-in for the program that loads the plug-in: the model class for CIM_LogicalFile.
package com.fennerix.cim.system.fileelements;

import com.fennerix.cim.core.coreelements.LogicalElement;
import com.fennerix.model.ModelInstance;

public class LogicalFile extends LogicalElement {

	private String cSName;

	public LogicalFile(ModelInstance model) {
		super(model);
	}

	public String getCSName() {
		return cSName;
	}
}
