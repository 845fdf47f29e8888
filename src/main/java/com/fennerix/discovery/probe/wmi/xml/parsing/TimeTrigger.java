/*
 * JAXB mapping of a time-based trigger, whose repetition, start-boundary and delay elements
 * CalendarTrigger and EventTrigger inherit.
 */
package com.fennerix.discovery.probe.wmi.xml.parsing;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * the attribute id is inherited from Trigger
 */
@XmlRootElement
public class TimeTrigger extends Trigger {
	/**
	 * Typed as Object, so no class here describes the inner elements of Repetition.
	 */
	@XmlElement(namespace=Task.NS)
	public Object Repetition;
	
	@XmlElement(namespace=Task.NS)
	public String StartBoundary;
	
	@XmlElement(namespace=Task.NS)
	public String Delay;
	
	@XmlElement(namespace=Task.NS)
	public String RandomDelay;
}
