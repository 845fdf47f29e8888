// Stand-in for the program that loads the plug-in: the model class for CIM_SoftwareFeature.
package com.fennerix.cim.application.deploymentmodel;

import com.fennerix.cim.core.coreelements.LogicalElement;
import com.fennerix.model.ModelInstance;

public class SoftwareFeature extends LogicalElement {

	public SoftwareFeature(ModelInstance model) {
		super(model);
	}
}
