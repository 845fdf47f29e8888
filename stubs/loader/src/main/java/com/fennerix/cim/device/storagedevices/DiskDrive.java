// Stand-in for the program that loads the plug-in: the model class for CIM_DiskDrive.
package com.fennerix.cim.device.storagedevices;

import com.fennerix.cim.core.device.LogicalDevice;
import com.fennerix.cim.core.storageextent.StorageExtent;
import com.fennerix.cim.device.storageextents.MediaPresent;
import com.fennerix.model.ModelInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DiskDrive extends LogicalDevice {

	private List<Integer> capabilities;
	private List<String> capabilityDescriptions;

	public DiskDrive(ModelInstance model) {
		super(model);
	}

	public void addCapabilities(Integer value) {
		if (capabilities == null)
			capabilities = new ArrayList<>();
		capabilities.add(value);
	}

	public void addCapabilityDescriptions(String value) {
		if (capabilityDescriptions == null)
			capabilityDescriptions = new ArrayList<>();
		capabilityDescriptions.add(value);
	}

	public void assocAddMediaPresentDependent(StorageExtent dependent) {
		addAssociation(new MediaPresent(this, dependent));
	}

	public Set<MediaPresent> assocGetMediaPresentDependents() {
		return getAssociations(MediaPresent.class, "Antecedent");
	}
}
