package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.discovery.probe.wmi.HyperVNameSpaceVersion;

/**
 * This class provides a basis for all {@link ChainedCommandSet} being HyperV related
 *
 */
public abstract class AbstractChainedHyperVCommandSet extends AbstractChainedCommandSet {

	/** We need the HyperV Version to know which root\* we are looking into */
	protected final HyperVNameSpaceVersion hyperVNameSpaceVersion;
	/** The namespace depends from the version */
	protected String namespace = "root\\virtualization";

	/**
	 * Constructor
	 * 
	 * @param hyperVNameSpaceVersion
	 */
	public AbstractChainedHyperVCommandSet(HyperVNameSpaceVersion hyperVNameSpaceVersion) {
		// Only VERSION_2 appends "\v2", giving "root\virtualization\v2". Any other version, null
		// included, keeps "root\virtualization".
		this.hyperVNameSpaceVersion = hyperVNameSpaceVersion;
		if (this.hyperVNameSpaceVersion == HyperVNameSpaceVersion.VERSION_2)
			namespace += "\\v2";
	}

}
