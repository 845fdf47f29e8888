/*
 * Finds Microsoft SQL Server services and their TCP ports through WMI. For each configured
 * instance name, which is used as the namespace, it queries SQL service, advanced property and
 * network protocol property classes. process turns each SqlService of type 1 that is not already
 * in the model into a DatabaseService hosted on the main computer system. It then parses the
 * TcpPort and TcpDynamicPorts values and reports each distinct port to the cache.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.database.system.DatabaseService;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiObject;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.commands.InstancesOf;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class CommandSetMSSQL  extends AbstractCommandSet {

	private String namespace = "root\\microsoft\\sqlserver";
	
	/**
	 * Names used directly as WMI namespaces, with three queries issued per name.
	 */
	private Set<String> sqlInstances;

	public CommandSetMSSQL(Set<String> sqlInstances) {
		this.sqlInstances = sqlInstances;
	}
	
	@Override
	public Collection<WMICommand> getCommands(WmiProcessor modelUpdater) {
		Collection<WMICommand> commands = new ArrayList<WMICommand>();

		for (String sqlInstance : sqlInstances) {
			// Each SQL instance is used as the WMI namespace to query
			commands.add(new InstancesOf(sqlInstance, "SqlService"));
			commands.add(new InstancesOf(sqlInstance, "SqlServiceAdvancedProperty"));
			commands.add(new InstancesOf(sqlInstance, "ServerNetworkProtocolProperty"));
		}
		return commands;
	}
	
	@Override
	public void process(CachingModelInstanceImpl modelImplIn, WmiCache cacheIn, ProbeLogger probeLog) {
		ManagedElement rootElem = modelImplIn.getElementByContextId(ComputerSystem.class, "main", false);
		if (!(rootElem instanceof ComputerSystem)) return;
		ComputerSystem os = (ComputerSystem)rootElem;
		
		// First, deal with any services that exist
		for (WmiObject resultObject : cacheIn.getObjectsOfType("SqlService")) {
			// Only services whose SQLServiceType is "1" are modelled.
			if (Objects.equals(resultObject.getPropertyValue("SQLServiceType"), "1")) {
				String hostName = resultObject.getPropertyValue("HostName");
				String processId = resultObject.getPropertyValue("ProcessId");
				String serviceName = resultObject.getPropertyValue("ServiceName");
				String state = resultObject.getPropertyValue("State");
				
				if (hostName == null || processId == null || serviceName == null) continue;
				
				hostName = hostName.trim().toLowerCase();
				processId = processId.trim().toLowerCase();
				serviceName = serviceName.trim().toLowerCase();
				
				// Strip out the domain...
				int domSeperatorIdx = hostName.indexOf(".");
				// Keeps the host name up to the first dot, so "db01.corp.local" becomes "db01"; a
				// name that starts with a dot is kept whole.
				if (domSeperatorIdx > 0) {
					hostName = hostName.substring(0, domSeperatorIdx);
				}
				
				// For example host "db01", service "mssqlserver" and pid "1234" give
				// "sqlservice.hs.db01.sn.mssqlserver.pid.1234", so a new process ID produces a new
				// element.
				String instanceId = "sqlservice." + "hs." + hostName + ".sn." + serviceName + ".pid." + processId;
				
				DatabaseService dbService = (DatabaseService)modelImplIn.getElement(DatabaseService.class, instanceId);
				// TODO: See if there is anything we should look at/update?
				if (dbService != null) continue;
				
				dbService = new DatabaseService(modelImplIn);
				dbService.setInstanceID(instanceId);
				dbService.setElementName("MSSQLService");

				try {
					// State "1" becomes enabled state 3 and any other number becomes 2; a null or
					// non-numeric state throws and is ignored, so the enabled state is left unset.
					dbService.setEnabledState((Integer.valueOf(state).intValue() == 1) ? 3 : 2);
				} catch (Exception e) {}
				
				dbService.setCustomAttribute("hostName", hostName);
				dbService.setCustomAttribute("processId", processId);
				dbService.setCustomAttribute("serviceName", serviceName);
				
				dbService.assocSetHostedServiceAntecedent(os);
			} 
		}
		
		// Process Instance Ports
		Set<Integer> handledPorts = new HashSet<Integer>();
		// Ports are deduplicated across all instances through handledPorts, so a port shared by
		// two instances is reported only once.
		for(WmiObject resultObject : cacheIn.getObjectsOfType("ServerNetworkProtocolProperty")) {
			String instanceName = resultObject.getPropertyValue("InstanceName");
			String ipAddress = resultObject.getPropertyValue("IPAddressName");
			String propertyName = resultObject.getPropertyValue("PropertyName");
			String portStr = resultObject.getPropertyValue("PropertyStrVal");
			
			if (instanceName == null || propertyName == null || portStr == null || portStr.trim().isEmpty())
				continue;

			// Only static and dynamic TCP port properties carry port numbers; every other property
			// is skipped.
			if (!Objects.equals(propertyName, "TcpDynamicPorts") &&
				       !Objects.equals(propertyName, "TcpPort")) {
				continue;
			}
			
			Set<Integer> ports = parsePorts(portStr);
			for (Integer intVal : ports) {
				if (handledPorts.contains(intVal))
					
					continue;
				
				handledPorts.add(intVal);
				
				// parsePorts already accepts 1 to 65535, and this check further leaves out port 1,
				// so only ports 2 to 65535 are reported.
				if (intVal > 1 && intVal < 65536) {
					cacheIn.addFoundSQLPort(intVal);
					Logger.getLogger(getClass()).debug("Found SQL Instance: " + instanceName + ":" + intVal + " (" + ipAddress + ")");
				}
			}
		}
	}
	
	private Set<Integer> parsePorts(String portStrIn) {
		Set<Integer> ports = new TreeSet<Integer>();
		
		if (portStrIn == null || portStrIn.isEmpty())
			return ports; 
		
		// Splits on commas and trims each token, so "1433, 1434,,x" gives {1433, 1434}: the empty
		// token is skipped, and "x" is logged as a warning and dropped.
		StringTokenizer st = new StringTokenizer(portStrIn, ",");
		while (st != null && st.hasMoreTokens()) {
			String curToken = st.nextToken().trim();
			if (curToken == null || curToken.isEmpty())
				continue;
			
			try {
				Integer intVal = Integer.parseInt(curToken);
				if (intVal != null && intVal >= 1 && intVal < 65536) {
					ports.add(intVal);
				}
			} catch (Exception e) {
				Logger.getLogger(CommandSetMSSQL.class).warn("Failed to parse port: " + curToken, e);
			}
		} 
		
		return ports;
	}

}
