// Stand-in for the program that loads the plug-in: the model class for CIM_AuthorizedPrivilege.
package com.fennerix.cim.user.privilege;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

import java.util.List;

public class AuthorizedPrivilege extends ManagedElement {

	private List<Integer> activities;
	private List<String> activityQualifiers;
	private Boolean privilegeGranted;

	public AuthorizedPrivilege(ModelInstance model) {
		super(model);
	}

	public void setActivities(List<Integer> activities) {
		this.activities = activities;
	}

	public void setActivityQualifiers(List<String> activityQualifiers) {
		this.activityQualifiers = activityQualifiers;
	}

	public void setPrivilegeGranted(Boolean privilegeGranted) {
		this.privilegeGranted = privilegeGranted;
	}

	public void assocAddAuthorizedTargetTargetElement(ManagedElement targetElement) {
		addAssociation(new AuthorizedTarget(this, targetElement));
	}
}
