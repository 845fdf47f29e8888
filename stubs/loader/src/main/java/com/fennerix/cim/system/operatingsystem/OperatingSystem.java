// Stand-in for the program that loads the plug-in: the model class for CIM_OperatingSystem.
package com.fennerix.cim.system.operatingsystem;

import com.fennerix.cim.core.coreelements.EnabledLogicalElement;
import com.fennerix.model.ModelInstance;

public class OperatingSystem extends EnabledLogicalElement {

	private Long freeSpaceInPagingFiles;
	private Long freeVirtualMemory;
	private Long numberOfProcesses;
	private String version;

	public OperatingSystem(ModelInstance model) {
		super(model);
	}

	public void setFreeSpaceInPagingFiles(Long freeSpaceInPagingFiles) {
		this.freeSpaceInPagingFiles = freeSpaceInPagingFiles;
	}

	public void setFreeVirtualMemory(Long freeVirtualMemory) {
		this.freeVirtualMemory = freeVirtualMemory;
	}

	public void setNumberOfProcesses(Long numberOfProcesses) {
		this.numberOfProcesses = numberOfProcesses;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
