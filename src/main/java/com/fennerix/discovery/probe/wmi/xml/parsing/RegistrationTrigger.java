/*
 * A registration trigger with no fields beyond the id and Enabled inherited from Trigger.
 */
package com.fennerix.discovery.probe.wmi.xml.parsing;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RegistrationTrigger extends Trigger {
	
}
