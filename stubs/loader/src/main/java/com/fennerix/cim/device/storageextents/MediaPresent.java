// Stand-in for the program that loads the plug-in: the model association CIM_MediaPresent.
package com.fennerix.cim.device.storageextents;

import com.fennerix.cim.core.storageextent.StorageExtent;
import com.fennerix.cim.device.storagedevices.DiskDrive;
import com.fennerix.model.AssociationClass;

public class MediaPresent extends AssociationClass {

	public MediaPresent(DiskDrive antecedent, StorageExtent dependent) {
		super("Antecedent", antecedent, "Dependent", dependent);
	}

	public StorageExtent getDependent() {
		return (StorageExtent) getEnd("Dependent");
	}
}
