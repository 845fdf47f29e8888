// Stand-in for the program that loads the plug-in: the model association CIM_AuthorizedTarget.
package com.fennerix.cim.user.privilege;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.AssociationClass;

public class AuthorizedTarget extends AssociationClass {

	public AuthorizedTarget(AuthorizedPrivilege privilege, ManagedElement targetElement) {
		super("Privilege", privilege, "TargetElement", targetElement);
	}
}
