// Stand-in for the program that loads the plug-in: the model association CIM_ResidesOnExtent.
package com.fennerix.cim.system.fileelements;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.core.storageextent.StorageExtent;
import com.fennerix.model.AssociationClass;

public class ResidesOnExtent extends AssociationClass {

	public ResidesOnExtent(StorageExtent antecedent, ManagedElement dependent) {
		super("Antecedent", antecedent, "Dependent", dependent);
	}

	public StorageExtent getAntecedent() {
		return (StorageExtent) getEnd("Antecedent");
	}
}
