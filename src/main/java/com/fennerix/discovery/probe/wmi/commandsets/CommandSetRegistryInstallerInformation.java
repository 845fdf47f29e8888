/*
 * Queues registry scans of the Windows Installer UserData Products and Components keys, tagging
 * each with its own type name so the cache keeps product and component keys apart.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiObject;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.commands.RegistryEnumerateSubTree;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

public class CommandSetRegistryInstallerInformation extends AbstractCommandSet
{
	/**
	 * Class-level log4j logger; process's ProbeLogger parameter of the same name hides it inside
	 * that method.
	 */
	protected static transient Logger log = Logger.getLogger(CommandSetRegistryInstallerInformation.class);
	public Collection<WMICommand> getCommands(WmiProcessor p)
	{
		ArrayList<WMICommand> retval = new ArrayList<WMICommand>();
		// Product keys are stored as "RegistryKey_InstallerProduct" and component keys as
		// "RegistryKey_InstallerComponent".
		retval.add(new RegistryEnumerateSubTree("Software\\Microsoft\\Windows\\CurrentVersion\\Installer\\UserData\\S-1-5-18\\Products\\"			  , "RegistryKey_InstallerProduct"  , -1));
		retval.add(new RegistryEnumerateSubTree("Software\\Microsoft\\Windows\\CurrentVersion\\Installer\\UserData\\S-1-5-18\\Components\\"      , "RegistryKey_InstallerComponent", 1));
		return retval;
	}
	
	public void process(CachingModelInstanceImpl imp, WmiCache cache, ProbeLogger log)
	{	
		for(WmiObject wo : cache.getObjectsOfType("RegistryKey_InstallerProduct"))
		{
		}
		
		for(WmiObject wo : cache.getObjectsOfType("RegistryKey_InstallerComponent"))
		{
		}
	}
}
