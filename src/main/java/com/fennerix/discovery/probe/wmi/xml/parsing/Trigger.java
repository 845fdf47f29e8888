/*
 * Base JAXB mapping for the trigger elements of a task: an unqualified id attribute and an Enabled
 * flag in Task.NS, extended by each trigger subclass.
 */
package com.fennerix.discovery.probe.wmi.xml.parsing;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Registers every subclass with the JAXB context even where only Trigger is referenced; the
 * element names in Task decide which one is built.
 */
@XmlSeeAlso({ // the sub classes need to be declared here
	CalendarTrigger.class,
	DailyTrigger.class,
	WeeklyTrigger.class,
	MonthlyTrigger.class,
	MonthlyDOWTrigger.class,
	IdleTrigger.class,
	TimeTrigger.class,
	BootTrigger.class,
	EventTrigger.class,
	LogonTrigger.class,
	RegistrationTrigger.class,
	SessionStateChangeTrigger.class,
})
public class Trigger {
	@XmlAttribute(namespace="")
	public String id;
	
	// A Boolean wrapper, so it stays null when the Enabled element is absent.
	@XmlElement(namespace=Task.NS)
	public Boolean Enabled;
	
	public String getId() {
		return id;
	}
}
