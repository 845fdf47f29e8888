/*
 * Lists the child namespaces of a WMI namespace, "root" by default, by asking for its __NAMESPACE
 * instances, then picks which further command sets to chain from the names it finds. At the root
 * level, "virtualization" and "rsop" each get a plain CommandSetNamespaces for that namespace.
 * "cimv2" and "microsoft" each get an anonymous subclass of this class, which repeats the listing
 * one level down and chains only chosen child namespaces, matched on their full path. process does
 * nothing, so all the work happens in getChainedCommandSets, which reads the __NAMESPACE objects
 * from the cache it is given.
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

/**
 * Lists the WMI namespaces below "root" and chains command sets for the
 * "virtualization", "rsop", "cimv2" and "microsoft" namespaces.
 */
public class CommandSetNamespacesChained extends AbstractChainedCommandSet {
	/**
	 * Stays "root" for the no-argument constructor; the one-argument constructor replaces it after
	 * this() has run.
	 */
	private String namespace = "root";

	public CommandSetNamespacesChained() {
		super();
	}

	public CommandSetNamespacesChained(String namespace) {
		this();
		this.namespace = namespace;
	}

	@Override
	public Collection<WMICommand> getCommands(WmiProcessor processor) {
		List<WMICommand> commands = new ArrayList<>();
		// One query only: the __NAMESPACE instances of this namespace, whose Name values are its
		// direct children.
		commands.add(new InstancesOf(namespace, "__NAMESPACE"));
		return commands;
	}

	@Override
	public void process(CachingModelInstanceImpl instance, WmiCache wmi, ProbeLogger log) {
	}

	@Override
	public List<CommandSet> getChainedCommandSets(WmiCache wmi) {
		final List<CommandSet> commandSets = new ArrayList<>();
		for (WmiObject o : wmi.getObjectsOfType("__NAMESPACE")) {
			final String name = o.getPropertyValue("Name");
			getFullNameSpacePath(o);
			if (name != null) {
				// The match ignores case and looks only at the Name, not at the parent path, but
				// the new path keeps the case that WMI reported.
				if (name.toLowerCase().equals("virtualization") || name.toLowerCase().equals("rsop")) {
					commandSets.add(new CommandSetNamespaces("root\\" + name));
				} else if (name.toLowerCase().equals("cimv2")) {
					// This subclass queries root\cimv2 and overrides chaining so that only the
					// security child namespace is followed.
					commandSets.add(new CommandSetNamespacesChained("root\\cimv2") {

						@Override
						public List<CommandSet> getChainedCommandSets(WmiCache wmi) {
							final List<CommandSet> commandSets = new ArrayList<>();
							for (WmiObject o : wmi.getObjectsOfType("__NAMESPACE")) {
								final String path = getFullNameSpacePath(o);
								// Suppose the object's namespace is \\HOST\root\cimv2 and its Name
								// is Security. The full path becomes \root\cimv2\Security, which
								// ends with \cimv2\security once lowercased.
								if (path != null && path.toLowerCase().endsWith("\\cimv2\\security")) {
									commandSets.add(new CommandSetNamespaces("root\\cimv2\\security"));
								}
							}
							return commandSets;
						}
					});

				} else if (name.toLowerCase().equals("microsoft")) {
					// This subclass does the same for root\microsoft, following only the sqlserver
					// and windows children.
					commandSets.add(new CommandSetNamespacesChained("root\\microsoft") {

						@Override
						public List<CommandSet> getChainedCommandSets(WmiCache wmi) {
							final List<CommandSet> commandSets = new ArrayList<>();
							for (WmiObject o : wmi.getObjectsOfType("__NAMESPACE")) {
								final String path = getFullNameSpacePath(o);
								if (path != null) {
									if (path.toLowerCase().endsWith("\\microsoft\\sqlserver")) {
										commandSets.add(new CommandSetNamespaces("root\\microsoft\\sqlserver"));
									} else if (path.toLowerCase().endsWith("\\microsoft\\windows")) {
										commandSets.add(new CommandSetNamespaces("root\\microsoft\\windows"));
									}
								}
							}

							return commandSets;
						}
					});
				}
			}
		}
		return commandSets;
	}

	/**
	 * Joins the object's namespace and Name with a backslash, after cutting everything before the
	 * first "\root", such as a leading host part. If there is no "\root", the namespace is kept
	 * whole. If the namespace is null, only the Name is returned, which can itself be null.
	 */
	private static String getFullNameSpacePath(WmiObject o) {
		String name = o.getPropertyValue("Name");
		String namespace = o.getSplitPath().getNameSpace();
		if (namespace != null) {
			int indexRoot = namespace.indexOf("\\root");
			if (indexRoot >= 0) {
				namespace = namespace.substring(indexRoot);
			}
			return namespace + "\\" + name;
		}
		return name;
	}
}
