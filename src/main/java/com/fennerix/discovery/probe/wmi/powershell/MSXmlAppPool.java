package com.fennerix.discovery.probe.wmi.powershell;

import org.w3c.dom.Node;

/**
 * One IIS application pool as the pool script selects it: name, applicationPoolSid, state,
 * autoStart, startMode, managedPipelineMode and managedRuntimeVersion.
 */
public class MSXmlAppPool extends MSXmlObject {

	public MSXmlAppPool(final Node node) {
		super(node);
	}

	public String getName() {
		return getPropertyValue("name");
	}

	public String getApplicationPoolSid() {
		return getPropertyValue("applicationPoolSid");
	}

	public String getState() {
		return getPropertyValue("state");
	}

	/**
	 * Null when the value is missing; any text but "true", in any case, gives false.
	 */
	public Boolean getAutoStart() {
		final String value = getPropertyValue("autoStart");
		return (value != null && !value.isEmpty()) ? Boolean.valueOf(value) : null;
	}

	public String getStartMode() {
		return getPropertyValue("startMode");
	}

	public String getManagedPipelineMode() {
		return getPropertyValue("managedPipelineMode");
	}

	public String getManagedRuntimeVersion() {
		return getPropertyValue("managedRuntimeVersion");
	}
}
