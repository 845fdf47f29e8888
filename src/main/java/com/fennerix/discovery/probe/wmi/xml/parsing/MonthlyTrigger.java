/*
 * A monthly calendar trigger that only gives the MonthlyTrigger element its own subclass.
 */
package com.fennerix.discovery.probe.wmi.xml.parsing;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class MonthlyTrigger extends CalendarTrigger {
}
