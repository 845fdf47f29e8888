/*
 * JAXB mapping of a session state change trigger: the Trigger fields plus a StateChange text
 * element.
 */
package com.fennerix.discovery.probe.wmi.xml.parsing;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SessionStateChangeTrigger extends Trigger {
	@XmlElement(namespace=Task.NS)
	public String StateChange;
}
