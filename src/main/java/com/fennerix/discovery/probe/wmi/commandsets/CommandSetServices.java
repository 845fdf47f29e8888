/*
 * Adds each cached Win32_Service to the model as a Service hosted by the main ComputerSystem, then
 * links services that depend on one another. The first pass builds a generated InstanceID per
 * service; a service whose id is already in the model is left untouched, otherwise it is built by
 * ElementFactory and linked to its matching Win32_Process and Win32_UserAccount. The second pass
 * walks Win32_DependentService rows and adds a dependency link only between WmiObjects whose
 * managed elements are Services. Processes and user accounts are read from the cache, not queried
 * by this set.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.core.service.Service;
import com.fennerix.cim.system.processing.Process;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.cim.user.account.Account;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.ProbeUtil;
import com.fennerix.discovery.probe.wmi.ElementFactory;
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

public class CommandSetServices extends AbstractCommandSet {

	private String namespace = "root\\cimv2";

	@Override
	public Collection<WMICommand> getCommands(WmiProcessor wmiProcessor) {

		ArrayList<WMICommand> commands = new ArrayList<>();

		commands.add(new InstancesOf(namespace, "Win32_Service"));
		commands.add(new InstancesOf(namespace, "Win32_DependentService"));

		return commands;
	}

	@Override
	public void process(CachingModelInstanceImpl modelInstance, WmiCache cache, ProbeLogger zlog) {
		// find existing services in the model and set new assocs.
		// add new services to the model, then set assocs.

		ManagedElement mainSystem = modelInstance.getElementByContextId(ComputerSystem.class,
				"main", false);
		// Without a ComputerSystem under the context id main, no service is added and no
		// dependency is linked.
		if (!(mainSystem instanceof ComputerSystem)) {
			return;
		}
		ComputerSystem computerSystem = (ComputerSystem)mainSystem;
		
		Collection<WmiObject> services = cache.getObjectsOfType("Win32_Service");
		
		for (WmiObject serv : services) {

        	String name = serv.getPropertyValue("Name");
        	String path = serv.getPropertyValue("PathName");
        	String pathKey = path;
        	// The ID uses the String hashCode of PathName rather than the path itself. The full
        	// path is what gets stored as commandLine.
        	if (path != null) {
        		// Example: with cache id U, service Spooler and a non-null path, the id is
        		// U.service.Spooler. followed by the path's decimal hashCode, which may be
        		// negative; a null path makes the concatenation append the text null.
        		pathKey = path.hashCode() + "";
        	}
        	String instanceIDOfService = cache.getUniqueID() + ".service." + name + "." + pathKey;
        	Service service = (Service)modelInstance.getElement(Service.class, instanceIDOfService);
        	// An existing element with this id means the service was already added, so it gets no
        	// new process or owner links either.
        	if (service == null) {
        		// it's not in the model yet.
        		
        		// get a real service, with as much info as is available
        		service = ElementFactory.toService(modelInstance, serv);
        		// The generated id is set after the factory call so that later lookups with the
        		// same id find this element.
        		service.setInstanceID(instanceIDOfService);
        		
        		if (path != null) {
        			ProbeUtil.setCustomAttribute(service, "commandLine", path);
        		}
        		
        		// NOTE: no TCP associations.
        		
        		// NOTE: no 'running' status

        		computerSystem.assocAddHostedServiceDependent(service);
        		
        		if (name != null && name.equalsIgnoreCase("adsync")) {
        			// Logs the Started value only for a service named adsync in any letter case;
        			// it has no effect on the model.
        			Logger.getLogger(this.getClass()).debug("ADSync service is present and started is: " + serv.getPropertyValue("Started"));
        		}
        		
        		String processIDString = serv.getPropertyValue("ProcessId");
        		int processIDInt = -1;
        		if (processIDString != null) {
        			processIDInt = Integer.parseInt(processIDString);
        		}
        		
        		// Only a positive ProcessId is looked up, so 0 or a missing value, which leaves
        		// -1, gives no process link; every cached Win32_Process with that id whose managed
        		// element is a Process is linked.
        		if (processIDString != null && processIDInt > 0) {
        			Collection<WmiObject> processes = cache.getObjectsAttributeEquals("Win32_Process", "ProcessId", processIDString);
        			for (WmiObject process : processes) {
        				if (process.getManagedElement() instanceof Process) {
        					Process p = (Process)process.getManagedElement();
        					p.assocAddServiceProcessService(service);
        				}
        			}
        		}
        		
        		// The owner name is taken from the Service the factory built; a null or empty
        		// value skips the account match.
        		String primaryOwnerName = service.getPrimaryOwnerName();
        		if (primaryOwnerName != null && !primaryOwnerName.isEmpty()) {
        			
        			// WmiUtil splits the owner name into domain and user name, with the computer
        			// name passed in for working out the domain.
        			String domain = WmiUtil.getDomain(computerSystem.getName(), primaryOwnerName);
            		String username = WmiUtil.getUserName(primaryOwnerName);
            		
        			Collection<WmiObject> wmiUsers = cache.getObjectsOfType("Win32_UserAccount");
        			
        			for (WmiObject wmiUser : wmiUsers) {
        				if (wmiUser.getManagedElement() instanceof Account) {
        					
        					Account user = (Account)wmiUser.getManagedElement();
        					
        					// An account matches only if both its name and its domain custom
        					// attribute equal the split values; each match rewrites the owner name
        					// to that account's caption and adds a link, so the last matching
        					// account's caption remains.
        					if(Objects.equals(username, user.getName()) && Objects.equals(domain, user.getCustomAttribute("domain"))) {
        						
        						service.setPrimaryOwnerName(user.getCaption());
        						user.assocAddHostedDependencyDependent(service);
        						
        					}
        					
        				}
        			}
        			
        		}
        	}
        }

		services = cache.getObjectsOfType("Win32_DependentService");
		for (WmiObject assoc : services) {
			// Antecedent and Dependent hold object paths that are resolved through the cache; an
			// unresolved path or an object that is not a Win32_Service skips the row.
			String antecedents = assoc.getPropertyValue("Antecedent");
			String dependents = assoc.getPropertyValue("Dependent");
			// antecedent is the provider, ie depended upon.

			WmiObject ant = cache.getObjectByPath(antecedents);
			if (ant != null && ant.getClassName().equals("Win32_Service") && ant.getManagedElement() instanceof Service) {
				WmiObject dep = cache.getObjectByPath(dependents);
				if (dep != null && dep.getClassName().equals("Win32_Service") && dep.getManagedElement() instanceof Service) {
					Service a = (Service)(ant.getManagedElement());
					Service b = (Service)(dep.getManagedElement());

					// a is depended upon
					// b is dependent

					if(a != b) {
						// A service is never linked to itself, and doesAssocExist stops a second
						// identical link when the same pair appears twice.
						if (!WmiUtil.doesAssocExist(a,b, null)) {
							a.assocAddServiceServiceDependencyDependent(b);
						}
					}
				}
			}
		}
	}

}
