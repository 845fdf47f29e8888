// Stand-in for the program that loads the plug-in: the model class for CIM_LogicalElement.
package com.fennerix.cim.core.coreelements;

import com.fennerix.model.ModelInstance;

public class LogicalElement extends ManagedSystemElement {

	public LogicalElement(ModelInstance model) {
		super(model);
	}
}
