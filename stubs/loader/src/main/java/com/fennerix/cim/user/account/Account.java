// Stand-in for the program that loads the plug-in: the model class for CIM_Account.
package com.fennerix.cim.user.account;

import com.fennerix.cim.core.coreelements.EnabledLogicalElement;
import com.fennerix.model.ModelInstance;

import java.util.Set;

public class Account extends EnabledLogicalElement {

	private Set<String> descriptions;
	private String userID;

	public Account(ModelInstance model) {
		super(model);
	}

	public void setDescriptions(Set<String> descriptions) {
		this.descriptions = descriptions;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}
}
