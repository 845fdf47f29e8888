/*
 * Reads Resultant Set of Policy data for the computer side and records it as policy groups and
 * security-setting collections tied to the main ComputerSystem. getCommands asks for scopes of
 * management, GP links, GPOs and boolean and numeric security settings unless the host has the
 * CITRIX role. process walks each scope of management in this namespace to its links and GPOs,
 * building a shared group per GPO guid with a ".computer" child group. It then turns security
 * settings with precedence 1 into collections owned by the computer system.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.core.collection.ConcreteCollection;
import com.fennerix.cim.policy.PolicyGroup;
import com.fennerix.cim.policy.PolicySetAppliesToElement;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.ElementFactory;
import com.fennerix.discovery.probe.wmi.SystemRole;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiObject;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.WmiUtil;
import com.fennerix.discovery.probe.wmi.commands.InstancesOf;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import org.apache.log4j.Logger;

public class CommandSetRSOPComputer extends AbstractCommandSet {

	/**
	 * Used both to issue the queries and to filter cached SOM objects by path.
	 */
	private String namespace = "root\\rsop\\computer";

	public CommandSetRSOPComputer() {

	}

	@Override
	public Collection<WMICommand> getCommands(WmiProcessor wmiProcessor) {
		ArrayList<WMICommand> commands = new ArrayList<WMICommand>();
		// On hosts with the CITRIX role no RSOP queries are issued, so process finds none of these
		// classes in the cache.
		if(!wmiProcessor.hasSystemRole(SystemRole.CITRIX)) {
			commands.add(new InstancesOf(namespace, "RSOP_SOM"));
			commands.add(new InstancesOf(namespace, "RSOP_GPLink"));
			commands.add(new InstancesOf(namespace, "RSOP_GPO"));
			commands.add(new InstancesOf(namespace, "RSOP_SecuritySettingBoolean"));
			commands.add(new InstancesOf(namespace, "RSOP_SecuritySettingNumeric"));
		}

		return commands;
	}

	@Override
	public void process(CachingModelInstanceImpl model, WmiCache cache, ProbeLogger logger) {

		ComputerSystem cs = model.getElementByContextId(ComputerSystem.class, "main", false); // can be null
		//if there is no computersystem it means all relationships cant be made, so cancel
		if(cs == null) {
			return;
		}

		
		for (WmiObject som : cache.getObjectsOfType("RSOP_SOM")) {
			// The case-insensitive path test keeps only SOM objects from this namespace, since the
			// same class names are also queried in user RSOP namespaces.
			if(!som.getPath().toLowerCase().contains(namespace.toLowerCase())) {
				continue;
			}
			for (WmiObject gpLink : cache.getAssociations("RSOP_GPLink", som, "SOM", true)) {
				// A link is used only when it lives in the same namespace as its SOM.
				if (!som.getSplitPath().equalsNamespace(gpLink.getSplitPath())) {
					continue;
				}

				// The GPO is resolved from the link's GPO reference within the SOM's namespace;
				// the local GPO is left out of the model.
				final WmiObject gpo = cache.getObjectByPath(som.getSplitPath().getNameSpace(), gpLink.getPropertyValue("GPO"), true);
				if (gpo == null || Objects.equals("LocalGPO", gpo.getPropertyValue("id"))) {
					continue;
				}

				String guidName = gpo.getPropertyValue("guidName");
				if (guidName != null) {
					// The guid-keyed group is also looked up by the user-side RSOP processing, so
					// a GPO seen on both sides gets one parent group with separate computer and
					// user children.
					PolicyGroup policyEl = model.getElement(PolicyGroup.class, guidName);
					if (policyEl == null) {
						policyEl = ElementFactory.toPolicyGroup(model, gpo);
						policyEl.setInstanceID(guidName);
					}
					
					//introduce a computer or user group for rsop
					String policyPart = guidName + ".computer";
	
	
					PolicyGroup computerPolicyEl = model.getElement(PolicyGroup.class, policyPart);
					if (computerPolicyEl == null) {
						computerPolicyEl = ElementFactory.toPolicyGroup(model, gpo);
						computerPolicyEl.setInstanceID(policyPart);
						computerPolicyEl.setElementName("GPOCOMPUTER");
					}
	
					// Existence checks keep repeated links to the same GPO from adding duplicate
					// associations.
					if (!WmiUtil.doesAssocExist(computerPolicyEl, policyEl, null)) {
						computerPolicyEl.assocAddPolicyGroupInPolicyGroupGroupComponent(policyEl);
					}
	
					// A missing or non-numeric appliedOrder makes parseInt throw, which is
					// swallowed, leaving the group unapplied; only orders above zero link it to
					// the computer system.
					try {
						Integer appliedOrder = Integer.parseInt(gpLink.getPropertyValue("appliedOrder"));
	
						if (appliedOrder != null && appliedOrder > 0) {
							if (!WmiUtil.doesAssocExist(computerPolicyEl, cs, PolicySetAppliesToElement.class)) {
								computerPolicyEl.assocAddPolicySetAppliesToElementManagedElement(cs);
							}
						}
					} catch (Exception e) {
					}
	
				}
	
			}		
		}
	
		for (WmiObject bool : cache.getObjectsOfType("RSOP_SecuritySettingBoolean")) {
			String keyName = bool.getPropertyValue("KeyName");
			String setting = bool.getPropertyValue("Setting");
			String precedence = bool.getPropertyValue("precedence");
			
			try {
				Integer p = Integer.valueOf(Integer.parseInt(precedence));
				// Only settings with precedence 1 are recorded; a missing or non-numeric
				// precedence throws and is logged.
				if(p == 1) {
					// parseBoolean yields true only for "true" in any case, so any other setting
					// text is stored as false.
					Boolean keyValue = Boolean.parseBoolean(setting);
					if(keyValue != null) {
						ConcreteCollection coll = new ConcreteCollection(model);
						// The instance ID is the computer system's ID followed by ".secsetting."
						// and the key name, and the collection is owned by that computer system.
						coll.setInstanceID(cs.getInstanceID() + ".secsetting." + keyName);
						coll.setElementName("RSOPSecuritySetting");
						coll.setCaption(keyName);
						coll.setCustomAttribute("value", keyValue);
						coll.assocSetOwningCollectionElementOwningElement(cs);
					}
				}
			} catch(Exception e) {
				Logger.getLogger(getClass()).warn("Failed to parse boolean security setting", e);
			}
		}
		
		for (WmiObject numb : cache.getObjectsOfType("RSOP_SecuritySettingNumeric")) {
			String keyName = numb.getPropertyValue("KeyName");
			String setting = numb.getPropertyValue("Setting");
			String precedence = numb.getPropertyValue("precedence");
			try {
				Integer p = Integer.valueOf(Integer.parseInt(precedence));
				if(p == 1) {
					// A non-numeric or missing setting makes parseLong throw, so that setting is
					// skipped and the failure logged.
					Long keyValue = Long.parseLong(setting);
					if(keyValue != null) {
						ConcreteCollection coll = new ConcreteCollection(model);
						coll.setInstanceID(cs.getInstanceID() + ".secsetting." + keyName);
						coll.setElementName("RSOPSecuritySetting");
						coll.setCaption(keyName);
						coll.setCustomAttribute("value", keyValue);
						coll.assocSetOwningCollectionElementOwningElement(cs);
					}
				}
			} catch(Exception e) {
				Logger.getLogger(getClass()).warn("Failed to parse numeric security setting", e);
			}
		}
	}
}
