// Stand-in for the program that loads the plug-in: the model class for CIM_Processor.
package com.fennerix.cim.device.processor;

import com.fennerix.cim.core.device.LogicalDevice;
import com.fennerix.model.ModelInstance;

public class Processor extends LogicalDevice {

	private Long externalBusClockSpeed;
	private Integer loadPercentage;
	private String otherFamilyDescription;

	public Processor(ModelInstance model) {
		super(model);
	}

	public void setExternalBusClockSpeed(Long externalBusClockSpeed) {
		this.externalBusClockSpeed = externalBusClockSpeed;
	}

	public void setLoadPercentage(Integer loadPercentage) {
		this.loadPercentage = loadPercentage;
	}

	public void setOtherFamilyDescription(String otherFamilyDescription) {
		this.otherFamilyDescription = otherFamilyDescription;
	}
}
