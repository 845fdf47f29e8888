// Stand-in for the program that loads the plug-in: the model association CIM_SystemDevice.
package com.fennerix.cim.core.device;

import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.model.AssociationClass;

public class SystemDevice extends AssociationClass {

	public SystemDevice(ComputerSystem groupComponent, LogicalDevice partComponent) {
		super("GroupComponent", groupComponent, "PartComponent", partComponent);
	}
}
