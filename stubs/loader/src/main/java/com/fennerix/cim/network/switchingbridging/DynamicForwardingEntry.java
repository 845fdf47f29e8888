// Stand-in for the program that loads the plug-in: the model class for CIM_DynamicForwardingEntry.
package com.fennerix.cim.network.switchingbridging;

import com.fennerix.cim.core.coreelements.LogicalElement;
import com.fennerix.model.ModelInstance;

public class DynamicForwardingEntry extends LogicalElement {

	public DynamicForwardingEntry(ModelInstance model) {
		super(model);
	}
}
