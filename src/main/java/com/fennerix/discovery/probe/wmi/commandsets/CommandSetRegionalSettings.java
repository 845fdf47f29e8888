/*
 * Records the machine's time zone and its configured NTP servers in the model. getCommands queues
 * a WMI query for Win32_TimeZone and two registry scans of the W32Time policy and service keys.
 * Both scans are tagged "RegistryKey_W32Time", and process later reads every result back from the
 * WmiCache by those type names. process links each time zone to the "main" ComputerSystem and
 * merges the NtpServer and Type values from both keys. It then builds one NTP metric definition,
 * plus one metric value for each distinct server name.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.metrics.basemetric.BaseMetricDefinition;
import com.fennerix.cim.metrics.basemetric.BaseMetricValue;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.cim.system.time.TimeZone;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.ElementFactory;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiObject;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.WmiUtil;
import com.fennerix.discovery.probe.wmi.commands.InstancesOf;
import com.fennerix.discovery.probe.wmi.commands.RegistryEnumerateSubTree;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class CommandSetRegionalSettings extends AbstractCommandSet
{
	/**
	 * WMI namespace passed to the Win32_TimeZone query.
	 */
	private String namespace = "root\\cimv2";

	@Override
	public Collection<WMICommand> getCommands(WmiProcessor p)
	{
		ArrayList<WMICommand> commands = new ArrayList<WMICommand>();
		
		commands.add(new InstancesOf(namespace, "Win32_TimeZone"));
		// Both registry scans use the same type name, so process gets the policy and service keys
		// in one list and tells them apart by path.
		commands.add(new RegistryEnumerateSubTree("SOFTWARE\\Policies\\Microsoft\\W32Time\\", "RegistryKey_W32Time", 2, rgxPath, WmiUtil.keyNamesToRegex(keyNames, ".*")));
		commands.add(new RegistryEnumerateSubTree("SYSTEM\\CurrentControlSet\\Services\\W32Time\\", "RegistryKey_W32Time", 2, rgxPath, WmiUtil.keyNamesToRegex(keyNames, ".*")));
		return commands;
	}
	/**
	 * Matches any path containing the literal segments \w32time\parameters\, with real
	 * backslashes, since each one is escaped twice in the Java string.
	 */
	private static Pattern rgxPath = Pattern.compile(".*\\\\w32time\\\\parameters\\\\.*");
	/**
	 * Value names kept by the scans and read in process; filled once in the static block below,
	 * before any instance can call getCommands.
	 */
	private static Set<String> keyNames = new HashSet<String>();
	static
	{
		keyNames.add("NtpServer");
		keyNames.add("Type");
	}
	@Override
	public void process(CachingModelInstanceImpl imp, WmiCache cache, ProbeLogger log)
	{
		// With no element under the "main" context id, or one that is not a ComputerSystem,
		// nothing is recorded.
		ManagedElement computerSystem = imp.getElementByContextId(ComputerSystem.class, "main", false);
		ComputerSystem cs = null;
		
		if(computerSystem instanceof ComputerSystem)
			cs = (ComputerSystem)computerSystem;
		else
			return;
		
		TimeZone tz = null;
		String id 					= null;
		for(WmiObject wo : cache.getObjectsOfType("Win32_TimeZone"))
		{
			// The id is built from the cache id and Caption, so a later run with the same caption
			// reuses the element; a missing Caption concatenates as "null".
			id = cache.getUniqueID() + ".timeZone." + wo.getPropertyValue("Caption");
			tz = (TimeZone)imp.getElement(TimeZone.class, id);
			if(tz == null)
			{
				tz = ElementFactory.toTimeZone(imp, wo);
				tz.setInstanceID(id);
			}
			
			// Runs for both reused and new time zones.
			tz.assocAddElementSettingElement(cs);
		}
		//get server addresses and type; policy values override the service parameters
		String serverAddresses = null;
		String serverType 	   = null;
		for(WmiObject wo : cache.getObjectsOfType("RegistryKey_W32Time"))
		{
			// Lowercasing makes the match case-insensitive, but the trailing backslash must still
			// be present.
			if(wo.getPath().toLowerCase().equals("system\\currentcontrolset\\services\\w32time\\parameters\\"))
			{
				// The service key fills in only the values not set yet, so a policy key seen
				// earlier keeps its values.
				if (serverAddresses == null)
					serverAddresses = wo.getPropertyValue("NtpServer");
				if (serverType == null)
					serverType      = wo.getPropertyValue("Type");
			}
			else if(wo.getPath().toLowerCase().equals("software\\policies\\microsoft\\w32time\\parameters\\"))
			{
				// A non-null policy value always replaces the held one, so policy wins whichever
				// order the keys arrive in.
				serverAddresses = (wo.getPropertyValue("NtpServer") != null) ? wo.getPropertyValue("NtpServer") : serverAddresses;
				serverType      = (wo.getPropertyValue("Type") != null) ? wo.getPropertyValue("Type") : serverType;
			}
		}
		// If either value is missing, no NTP metrics are made at all.
		if ( (serverAddresses != null) && (serverType != null) )
		{
			StringTokenizer st = new StringTokenizer(serverAddresses, ",; ");
			String metricDefId = cs.getInstanceID() + ".metric.NTPServer";
			BaseMetricDefinition metricDef =  null;
			BaseMetricValue metricVal = null;
			while(st.hasMoreTokens())
			{
				String serverIP = st.nextToken().trim();
				serverIP = serverIP.replaceAll("[^A-Za-z0-9._-]+", "");
				//skip flag tokens such as 0x9
				if(serverIP.startsWith("0x"))
					continue;
				
				// The definition is looked up for each token but created only once per computer
				// system.
				metricDef = (BaseMetricDefinition)imp.getElement(BaseMetricDefinition.class, metricDefId);
				if(metricDef == null)
				{
					metricDef = new BaseMetricDefinition(imp);
					metricDef.setInstanceID(metricDefId);
					metricDef.setName("NTPServer");
					metricDef.setDescription("Configured NTP Servers");
					// serverType is non-null here because of the check above; a Type of "NoSync"
					// in any case marks the definition as disabled.
					metricDef.setCustomAttribute("enabled", Objects.equals(serverType.toLowerCase(), "nosync") ? false : true);
					metricDef.setCustomAttribute("type", serverType);
					metricDef.setCaption(serverType);
					cs.assocAddMetricDefForMEDependent(metricDef);
				}
				
				// Because the server name is part of the id, a repeated server gives one value
				// only, and the duplicate takes the continue below.
				String metricValId = cs.getInstanceID() + ".metric.NTPServer." + serverIP;
				 //only create a new metric value
				metricVal =  (BaseMetricValue)imp.getElement(BaseMetricValue.class, metricValId);
				if(metricVal == null)
				{
					metricVal = new BaseMetricValue(imp);
					metricVal.setInstanceID(metricValId);
				}
				else
				{
					continue; //this value has already been added
				}
				metricVal.setMetricValue(serverIP);
				// Each new value is linked to the shared NTP definition.
				metricVal.assocSetMetricInstanceAntecedent(metricDef);
			}
		}
	}

}
