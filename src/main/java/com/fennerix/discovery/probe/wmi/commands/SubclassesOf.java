package com.fennerix.discovery.probe.wmi.commands;

/**
 * WMI Command: SubclassesOf
 * 
 */
public class SubclassesOf extends WMICommand{
	
	public SubclassesOf(String classname){
		// No parameters are passed, so the generated call has an empty argument list.
		super(classname, "SubclassesOf", null, null);
	}
}
