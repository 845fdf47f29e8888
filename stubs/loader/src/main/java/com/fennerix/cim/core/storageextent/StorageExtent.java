// Stand-in for the program that loads the plug-in: the model class for CIM_StorageExtent.
package com.fennerix.cim.core.storageextent;

import com.fennerix.cim.core.device.LogicalDevice;
import com.fennerix.cim.device.storagedevices.DiskDrive;
import com.fennerix.cim.device.storageextents.MediaPresent;
import com.fennerix.model.ModelInstance;

public class StorageExtent extends LogicalDevice {

	private Long blockSize;
	private Long numberOfBlocks;

	public StorageExtent(ModelInstance model) {
		super(model);
	}

	public Long getBlockSize() {
		return blockSize;
	}

	public void setBlockSize(Long blockSize) {
		this.blockSize = blockSize;
	}

	public Long getNumberOfBlocks() {
		return numberOfBlocks;
	}

	public void setNumberOfBlocks(Long numberOfBlocks) {
		this.numberOfBlocks = numberOfBlocks;
	}

	public void assocAddMediaPresentAntecedent(DiskDrive antecedent) {
		addAssociation(new MediaPresent(antecedent, this));
	}
}
