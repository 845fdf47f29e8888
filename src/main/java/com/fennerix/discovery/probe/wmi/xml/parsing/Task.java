/*
 * JAXB root mapping of a scheduled-task XML document in the Task.NS namespace, which
 * ParsingUtil.toTask produces by unmarshalling and casting. Triggers and principals are bound
 * through annotated setters: wrapper annotations turn the Triggers and Principals elements into
 * lists, and the name of each trigger child picks its Trigger subclass. The getters return null
 * for registration data when RegistrationInfo is absent, and they render principals as a list of
 * strings or as one joined string.
 */
package com.fennerix.discovery.probe.wmi.xml.parsing;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="Task", namespace=Task.NS)
public class Task {
	/**
	 * Static, so JAXB does not bind it as a property; it is the namespace constant that the
	 * annotations here and in the trigger, principal and registration classes refer to.
	 */
	public static final transient String NS="http://schemas.microsoft.com/windows/2004/02/mit/task";
	/**
	 * Written only through setVersion, which maps the unqualified version attribute of the root
	 * element.
	 */
	private String version;
	
	@XmlElement(namespace=NS)
	public RegistrationInfo RegistrationInfo;
	
	/**
	 * Filled by setTriggers and left null when no Triggers element was read.
	 */
	private List<Trigger> Triggers;
	
	public List<Principal> Principals;
	
	/**
	 * Unlike the annotated members, this field and the two below name no namespace.
	 */
	public Object BootTrigger;
	
	public Object Settings;
	
	public Object Actions;
	/**
	 * The annotation sits on the setter, so JAXB stores the attribute through this method.
	 */
	@XmlAttribute(namespace="")
	public void setVersion(String version) {
		this.version = version;
	}
	public String getVersion() {
		return version;
	}
	/**
	 * This getter and the next two return null when no RegistrationInfo element was read.
	 */
	public String getURI() {
		if(RegistrationInfo != null){
			return RegistrationInfo.URI;
		}else{
			return null;
		}
	}
	public String getAuthor() {
		if(RegistrationInfo != null){
			return RegistrationInfo.Author;
		}else{
			return null;
		}
	}
	public String getDescription() {
		if(RegistrationInfo != null){
			return RegistrationInfo.Description;
		}else{
			return null;
		}
	}
	public List<Principal> getPrincipals() {
		return Principals;
	}
	/**
	 * Never returns null: an absent principal list yields an empty list, otherwise one
	 * Principal.toString() per entry.
	 */
	public List<String> getPrincipalsAsStrings() {
		List<String> result = new ArrayList<String>();
		if(Principals != null){
			for(Principal p : Principals){
				result.add(p.toString());
			}
			return result;
		}else{
			return result;
		}
	}
	
	/**
	 * An absent or empty principal list gives "".
	 */
	public String getPrincipalsAsString() {
		String result = "";
		if(Principals != null){
			for(Principal p : Principals){
				result += p +", ";
			}
		}
		// Strips only the final ", " left by the loop, so "A, B, " becomes "A, B".
		return result.replaceAll(", $", "");
	}
	
	public List<Trigger> getTriggers() {
		return Triggers;
	}
	
	/**
	 * The wrapper maps the Triggers element, and each child's name selects the class below, so a
	 * new trigger element needs an entry here as well as in the XmlSeeAlso of Trigger.
	 */
	@XmlElementWrapper(name="Triggers", namespace=Task.NS)
	 @XmlElements({
		 // Each name maps to one class, so a DailyTrigger child becomes a DailyTrigger object,
		 // which is also a CalendarTrigger and a TimeTrigger.
		 @XmlElement(name="SessionStateChangeTrigger",
		 type=SessionStateChangeTrigger.class, namespace=Task.NS),
		    @XmlElement(name="LogonTrigger",
		        type=LogonTrigger.class, namespace=Task.NS),
		    @XmlElement(name="RegistrationTrigger",
		        type=RegistrationTrigger.class, namespace=Task.NS),
		    @XmlElement(name="BootTrigger",
			 type=BootTrigger.class, namespace=Task.NS),
			@XmlElement(name="EventTrigger",
			type=EventTrigger.class, namespace=Task.NS),
		    @XmlElement(name="CalendarTrigger",
		        type=CalendarTrigger.class, namespace=Task.NS),
		    @XmlElement(name="DailyTrigger",
		        type=DailyTrigger.class, namespace=Task.NS),
		    @XmlElement(name="WeeklyTrigger",
		        type=WeeklyTrigger.class, namespace=Task.NS),
		    @XmlElement(name="MonthlyTrigger",
		        type=MonthlyTrigger.class, namespace=Task.NS),
		    @XmlElement(name="MonthlyDOWTrigger",
		        type=MonthlyDOWTrigger.class, namespace=Task.NS),
		    @XmlElement(name="IdleTrigger",
		        type=IdleTrigger.class, namespace=Task.NS),
			 @XmlElement(name="TimeTrigger",
				type=TimeTrigger.class, namespace=Task.NS),
		    @XmlElement(name="Trigger",
		        type=Trigger.class, namespace=Task.NS)
		})
	public void setTriggers(List<Trigger> triggers){
		Triggers = triggers;
	}
	
	/**
	 * Uses the same wrapper pattern as the triggers, with Principal as its only child name.
	 */
	@XmlElementWrapper(name="Principals", namespace=Task.NS)
	@XmlElements(
			@XmlElement(
					name="Principal",type=Principal.class,namespace=Task.NS)
			)
	public void setPrincipals(List<Principal> Principals) {
		this.Principals = Principals;
	}
	
}
