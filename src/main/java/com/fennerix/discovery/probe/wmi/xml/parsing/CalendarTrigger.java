/*
 * JAXB mapping of a calendar trigger: the TimeTrigger fields plus two schedule elements.
 */
package com.fennerix.discovery.probe.wmi.xml.parsing;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class CalendarTrigger extends TimeTrigger {
	/**
	 * Typed as Object, so no class here describes the schedule's inner elements.
	 */
	@XmlElement(namespace=Task.NS)
	public Object ScheduleByDay;
	
	@XmlElement(namespace=Task.NS)
	public Object ScheduleByWeek;
}
