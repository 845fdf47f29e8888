package com.fennerix.discovery.probe.wmi.powershell;

import org.w3c.dom.Node;

/**
 * One failover cluster as Get-Cluster writes it.
 */
public class MSXmlCluster extends MSXmlObject {

	public MSXmlCluster(final Node node) {
		super(node);
	}

	public String getId() {
		return getPropertyValue("Id");
	}

	public String getName() {
		return getPropertyValue("Name");
	}

	public String getDomain() {
		return getPropertyValue("Domain");
	}

	public String getDescription() {
		return getPropertyValue("Description");
	}
}
