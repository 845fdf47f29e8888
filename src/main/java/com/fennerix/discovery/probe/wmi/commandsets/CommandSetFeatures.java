/*
 * Reads the install state of the SMB1Protocol optional feature through a WMI query filtered to
 * that name. It copies the state onto the model's operating system as the custom attribute
 * smb1FeatureInstallState.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.system.operatingsystem.OperatingSystem;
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

/**
 * The CommandSetFeatures is used to discover the install state of the SMB1Protocol feature on the system<br>
 * Uses a WMI query on Win32_OptionalFeature
 */
public class CommandSetFeatures extends AbstractCommandSet {

	private String namespace = "root\\cimv2";

	@Override
	public Collection<WMICommand> getCommands (WmiProcessor processor) {
		List<WMICommand> commands = new ArrayList<WMICommand> ();
		commands.add (new ExecQuery (namespace, "Select * FROM Win32_OptionalFeature WHERE Name='SMB1Protocol'"));
		return commands;
	}

	@Override
	public void process (CachingModelInstanceImpl model, WmiCache cache, ProbeLogger logger) {
		// Only the first OperatingSystem returned by the set's iterator is used, and if the model
		// has none, nothing is written.
		Set<?> systems = model.getElements (OperatingSystem.class);
		OperatingSystem operatingSystem = null;
		if (systems != null && !systems.isEmpty ()) {
			operatingSystem = (OperatingSystem) systems.iterator ().next ();
		}
		if (operatingSystem == null)
			return;

		Collection<WmiObject> objects = cache.getObjectsOfType("Win32_OptionalFeature");
		for (WmiObject object : objects) {
			String name = object.getPropertyValue ("Name");
			String installState = object.getPropertyValue ("InstallState");
			// Objects missing either property are skipped. The name is compared in lower case, so
			// SMB1Protocol and smb1protocol both match, and if several objects match, the last
			// one's state is the one kept.
			if (name == null || installState == null)
				continue;
			if (name.toLowerCase ().equals ("smb1protocol")) {
				operatingSystem.setCustomAttribute ("smb1FeatureInstallState", installState);
			}

		}
	}
}
