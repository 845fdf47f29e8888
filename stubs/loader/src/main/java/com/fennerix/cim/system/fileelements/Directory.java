// Stand-in for the program that loads the plug-in: the model class for CIM_Directory.
package com.fennerix.cim.system.fileelements;

import com.fennerix.model.ModelInstance;

public class Directory extends LogicalFile {

	public Directory(ModelInstance model) {
		super(model);
	}
}
