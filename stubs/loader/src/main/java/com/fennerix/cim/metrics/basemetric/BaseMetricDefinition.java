// Stand-in for the program that loads the plug-in: the model class for CIM_BaseMetricDefinition.
package com.fennerix.cim.metrics.basemetric;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class BaseMetricDefinition extends ManagedElement {

	private String name;

	public BaseMetricDefinition(ModelInstance model) {
		super(model);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
