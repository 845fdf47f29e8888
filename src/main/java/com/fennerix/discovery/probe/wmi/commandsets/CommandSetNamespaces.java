/*
 * Lists the WMI namespaces directly below a given namespace, "root" unless the constructor sets
 * another, and writes them to the debug log without changing the model. getCommands requests the
 * __NAMESPACE instances, and process joins their names as read from the cache.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiObject;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.commands.InstancesOf;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class CommandSetNamespaces extends AbstractCommandSet
{
	private String namespace = "root";

	public CommandSetNamespaces()
	{
	}

	public CommandSetNamespaces(String namespace)
	{
		this.namespace = namespace;
	}

	@Override
	public Collection<WMICommand> getCommands(WmiProcessor processor)
	{
		List<WMICommand> cmds = new ArrayList<WMICommand>();
		cmds.add(new InstancesOf(namespace, "__NAMESPACE"));
		return cmds;
	}

	@Override
	public void process(CachingModelInstanceImpl instance, WmiCache cache, ProbeLogger monitor)
	{
		String availableNamespaces = "";

		Collection<WmiObject> namespaces = cache.getObjectsOfType("__NAMESPACE");

		for (WmiObject namespaceObject : namespaces)
		{
			// Append the namespace to the list
			String name = namespaceObject.getPropertyValue("Name");
			// Example: namespace "root" with names "cimv2" and "wmi" builds "root\cimv2, root\wmi,
			// ", and the trailing separator is removed next; with no namespaces the string stays
			// empty.
			availableNamespaces += namespace + "\\" + name + ", ";
		}

		availableNamespaces = availableNamespaces.replaceAll(", $", "");
		Logger.getLogger(this.getClass()).debug("Namespace found: " + availableNamespaces);
	}
}
