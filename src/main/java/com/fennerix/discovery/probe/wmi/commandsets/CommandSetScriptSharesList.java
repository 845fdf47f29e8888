/*
 * Turns the shares held in the WmiCache into one CommandSetScriptShare per share, each created
 * with the share name and true, so every share gets its own chained command set. getCommands
 * requests only Win32_Share instances, while getChainedCommandSets reads both Win32_Share and
 * Win32_ClusterShare from the cache, so cluster shares are used only when they are already cached.
 * process adds nothing to the model.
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
import java.util.Objects;

/**
 * This class implements a {@link AbstractChainedCommandSet} that generates additional
 * {@link CommandSet}s for every 'Win32_Share' and 'Win32_ClusterShare' instance
 * found on this system, so that each share is listed individually.
 */
public class CommandSetScriptSharesList extends AbstractChainedCommandSet {

	private String namespace = "root\\cimv2";

	@Override
	public List<CommandSet> getChainedCommandSets(WmiCache cache) {
		List<CommandSet> listToReturn = new ArrayList<>();

		Collection<WmiObject> shares = cache.getObjectsOfType("Win32_Share");
		for (WmiObject share : shares) {
			// The untrimmed value is read so that surrounding whitespace can be detected; a null
			// name is skipped without any warning.
			String name = share.getPropertyValueUntrimmed("Name");
			if (name != null) {
				// A name such as [ data] differs from its trimmed form, so it is logged and left
				// out rather than given its own command set.
				if (!Objects.equals(name, name.trim())) {
					log.warn("Ignoring Win32_Share with extra whitespace: [" + name + "]");
					continue;
				}
				CommandSetScriptShare cs = new CommandSetScriptShare(name, true);
				listToReturn.add(cs);
			}
		}

		Collection<WmiObject> csShares = cache.getObjectsOfType("Win32_ClusterShare");
		for (WmiObject csShare : csShares) {
			String name = csShare.getPropertyValueUntrimmed("Name");
			if (name != null) {
				// cluster share names have their backslashes escaped
				String adjustedName = name.replace("\\", "\\\\");
				// Example: a cluster share name a\b is passed on as a\\b; unlike plain shares,
				// cluster share names are not checked for whitespace.
				CommandSetScriptShare cs = new CommandSetScriptShare(adjustedName, true);
				listToReturn.add(cs);
			}
		}

		return listToReturn;
	}

	@Override
	public Collection<WMICommand> getCommands(WmiProcessor wmiProcessor) {

		ArrayList<WMICommand> commands = new ArrayList<>();

		commands.add(new InstancesOf(namespace, "Win32_Share"));

		return commands;
	}

	@Override
	public void process(CachingModelInstanceImpl modelInstance, WmiCache cache, ProbeLogger zlog) {
		// nothing
	}

}
