// Stand-in for the program that loads the plug-in: the model class for CIM_TimeZone.
package com.fennerix.cim.system.time;

import com.fennerix.cim.core.settings.SettingData;
import com.fennerix.model.ModelInstance;

public class TimeZone extends SettingData {

	private Integer daylightOffset;
	private Integer standardOffset;

	public TimeZone(ModelInstance model) {
		super(model);
	}

	public void setDaylightOffset(Integer daylightOffset) {
		this.daylightOffset = daylightOffset;
	}

	public void setStandardOffset(Integer standardOffset) {
		this.standardOffset = standardOffset;
	}
}
