// Stand-in for the program that loads the plug-in: the model class for CIM_DataFile.
package com.fennerix.cim.system.fileelements;

import com.fennerix.model.ModelInstance;

public class DataFile extends LogicalFile {

	private Long fileSize;

	public DataFile(ModelInstance model) {
		super(model);
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}
}
