// Stand-in for the program that loads the plug-in: the model class for CIM_Group.
package com.fennerix.cim.user.group;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class Group extends ManagedElement {

	private String name;

	public Group(ModelInstance model) {
		super(model);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
