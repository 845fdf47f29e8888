// Stand-in for the program that loads the plug-in: the model class for CIM_ResourcePool.
package com.fennerix.cim.core.resource;

import com.fennerix.cim.core.coreelements.LogicalElement;
import com.fennerix.model.ModelInstance;

public class ResourcePool extends LogicalElement {

	public ResourcePool(ModelInstance model) {
		super(model);
	}
}
