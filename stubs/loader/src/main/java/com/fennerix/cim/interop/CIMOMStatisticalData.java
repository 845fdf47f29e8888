// Stand-in for the program that loads the plug-in: the model class for CIM_CIMOMStatisticalData.
package com.fennerix.cim.interop;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class CIMOMStatisticalData extends ManagedElement {

	public CIMOMStatisticalData(ModelInstance model) {
		super(model);
	}
}
