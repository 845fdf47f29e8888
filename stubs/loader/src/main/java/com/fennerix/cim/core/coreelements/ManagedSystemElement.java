// Stand-in for the program that loads the plug-in: the model class for CIM_ManagedSystemElement.
package com.fennerix.cim.core.coreelements;

import com.fennerix.model.ModelInstance;

import java.util.ArrayList;
import java.util.List;

public class ManagedSystemElement extends ManagedElement {

	private String name;
	private String installDate;
	private List<Integer> operationalStatus;

	public ManagedSystemElement(ModelInstance model) {
		super(model);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getInstallDate() {
		return installDate;
	}

	public void setInstallDate(String installDate) {
		this.installDate = installDate;
	}

	public void addOperationalStatus(Integer value) {
		if (operationalStatus == null)
			operationalStatus = new ArrayList<>();
		operationalStatus.add(value);
	}

	/** CIM OperationalStatus values. */
	public enum OperationalStatus_Enum {
		UNKNOWN(0), OK(2), DEGRADED(3), PREDICTIVE_FAILURE(5), STARTING(8), STOPPING(9), IN_SERVICE(11);

		private final Integer value;

		OperationalStatus_Enum(int value) {
			this.value = value;
		}

		public Integer getValue() {
			return value;
		}
	}
}
