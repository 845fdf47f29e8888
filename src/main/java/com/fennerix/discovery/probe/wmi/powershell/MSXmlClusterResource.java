package com.fennerix.discovery.probe.wmi.powershell;

import org.w3c.dom.Node;

/**
 * One cluster resource as Get-ClusterResource writes it. Cluster, OwnerGroup and ResourceType are
 * objects, written with their own properties at the depth the script asks for, else as their name.
 */
public class MSXmlClusterResource extends MSXmlObject {

	public MSXmlClusterResource(final Node node) {
		super(node);
	}

	/**
	 * The Name of the nested object, or the property's own text when the object is written as its
	 * name.
	 */
	private String getObjectName(final String propertyName) {
		final Node property = getProperty(getNode(), propertyName);
		final Node name = getProperty(property, "Name");
		return getValue((name != null) ? name : property);
	}

	public String getId() {
		return getPropertyValue("Id");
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

	/**
	 * The state name, for example "Online". A state written as its enum number is given the name
	 * of that number in the cluster resource state enum.
	 */
	public String getState() {
		final String state = getPropertyValue("State");
		if (state == null) {
			return null;
		}
		switch (state) {
			case "-1":
				return "Unknown";
			case "0":
				return "Inherited";
			case "1":
				return "Initializing";
			case "2":
				return "Online";
			case "3":
				return "Offline";
			case "4":
				return "Failed";
			case "128":
				return "Pending";
			case "129":
				return "OnlinePending";
			case "130":
				return "OfflinePending";
			default:
				return state;
		}
	}

	public String getOwnerGroupName() {
		return getObjectName("OwnerGroup");
	}

	public String getResourceTypeName() {
		return getObjectName("ResourceType");
	}
}
