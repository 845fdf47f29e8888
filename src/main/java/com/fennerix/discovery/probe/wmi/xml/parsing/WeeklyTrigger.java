/*
 * JAXB root-element type with no members beyond those of CalendarTrigger.
 */
package com.fennerix.discovery.probe.wmi.xml.parsing;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class WeeklyTrigger extends CalendarTrigger {

}
