// Stand-in for the program that loads the plug-in: the model class for CIM_EnabledLogicalElement.
package com.fennerix.cim.core.coreelements;

import com.fennerix.model.ModelInstance;

public class EnabledLogicalElement extends LogicalElement {

	private Integer enabledState;

	public EnabledLogicalElement(ModelInstance model) {
		super(model);
	}

	public Integer getEnabledState() {
		return enabledState;
	}

	public void setEnabledState(Integer enabledState) {
		this.enabledState = enabledState;
	}

	/** CIM EnabledState values. */
	public enum EnabledState_Enum {
		ENABLED(2);

		private final Integer value;

		EnabledState_Enum(int value) {
			this.value = value;
		}

		public Integer getValue() {
			return value;
		}
	}
}
