// Stand-in for the program that loads the plug-in: the model class for CIM_LogicalDevice.
package com.fennerix.cim.core.device;

import com.fennerix.cim.core.coreelements.EnabledLogicalElement;
import com.fennerix.cim.core.device.SystemDevice;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.model.ModelInstance;

import java.util.ArrayList;
import java.util.List;

public class LogicalDevice extends EnabledLogicalElement {

	private String deviceID;
	private List<String> identifyingDescriptions;
	private List<String> otherIdentifyingInfo;

	public LogicalDevice(ModelInstance model) {
		super(model);
	}

	public String getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}

	public void setIdentifyingDescriptions(List<String> identifyingDescriptions) {
		this.identifyingDescriptions = identifyingDescriptions;
	}

	public void setOtherIdentifyingInfo(List<String> otherIdentifyingInfo) {
		this.otherIdentifyingInfo = otherIdentifyingInfo;
	}

	public void addIdentifyingDescriptions(String value) {
		if (identifyingDescriptions == null)
			identifyingDescriptions = new ArrayList<>();
		identifyingDescriptions.add(value);
	}

	public void assocSetSystemDeviceGroupComponent(ComputerSystem groupComponent) {
		setAssociation(new SystemDevice(groupComponent, this));
	}
}
