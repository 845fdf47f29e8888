package com.fennerix.discovery.probe.wmi.powershell;

import org.w3c.dom.Node;

/**
 * One cluster node as Get-ClusterNode writes it. Its Cluster property is the cluster object,
 * written with its own properties at the depth the script asks for.
 */
public class MSXmlClusterNode extends MSXmlObject {

	public MSXmlClusterNode(final Node node) {
		super(node);
	}

	/**
	 * The Id of the nested Cluster object; null when the cluster is written only as its name.
	 */
	public String getClusterId() {
		return getValue(getProperty(getProperty(getNode(), "Cluster"), "Id"));
	}

	public String getName() {
		return getPropertyValue("Name");
	}

	public String getSerialNumber() {
		return getPropertyValue("SerialNumber");
	}

	public String getManufacturer() {
		return getPropertyValue("Manufacturer");
	}

	public String getModel() {
		return getPropertyValue("Model");
	}
}
