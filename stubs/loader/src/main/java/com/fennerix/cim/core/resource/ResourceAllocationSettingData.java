// Stand-in for the program that loads the plug-in: the model class for CIM_ResourceAllocationSettingData.
package com.fennerix.cim.core.resource;

import com.fennerix.cim.core.settings.SettingData;
import com.fennerix.model.ModelInstance;

import java.util.List;

public class ResourceAllocationSettingData extends SettingData {

	private List<String> connection;
	private List<String> hostResource;
	private Integer resourceType;
	private String configurationName;

	public ResourceAllocationSettingData(ModelInstance model) {
		super(model);
	}

	public List<String> getConnection() {
		return connection;
	}

	public List<String> getHostResource() {
		return hostResource;
	}

	public Integer getResourceType() {
		return resourceType;
	}

	public void setConfigurationName(String configurationName) {
		this.configurationName = configurationName;
	}
}
