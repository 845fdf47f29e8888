/*
 * JAXB mapping of the RegistrationInfo element of a task; Task reads URI, Author and Description
 * from it, and each field is a text element in Task.NS.
 */
package com.fennerix.discovery.probe.wmi.xml.parsing;

import javax.xml.bind.annotation.XmlElement;

public class RegistrationInfo {
	@XmlElement(namespace=Task.NS)
	public String Source;
	@XmlElement(namespace=Task.NS)
	public String Author;
	@XmlElement(namespace=Task.NS)
	public String Description;
	@XmlElement(namespace=Task.NS)
	public String URI;
	
	@XmlElement(namespace=Task.NS)
	public String SecurityDescriptor;
}
