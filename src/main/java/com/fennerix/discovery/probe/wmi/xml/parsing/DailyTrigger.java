/*
 * A daily calendar trigger with no fields of its own, so a DailyTrigger element gets its own type.
 */
package com.fennerix.discovery.probe.wmi.xml.parsing;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DailyTrigger extends CalendarTrigger {
}
