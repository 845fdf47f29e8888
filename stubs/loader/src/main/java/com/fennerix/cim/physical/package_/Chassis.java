// Stand-in for the program that loads the plug-in: the model class for CIM_Chassis.
package com.fennerix.cim.physical.package_;

import com.fennerix.cim.core.coreelements.ManagedSystemElement;
import com.fennerix.model.ModelInstance;

import java.util.List;

public class Chassis extends ManagedSystemElement {

	private Integer chassisPackageType;
	private List<Integer> chassisTypes;
	private String chassisTypeDescription;

	public Chassis(ModelInstance model) {
		super(model);
	}

	public Integer getChassisPackageType() {
		return chassisPackageType;
	}

	public void setChassisPackageType(Integer chassisPackageType) {
		this.chassisPackageType = chassisPackageType;
	}

	public List<Integer> getChassisTypes() {
		return chassisTypes;
	}

	public String getChassisTypeDescription() {
		return chassisTypeDescription;
	}

	public void setChassisTypeDescription(String chassisTypeDescription) {
		this.chassisTypeDescription = chassisTypeDescription;
	}
}
