/*
 * Requests all instances of one class in a namespace, passing the class name and the combined
 * flags 32 + 16 = 48.
 */
package com.fennerix.discovery.probe.wmi.commands;

/**
 * WMI Command: InstancesOf
 * 
 */
public class InstancesOf extends WMICommand {

	public InstancesOf(String namespace, String classname) {
		this(namespace, classname, null);
	}

	public InstancesOf(String namespace, String classname, Long timeoutSeconds) {
		super(namespace, "InstancesOf", null, timeoutSeconds, classname, FORWARD_ONLY + RETURN_IMMEDIATE);
	}
}
