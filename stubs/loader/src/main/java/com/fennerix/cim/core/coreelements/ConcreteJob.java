// Stand-in for the program that loads the plug-in: the model class for CIM_ConcreteJob.
package com.fennerix.cim.core.coreelements;

import com.fennerix.model.ModelInstance;

public class ConcreteJob extends LogicalElement {

	private String jobStatus;
	private String owner;

	public ConcreteJob(ModelInstance model) {
		super(model);
	}

	public String getJobStatus() {
		return jobStatus;
	}

	public void setJobStatus(String jobStatus) {
		this.jobStatus = jobStatus;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}
}
