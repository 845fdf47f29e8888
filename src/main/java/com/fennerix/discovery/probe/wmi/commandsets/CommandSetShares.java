/*
 * Turns disk shares from Win32_Share into Directory elements and mounts each new one on a
 * FileSystem already in the model. process keeps only shares with a non-empty Name and Path whose
 * Type is the plain or admin disk-drive code from ShareType, gives each a cache-scoped id, and
 * creates the Directory only when that id is absent. The FileSystem set is read once before the
 * loop.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.system.fileelements.Directory;
import com.fennerix.cim.system.fileelements.FileSystem;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.ElementFactory;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiObject;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.commands.InstancesOf;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public class CommandSetShares extends AbstractCommandSet {

	/**
	 * Maps each share kind to the Type string it is compared with; each Admin code is the plain
	 * code plus 2147483648, and only exact string matches count.
	 */
	public enum ShareType {
		
		DiskDrive ("0"),
		PrintQueue ("1"),
		Device ("2"),
		IPC ("3"), 
		DiskDriveAdmin ("2147483648"), 
		PrintQueueAdmin ("2147483649"), 
		DeviceAdmin ("2147483650"),
		IPCAdmin ("2147483651");
		
		private String type;
		
		private ShareType(String type) {
			this.type = type;
		}
		
		public String getType() {
			return type;
		}
	}

	private String namespace = "root\\cimv2";

	@Override
	public Collection<WMICommand> getCommands(WmiProcessor wmiProcessor) {

		ArrayList<WMICommand> commands = new ArrayList<>();

		commands.add(new InstancesOf(namespace, "Win32_Share"));

		return commands;
	}

	@Override
	public void process(CachingModelInstanceImpl modelInstance, WmiCache cache, ProbeLogger zlog) {

		Set<FileSystem> fileSystems = modelInstance.getElements(FileSystem.class);

		for (WmiObject share : cache.getObjectsOfType("Win32_Share")) {

			String type = share.getPropertyValue("Type");
			String name = share.getPropertyValue("Name");
			String path = share.getPropertyValue("Path");
			
			if (name != null && !name.isEmpty() && path != null && !path.isEmpty()) {
				
				if (type != null && (type.equals(ShareType.DiskDrive.getType()) || type.equals(ShareType.DiskDriveAdmin.getType()))) {
					
					// Example: cache id U with share C$ at path C:\ gives U.share.C$.C:\; a
					// repeated share finds the existing Directory and is not mounted again.
					String directoryId = cache.getUniqueID() + ".share." + name + "." + path;
					
					Directory directory = (Directory)modelInstance.getElement(Directory.class, directoryId);
					if (directory == null) {
						directory = ElementFactory.toDirectoryFromShare(modelInstance, share);
						directory.setInstanceID(directoryId);
						
		        		for (FileSystem fileSystem : fileSystems) {
		        			// Matching is a plain prefix test on the root string, so when several
		        			// roots prefix the path, the Set's iteration order decides which file
		        			// system is used.
		        			if (path.startsWith(fileSystem.getRoot())) {
		        				fileSystem.assocSetMountAntecedent(directory); // the first matching file system mounts the share
		        				break;
		        			}
		        		}
		        		
					}
				}
			}
		}
	}

}
