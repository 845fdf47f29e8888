// Stand-in for the program that loads the plug-in: the model class for CIM_CIFSShare.
package com.fennerix.cim.system.fileelements;

import com.fennerix.cim.core.coreelements.EnabledLogicalElement;
import com.fennerix.model.ModelInstance;

public class CIFSShare extends EnabledLogicalElement {

	private Boolean sharingDirectory;

	public CIFSShare(ModelInstance model) {
		super(model);
	}

	public void setSharingDirectory(Boolean sharingDirectory) {
		this.sharingDirectory = sharingDirectory;
	}
}
