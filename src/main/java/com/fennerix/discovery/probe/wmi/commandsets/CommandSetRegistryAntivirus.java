/*
 * Builds the registry scans for the keys of several antivirus products when the WMI antivirus
 * setting is on, and returns an empty list otherwise. Each vendor's keys get their own type name,
 * and the native and Wow6432Node paths for a vendor share that name, so a reader of the cache sees
 * both registry views of a vendor as one list.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.commands.RegistryEnumerateSubTree;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;
import com.fennerix.setting.ProgramSettings;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

public class CommandSetRegistryAntivirus extends AbstractCommandSet
{
	/**
	 * Class-level log4j logger; process's ProbeLogger parameter of the same name hides it inside
	 * that method.
	 */
	protected static transient Logger log = Logger.getLogger(CommandSetRegistryAntivirus.class);
	public Collection<WMICommand> getCommands(WmiProcessor p)
	{
		ArrayList<WMICommand> retval = new ArrayList<WMICommand>();
		// The setting is unboxed from Boolean, so with it off the caller receives an empty command
		// list and no scan runs.
		if( !(Boolean) ProgramSettings.instance().get(ProgramSettings.DISCOVERY_PROBE_WMI_QUERY_AV_DEFINITIONS)) return retval;
		
		retval.add(new RegistryEnumerateSubTree("SOFTWARE\\Microsoft\\Windows Defender\\", "RegistryKey_MS_Defender", 4));
		retval.add(new RegistryEnumerateSubTree("SOFTWARE\\Microsoft\\Microsoft Antimalware\\", "RegistryKey_MS_SecEssentials", 4));
		retval.add(new RegistryEnumerateSubTree("SOFTWARE\\Symantec\\Symantec Endpoint Protection\\", "RegistryKey_Symantec_EP", 4));
		// The Wow6432Node copy uses the same type name as the native path above, so results from
		// both registry views merge under "RegistryKey_Symantec_EP".
		retval.add(new RegistryEnumerateSubTree("SOFTWARE\\Wow6432Node\\Symantec\\Symantec Endpoint Protection\\", "RegistryKey_Symantec_EP", 4));
		retval.add(new RegistryEnumerateSubTree("SOFTWARE\\INTEL\\LANDesk\\VirusProtect6\\CurrentVersion\\", "RegistryKey_Symantec_SAV", 4));
		retval.add(new RegistryEnumerateSubTree("SOFTWARE\\Wow6432Node\\INTEL\\LANDesk\\VirusProtect6\\CurrentVersion\\", "RegistryKey_Symantec_SAV", 4));
		retval.add(new RegistryEnumerateSubTree("SOFTWARE\\TrendMicro\\", "RegistryKey_TrendMicro", 4));
		retval.add(new RegistryEnumerateSubTree("SOFTWARE\\Wow6432Node\\TrendMicro\\", "RegistryKey_TrendMicro", 4));

		retval.add(new RegistryEnumerateSubTree("SOFTWARE\\McAfee\\", "RegistryKey_McAfee", 4));
		retval.add(new RegistryEnumerateSubTree("SOFTWARE\\Wow6432Node\\McAfee\\", "RegistryKey_McAfee", 4));

		retval.add(new RegistryEnumerateSubTree("SOFTWARE\\Data Fellows\\F-Secure\\", "RegistryKey_FSecure", 4));
		retval.add(new RegistryEnumerateSubTree("SOFTWARE\\Wow6432Node\\Data Fellows\\F-Secure\\", "RegistryKey_FSecure", 4));
		return retval;
	}
	
	public void process(CachingModelInstanceImpl imp, WmiCache cache, ProbeLogger log)
	{
	}
}
