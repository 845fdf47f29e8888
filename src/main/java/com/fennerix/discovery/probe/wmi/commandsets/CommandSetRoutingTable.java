package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiObject;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.commands.ExecQuery;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Reads the IPv4 routing table (Win32_IP4RouteTable) onto the main computer system as the
 * "routingTable" custom attribute, one text line per route.
 */
public class CommandSetRoutingTable extends AbstractCommandSet {

	private String namespace = "root\\cimv2";

	@Override
	public Collection<WMICommand> getCommands(WmiProcessor processor) {
		List<WMICommand> commands = new ArrayList<WMICommand>();
		commands.add(new ExecQuery(namespace, "Select Destination, Mask, NextHop, InterfaceIndex, Metric1 FROM Win32_IP4RouteTable"));
		return commands;
	}

	@Override
	public void process(CachingModelInstanceImpl model, WmiCache cache, ProbeLogger logger) {
		ManagedElement managedElement = model.getElementByContextId(ComputerSystem.class, "main", false);
		if (!(managedElement instanceof ComputerSystem))
			return;
		ComputerSystem system = (ComputerSystem) managedElement;

		// Sorted, so the attribute does not change between scans when the routes do not.
		Set<String> routes = new TreeSet<String>();
		for (WmiObject route : cache.getObjectsOfType("Win32_IP4RouteTable")) {
			String destination = route.getPropertyValue("Destination");
			String mask = route.getPropertyValue("Mask");
			if (destination == null || mask == null)
				continue;
			// For example "0.0.0.0/0.0.0.0 via 192.168.1.1 interface 12 metric 25"
			routes.add(destination + "/" + mask + " via " + route.getPropertyValue("NextHop")
					+ " interface " + route.getPropertyValue("InterfaceIndex")
					+ " metric " + route.getPropertyValue("Metric1"));
		}

		if (!routes.isEmpty())
			system.setCustomAttribute("routingTable", new ArrayList<String>(routes));
	}
}
