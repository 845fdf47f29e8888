// Stand-in for the program that loads the plug-in: the model association CIM_RunningOS.
package com.fennerix.cim.system.operatingsystem;

import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.model.AssociationClass;

public class RunningOS extends AssociationClass {

	public RunningOS(OperatingSystem antecedent, ComputerSystem dependent) {
		super("Antecedent", antecedent, "Dependent", dependent);
	}

	public OperatingSystem getAntecedent() {
		return (OperatingSystem) getEnd("Antecedent");
	}
}
