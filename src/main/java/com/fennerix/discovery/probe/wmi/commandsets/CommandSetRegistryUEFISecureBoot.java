package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.system.systemelements.ComputerSystem;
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
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The agent queries the Windows registry to determine if UEFI Secure Boot
 * is enabled.
 */
public class CommandSetRegistryUEFISecureBoot extends AbstractCommandSet {

	protected static transient Logger log = Logger.getLogger(CommandSetRegistryUEFISecureBoot.class);

	public Collection<WMICommand> getCommands(WmiProcessor wmi) {
	
		ArrayList<WMICommand> commands = new ArrayList<WMICommand>();
		
		// Depth 0 reads only the values of the State key itself. The type name links this query to
		// the lookup in process.
		commands.add(new RegistryEnumerateSubTree(Hive.HKLM, "SYSTEM\\CurrentControlSet\\Control\\SecureBoot\\State\\", "RegistryKey_UEFISecureBootState", 0));


		return commands;
	}

	public void process(CachingModelInstanceImpl model, WmiCache wmi, ProbeLogger probeLogger) {

		ManagedElement managedElement = model.getElementByContextId(ComputerSystem.class, "main", false);
		
		if(!(managedElement instanceof ComputerSystem))
			return;
		
		ComputerSystem system = (ComputerSystem)managedElement;
		
		String state = null;
		
		Collection<WmiObject> objects = wmi.getObjectsOfType("RegistryKey_UEFISecureBootState");
		
		// Every object writes the same attribute, so the last one read wins. A value other than
		// "0" or "1" leaves state as it was, which is null on the first pass.
		for (WmiObject uefiSecureBootObject: objects) {
			
			String val = uefiSecureBootObject.getPropertyValue("UEFISecureBootEnabled");
			if(val != null){
				if(val.equals("0")){
					state = "Disabled";
				} else if(val.equals("1")){
					state = "Enabled";
				}
			} else {
				// An object without the value is reported as "Not Supported". If the key is absent
				// there are no objects, and no attribute is set.
				state = "Not Supported";
			}
			
			system.setCustomAttribute("UEFISecureBootState", state);
		}
	}

}
