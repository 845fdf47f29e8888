// Stand-in for the program that loads the plug-in: the model class for CIM_FileSystem.
package com.fennerix.cim.system.fileelements;

import com.fennerix.cim.core.coreelements.EnabledLogicalElement;
import com.fennerix.model.ModelInstance;

public class FileSystem extends EnabledLogicalElement {

	private String root;
	private Long availableSpace;
	private String compressionMethod;
	private Long fileSystemSize;
	private String fileSystemType;
	private Long maxFileNameLength;

	public FileSystem(ModelInstance model) {
		super(model);
	}

	public String getRoot() {
		return root;
	}

	public void setRoot(String root) {
		this.root = root;
	}

	public Long getAvailableSpace() {
		return availableSpace;
	}

	public void setAvailableSpace(Long availableSpace) {
		this.availableSpace = availableSpace;
	}

	public void setCompressionMethod(String compressionMethod) {
		this.compressionMethod = compressionMethod;
	}

	public Long getFileSystemSize() {
		return fileSystemSize;
	}

	public void setFileSystemSize(Long fileSystemSize) {
		this.fileSystemSize = fileSystemSize;
	}

	public void setFileSystemType(String fileSystemType) {
		this.fileSystemType = fileSystemType;
	}

	public void setMaxFileNameLength(Long maxFileNameLength) {
		this.maxFileNameLength = maxFileNameLength;
	}
}
