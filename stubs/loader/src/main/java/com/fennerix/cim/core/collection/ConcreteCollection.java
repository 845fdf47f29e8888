// Stand-in for the program that loads the plug-in: the model class for CIM_ConcreteCollection.
package com.fennerix.cim.core.collection;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class ConcreteCollection extends ManagedElement {

	public ConcreteCollection(ModelInstance model) {
		super(model);
	}
}
