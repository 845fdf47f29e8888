/*
 * JAXB mapping of a boot trigger: the Trigger fields plus a Delay text element.
 */
package com.fennerix.discovery.probe.wmi.xml.parsing;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class BootTrigger extends Trigger {
	@XmlElement(namespace=Task.NS)
	public String Delay;
}
