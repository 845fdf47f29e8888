// Stand-in for the program that loads the plug-in: the model association CIM_PolicySetAppliesToElement.
package com.fennerix.cim.policy;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.AssociationClass;

public class PolicySetAppliesToElement extends AssociationClass {

	public PolicySetAppliesToElement(PolicyGroup policySet, ManagedElement managedElement) {
		super("PolicySet", policySet, "ManagedElement", managedElement);
	}
}
