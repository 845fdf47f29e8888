/*
 * Reads the SMB1 and SMB2 values under the LanmanServer parameters key and stores whether each
 * protocol is enabled as a custom attribute on the first OperatingSystem. Nothing is written when
 * no OperatingSystem exists.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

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

public class CommandSetRegistryLanMan extends AbstractCommandSet
{
	/**
	 * Class-level log4j logger; process's ProbeLogger parameter of the same name hides it inside
	 * that method.
	 */
	protected static transient Logger log = Logger.getLogger(CommandSetRegistryLanMan.class);
	public Collection<WMICommand> getCommands(WmiProcessor p)
	{
		ArrayList<WMICommand> retval = new ArrayList<WMICommand>();
		retval.add(new RegistryEnumerateSubTree(Hive.HKLM, "SYSTEM\\CurrentControlSet\\Services\\LanmanServer\\Parameters\\", "RegistryKey_LanmanServer", 1));
		return retval;
	}
	
	public void process(CachingModelInstanceImpl imp, WmiCache cache, ProbeLogger log)
	{
		Set<OperatingSystem> operatingSystems = imp.getElements(OperatingSystem.class);
		OperatingSystem operatingSystem = null;
		// When several operating systems exist, whichever one the set's iterator returns first is
		// used.
		if( (operatingSystems != null) && (operatingSystems.isEmpty() == false) )
			operatingSystem = operatingSystems.iterator().next();
		
		if(operatingSystem == null )
			return;
		
		//protocols count as enabled unless explicitly set to 0
		boolean smb1Value = true;
		boolean smb2Value = true;
		// A flag is only ever switched from true to false, so one key holding "0" disables that
		// protocol whatever the other keys say, and with no keys both stay true.
		for(WmiObject wo : cache.getObjectsOfType("RegistryKey_LanmanServer"))
		{
			String val = wo.getPropertyValue("SMB1");
			String other = wo.getPropertyValue("SMB2");
			
			// Only the exact text "0" disables; "1", any other text or a missing value leaves the
			// flag true.
			if(val != null && val.equals("0"))
			{
				smb1Value = false;
			}
			if(other != null && other.equals("0"))
			{
				smb2Value = false;
			}
		}
		// Both attributes are written on every run that reaches here, including when no key was
		// found.
		operatingSystem.setCustomAttribute("smb1Enabled", smb1Value);
		operatingSystem.setCustomAttribute("smb2Enabled", smb2Value);
	}
}
