/*
 * Reads MachineGuid from the Cryptography registry key and stores it on the "main" ComputerSystem
 * as a metric definition named "MachineGuid" with one metric value. Nothing is recorded when that
 * computer system is absent or no key holds a non-blank GUID.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.metrics.basemetric.BaseMetricDefinition;
import com.fennerix.cim.metrics.basemetric.BaseMetricValue;
import com.fennerix.cim.system.systemelements.ComputerSystem;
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

public class CommandSetRegistryCryptography extends AbstractCommandSet
{
	/**
	 * Class-level log4j logger; process's ProbeLogger parameter of the same name hides it inside
	 * that method.
	 */
	protected static transient Logger log = Logger.getLogger(CommandSetRegistryCryptography.class);
	public Collection<WMICommand> getCommands(WmiProcessor p)
	{
		ArrayList<WMICommand> retval = new ArrayList<WMICommand>();
		retval.add(new RegistryEnumerateSubTree("Software\\Microsoft\\Cryptography\\", "RegistryKey_Cryptography", 0));
		return retval;
	}
	
	public void process(CachingModelInstanceImpl imp, WmiCache cache, ProbeLogger log)
	{
		ManagedElement computerSystem = imp.getElementByContextId(ComputerSystem.class, "main", false);
		ComputerSystem cs = null;
		
		if(computerSystem instanceof ComputerSystem)
			cs = (ComputerSystem)computerSystem;
		else
			return;
			
		BaseMetricDefinition mdef = null;
		BaseMetricValue mval = null;
		String uniqueGuid = null;
		for(WmiObject wo : cache.getObjectsOfType("RegistryKey_Cryptography"))
		{
			uniqueGuid = wo.getPropertyValue("MachineGuid");
			// Keys whose MachineGuid is missing or only whitespace are skipped.
			if((uniqueGuid == null || uniqueGuid.trim().length() == 0)) continue;
			
			mdef = new BaseMetricDefinition(imp);
			// Ids come from the computer system's id plus fixed suffixes, e.g. "<cs
			// id>.metric.MachineGuid" and "<cs id>.metric.MachineGuid.value".
			mdef.setInstanceID(cs.getInstanceID() + ".metric.MachineGuid");
			mdef.setName("MachineGuid");
			
			mval = new BaseMetricValue(imp);
			mval.setInstanceID(cs.getInstanceID() + ".metric.MachineGuid.value");
			mval.setMetricValue(uniqueGuid.trim());
			
			
			// The definition hangs off the computer system, and the value hangs off the
			// definition.
			cs.assocAddMetricDefForMEDependent((mdef));
			mval.assocSetMetricInstanceAntecedent(mdef);
		}
	}
}
