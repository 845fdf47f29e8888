// Stand-in for the program that loads the plug-in: the model class for CIM_BaseMetricValue.
package com.fennerix.cim.metrics.basemetric;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class BaseMetricValue extends ManagedElement {

	private String metricValue;

	public BaseMetricValue(ModelInstance model) {
		super(model);
	}

	public void setMetricValue(String metricValue) {
		this.metricValue = metricValue;
	}
}
