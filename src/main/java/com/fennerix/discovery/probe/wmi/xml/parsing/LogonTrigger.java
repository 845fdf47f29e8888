/*
 * A logon trigger that adds nothing to Trigger, but gives the element its own type.
 */
package com.fennerix.discovery.probe.wmi.xml.parsing;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class LogonTrigger extends Trigger {

}
