// Stand-in for the program that loads the plug-in: the model class for CIM_RedundancySet.
package com.fennerix.cim.core.redundancy;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class RedundancySet extends ManagedElement {

	public RedundancySet(ModelInstance model) {
		super(model);
	}
}
