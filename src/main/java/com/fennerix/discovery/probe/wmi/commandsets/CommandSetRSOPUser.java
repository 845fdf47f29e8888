/*
 * User-side counterpart of the RSOP computer processing: for a namespace given at construction it
 * requests scopes of management, GP links and GPOs, unless the host has the CITRIX role. process
 * follows each SOM in that namespace to its linked GPOs, reuses or creates a PolicyGroup per GPO
 * guid, and adds a ".user" child group named GPOUSER. That child is applied to the main
 * ComputerSystem when the link has a positive applied order; no security settings are read here.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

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

public class CommandSetRSOPUser extends AbstractCommandSet {

	private String namespace = null;

	/**
	 * The namespace must be non-null, because process lower-cases it to filter SOM paths.
	 */
	public CommandSetRSOPUser(String namespace) {
		this.namespace = namespace;
	}

	@Override
	public Collection<WMICommand> getCommands(WmiProcessor wmiProcessor) {
		ArrayList<WMICommand> commands = new ArrayList<WMICommand>();
		if(!wmiProcessor.hasSystemRole(SystemRole.CITRIX)) {
			commands.add(new InstancesOf(namespace, "RSOP_GPLink"));
			commands.add(new InstancesOf(namespace, "RSOP_GPO"));
			commands.add(new InstancesOf(namespace, "RSOP_SOM"));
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
			// Case-insensitive containment keeps SOM objects cached from other RSOP namespaces out
			// of this pass.
			if(!som.getPath().toLowerCase().contains(namespace.toLowerCase())) {
				continue;
			}
			for (WmiObject gpLink : cache.getAssociations("RSOP_GPLink", som, "SOM", true)) {
				if (!som.getSplitPath().equalsNamespace(gpLink.getSplitPath())) {
					continue;
				}

				final WmiObject gpo = cache.getObjectByPath(som.getSplitPath().getNameSpace(), gpLink.getPropertyValue("GPO"), true);
				if (gpo == null || Objects.equals("LocalGPO", gpo.getPropertyValue("id"))) {
					continue;
				}

				String guidName = gpo.getPropertyValue("guidName");
				if (guidName != null) {

					// Uses the same guid key as the computer side, so both child groups hang off
					// one parent group.
					PolicyGroup policyEl = model.getElement(PolicyGroup.class, guidName);
					if (policyEl == null) {
						policyEl = ElementFactory.toPolicyGroup(model, gpo);
						policyEl.setInstanceID(guidName);
					}

					//introduce a computer or user group for rsop
					String policyPart = guidName + ".user";


					PolicyGroup userPolicyEl = model.getElement(PolicyGroup.class, policyPart);
					if (userPolicyEl == null) {
						userPolicyEl = ElementFactory.toPolicyGroup(model, gpo);
						userPolicyEl.setInstanceID(policyPart);
						userPolicyEl.setElementName("GPOUSER");
					}

					// The existence check stops repeated links to the same GPO from adding the
					// component association twice.
					if (!WmiUtil.doesAssocExist(userPolicyEl, policyEl, null)) {
						userPolicyEl.assocAddPolicyGroupInPolicyGroupGroupComponent(policyEl);
					}

					// As on the computer side, a missing or non-numeric appliedOrder throws, is
					// swallowed and leaves the user group unapplied.
					try {
						Integer appliedOrder = Integer.parseInt(gpLink.getPropertyValue("appliedOrder"));

						if (appliedOrder != null && appliedOrder > 0) {
							if (!WmiUtil.doesAssocExist(userPolicyEl, cs, PolicySetAppliesToElement.class)) {
								userPolicyEl.assocAddPolicySetAppliesToElementManagedElement(cs);
							}
						}
					} catch (Exception e) {
					}

				}

			}
		}	
	}
}
