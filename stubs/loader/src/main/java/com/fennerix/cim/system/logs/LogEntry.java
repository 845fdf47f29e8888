// Stand-in for the program that loads the plug-in: the model class for CIM_LogEntry.
package com.fennerix.cim.system.logs;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class LogEntry extends ManagedElement {

	private String creationTimeStamp;
	private String logName;
	private String message;
	private String owningEntity;
	private String recordID;

	public LogEntry(ModelInstance model) {
		super(model);
	}

	public void setCreationTimeStamp(String creationTimeStamp) {
		this.creationTimeStamp = creationTimeStamp;
	}

	public void setLogName(String logName) {
		this.logName = logName;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setOwningEntity(String owningEntity) {
		this.owningEntity = owningEntity;
	}

	public String getRecordID() {
		return recordID;
	}

	public void setRecordID(String recordID) {
		this.recordID = recordID;
	}
}
