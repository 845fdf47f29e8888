/*
 * Works out, for the domain, public and standard firewall profiles, whether the firewall is
 * enabled. It reads the policy keys first, then uses the service's FirewallPolicy keys only for
 * profiles still unknown. The known results become custom attributes on a "WindowsFirewallService"
 * ProtocolService, which is created once and linked to the first OperatingSystem in the model. If
 * no profile value is found, or no OperatingSystem exists, the model is left unchanged.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.core.service.ProtocolService;
import com.fennerix.cim.core.service.Service;
import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiObject;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.commands.Hive;
import com.fennerix.discovery.probe.wmi.commands.RegistryEnumerateSubTree;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.apache.log4j.Logger;

public class CommandSetRegistryFirewall extends AbstractCommandSet
{
	/**
	 * Class-level log4j logger; process's ProbeLogger parameter of the same name hides it inside
	 * that method.
	 */
	protected static transient Logger log = Logger.getLogger(CommandSetRegistryFirewall.class);
	public Collection<WMICommand> getCommands(WmiProcessor p)
	{
		ArrayList<WMICommand> retval = new ArrayList<WMICommand>();
		// Policy keys get a type name of their own, so process can read them before the service
		// keys.
		retval.add(new RegistryEnumerateSubTree(Hive.HKLM, "SOFTWARE\\Policies\\Microsoft\\WindowsFirewall\\", "RegistryKey_FireWallPolicy", 1));
		retval.add(new RegistryEnumerateSubTree(Hive.HKLM, "System\\CurrentControlSet\\Services\\SharedAccess\\Parameters\\FirewallPolicy\\DomainProfile\\", "RegistryKey_FireWall", 0));
		retval.add(new RegistryEnumerateSubTree(Hive.HKLM, "System\\CurrentControlSet\\Services\\SharedAccess\\Parameters\\FirewallPolicy\\PublicProfile\\", "RegistryKey_FireWall", 0));
		retval.add(new RegistryEnumerateSubTree(Hive.HKLM, "System\\CurrentControlSet\\Services\\SharedAccess\\Parameters\\FirewallPolicy\\StandardProfile\\", "RegistryKey_FireWall", 0));
		return retval;
	}
	
	public void process(CachingModelInstanceImpl imp, WmiCache cache, ProbeLogger log)
	{
		// When several operating systems exist, whichever one the set's iterator returns first is
		// used.
		Set<OperatingSystem> operatingSystems = imp.getElements(OperatingSystem.class);
		OperatingSystem operatingSystem = null;
		if( (operatingSystems != null) && (operatingSystems.isEmpty() == false) )
			operatingSystem = operatingSystems.iterator().next();
		
		if(operatingSystem == null )
			return;
		
		// Three states per profile: null means no usable value has been seen yet.
		Boolean publicProfile  = null;
		Boolean domainProfile  = null;
		Boolean standardProfile   = null;
		//get policy values first
		for(WmiObject wo : cache.getObjectsOfType("RegistryKey_FireWallPolicy"))
		{
			String value = wo.getPropertyValue("EnableFirewall");

			Boolean enableValue = null;
			try
			{
				if (value != null)
				{
					// Only "1" and "0" count; any other text, e.g. "2", gives null and the key is
					// ignored.
					enableValue = value.equals("1") ? true : value.equals("0") ? false : null;
				}
			}
			catch (Exception e)
			{}
			
			if( enableValue != null)
			{
				// The profile is chosen by the path's ending; a later policy key for the same
				// profile overwrites an earlier one.
				if(wo.getPath().endsWith("\\PublicProfile\\"))
				{
					publicProfile = enableValue;
				}
				else if(wo.getPath().endsWith("\\DomainProfile\\"))
				{
					domainProfile = enableValue;
				}
				else if(wo.getPath().endsWith("\\StandardProfile\\"))
				{
					standardProfile = enableValue;
				}
			}
		}
		
		//if any are still null, get from another key
		for(WmiObject wo : cache.getObjectsOfType("RegistryKey_FireWall"))
		{
			String value = wo.getPropertyValue("EnableFirewall");

			Boolean enableValue = null;
			try
			{
				if (value != null)
				{
					enableValue = value.equals("1") ? true : value.equals("0") ? false : null;
				}
			}
			catch (Exception e)
			{}
			
			if( enableValue != null)
			{
				// The null checks keep any value already taken from policy, so service keys only
				// fill gaps.
				if(publicProfile == null && wo.getPath().endsWith("\\PublicProfile\\"))
				{
					publicProfile = enableValue;
				}
				else if(domainProfile == null && wo.getPath().endsWith("\\DomainProfile\\"))
				{
					domainProfile = enableValue;
				}
				else if(standardProfile == null && wo.getPath().endsWith("\\StandardProfile\\"))
				{
					standardProfile = enableValue;
				}
			}
		}
		if(	domainProfile != null||
				publicProfile != null ||
				standardProfile != null)
		{
			//Create a new windows service if none exists
			String serviceId = cache.getUniqueID() + ".service.windowsfirewall";
			Service srvc = (Service)imp.getElement(ProtocolService.class, serviceId);
			if(srvc == null)
			{
				srvc = new ProtocolService(imp);
				srvc.setInstanceID(serviceId);
				srvc.setElementName("WindowsFirewallService");
				// The association is made only when the service is created, so reuse does not link
				// it twice.
				operatingSystem.assocAddServiceAvailableToElementServiceProvided(srvc);
			}
			
			// Profiles with no value get no attribute at all, rather than false.
			if(publicProfile != null)
				srvc.setCustomAttribute("publicProfileEnabled", 	publicProfile);
			
			if(domainProfile != null)
				srvc.setCustomAttribute("domainProfileEnabled", 	domainProfile);
			
			if(standardProfile != null)
				srvc.setCustomAttribute("standardProfileEnabled", 	standardProfile);
		}
	}
}
