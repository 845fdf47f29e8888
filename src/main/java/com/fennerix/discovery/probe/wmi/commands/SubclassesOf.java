/*
 * Calls SubclassesOf on a namespace with no parameters and the default timeout.
 */
package com.fennerix.discovery.probe.wmi.commands;

/**
 * WMI Command: SubclassesOf
 * 
 */
public class SubclassesOf extends WMICommand{
	
	public SubclassesOf(String namespace){
		super(namespace, "SubclassesOf", null, null);
	}
}
