/*
 * JAXB mapping of one Principal element inside the Principals wrapper of Task, with plain getters
 * and a short text form that Task uses to list principals.
 */
package com.fennerix.discovery.probe.wmi.xml.parsing;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class Principal{
	/**
	 * The id attribute is unqualified, while the child elements below are read from Task.NS.
	 */
	@XmlAttribute(namespace="")
	public String id;
	
	@XmlElement(namespace=Task.NS)
	public String DisplayName;
	
	@XmlElement(namespace=Task.NS)
	public String GroupId;
	
	@XmlElement(namespace=Task.NS)
	public Object LogonType;
	
	@XmlElement(namespace=Task.NS)
	public String UserId;
	
	public String getId() {
		return id;
	}
	public String getDisplayName() {
		return DisplayName;
	}
	public String getGroupId() {
		return GroupId;
	}
	public Object getLogonType() {
		return LogonType;
	}
	public String getUserId() {
		return UserId;
	}
	
	/**
	 * Appends GroupId and then UserId with no separator, so GroupId "g" and UserId "u" give
	 * "GroupId:gUserId:u", and both null give "".
	 */
	@Override
	public String toString() {
		String s = "";
		if(GroupId != null){
			s += "GroupId:"+ GroupId;
		}
		if(UserId != null){
			s += "UserId:"+ UserId;
		}
		return s;
	}
}
