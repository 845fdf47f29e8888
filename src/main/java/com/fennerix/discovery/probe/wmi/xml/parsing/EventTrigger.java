/*
 * JAXB mapping of an event trigger: the TimeTrigger fields plus a Subscription text element.
 */
package com.fennerix.discovery.probe.wmi.xml.parsing;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class EventTrigger extends TimeTrigger {
	@XmlElement(namespace=Task.NS)
	public String Subscription;
}
