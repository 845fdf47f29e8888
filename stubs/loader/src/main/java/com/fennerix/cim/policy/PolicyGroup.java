// Stand-in for the program that loads the plug-in: the model class for CIM_PolicyGroup.
package com.fennerix.cim.policy;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class PolicyGroup extends ManagedElement {

	private String commonName;
	private Integer enabled;
	private String policyGroupName;

	public PolicyGroup(ModelInstance model) {
		super(model);
	}

	public void setCommonName(String commonName) {
		this.commonName = commonName;
	}

	public void setEnabled(Integer enabled) {
		this.enabled = enabled;
	}

	public void setPolicyGroupName(String policyGroupName) {
		this.policyGroupName = policyGroupName;
	}

	public void assocAddPolicySetAppliesToElementManagedElement(ManagedElement managedElement) {
		addAssociation(new PolicySetAppliesToElement(this, managedElement));
	}
}
