// Stand-in for the program that loads the plug-in: the model class for CIM_ComputerSystem.
package com.fennerix.cim.system.systemelements;

import com.fennerix.cim.core.coreelements.EnabledLogicalElement;
import com.fennerix.cim.core.device.LogicalDevice;
import com.fennerix.cim.core.device.SystemDevice;
import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.cim.system.operatingsystem.RunningOS;
import com.fennerix.model.ModelInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ComputerSystem extends EnabledLogicalElement {

	private List<String> identifyingDescriptions;
	private List<String> otherIdentifyingInfo;
	private Set<String> roles;

	public ComputerSystem(ModelInstance model) {
		super(model);
	}

	public void setIdentifyingDescriptions(List<String> identifyingDescriptions) {
		this.identifyingDescriptions = identifyingDescriptions;
	}

	public void setOtherIdentifyingInfo(List<String> otherIdentifyingInfo) {
		this.otherIdentifyingInfo = otherIdentifyingInfo;
	}

	public void setRoles(Set<String> roles) {
		this.roles = roles;
	}

	public void addIdentifyingDescriptions(String value) {
		if (identifyingDescriptions == null)
			identifyingDescriptions = new ArrayList<>();
		identifyingDescriptions.add(value);
	}

	public void assocAddSystemDevicePartComponent(LogicalDevice partComponent) {
		addAssociation(new SystemDevice(this, partComponent));
	}

	public void assocSetRunningOSAntecedent(OperatingSystem antecedent) {
		setAssociation(new RunningOS(antecedent, this));
	}
}
