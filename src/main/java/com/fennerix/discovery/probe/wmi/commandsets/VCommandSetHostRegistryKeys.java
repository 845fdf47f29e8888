/*
 * Reads a virtualization setting from the host's registry and records it as a custom attribute on
 * the host operating system in the model. getCommands queues one subtree enumeration under HKLM
 * whose results are cached under the type "RegistryKey_Virtualization". process then finds the
 * "main" ComputerSystem, follows its first RunningOS association to the OS, and copies the value
 * from the cached keys. process depends on the cache already holding the results of those
 * commands.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.cim.system.operatingsystem.RunningOS;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.HyperVNameSpaceVersion;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiObject;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.WmiUtil;
import com.fennerix.discovery.probe.wmi.commands.Hive;
import com.fennerix.discovery.probe.wmi.commands.RegistryEnumerateSubTree;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class VCommandSetHostRegistryKeys extends AbstractHyperVCommandSet
{
	protected static transient Logger log = Logger.getLogger(VCommandSetHostRegistryKeys.class);
	
	/**
	 * The pattern ".*" accepts any string, so this path filter excludes nothing.
	 */
	private static Pattern rgxPath;
	
	/**
	 * Value names turned into a regex when commands are built; adding a name widens the query, but
	 * process reads only MinVmVersionForCpuBasedMitigations.
	 */
	private static Set<String> keyNames;
	static
	{
		rgxPath = Pattern.compile(".*");
		keyNames = new HashSet<String>();
		keyNames.add("MinVmVersionForCpuBasedMitigations");		
	}
	
	public VCommandSetHostRegistryKeys(HyperVNameSpaceVersion hyperVNameSpaceVersion)
	{
		super(hyperVNameSpaceVersion);
	}

	@Override
	public Collection<WMICommand> getCommands(WmiProcessor wmiProcessor)
	{
		List<WMICommand> results = new ArrayList<WMICommand>();
		// The type name given here is the cache key that process reads back with getObjectsOfType,
		// so the two strings must stay equal.
		results.add(new RegistryEnumerateSubTree(Hive.HKLM, "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\Virtualization\\", "RegistryKey_Virtualization", 0, rgxPath, WmiUtil.keyNamesToRegex(keyNames, ".*")));
		return results;
	}

	@Override
	public void process(CachingModelInstanceImpl instance, WmiCache cache, ProbeLogger logger)
	{
		// If no "main" element exists or it is not a ComputerSystem, the method returns without
		// writing anything.
		ManagedElement sys = instance.getElementByContextId(ComputerSystem.class, "main", false);
		if(!(sys instanceof ComputerSystem))
		{
			return;
		}
		OperatingSystem os = null;
		// Only the first RunningOS association is used; with none, os stays null and the method
		// returns.
		Iterator<RunningOS> runningOSi = ((Collection<RunningOS>)sys.getAssociations(RunningOS.class)).iterator();
		if(runningOSi.hasNext())
		{
			os = runningOSi.next().getAntecedent();
		}
		if(os == null)
		{
			return;
		}
		Collection<WmiObject> keys = cache.getObjectsOfType("RegistryKey_Virtualization");
		// Every cached key carrying the value writes the same attribute, so with several matches
		// the last one in cache order wins.
		for(WmiObject key : keys)
		{
			String keyValue = key.getPropertyValue("MinVmVersionForCpuBasedMitigations");
			if(keyValue != null)
			{
				os.setCustomAttribute("minVmVersionForCpuBasedMitigations", keyValue);
			}
		}		
	}
}
