/*
 * Copies volume encryption state from Win32_EncryptableVolume instances, queried in the
 * volume-encryption namespace, onto new StorageSetting elements tied to the matching LogicalDisk.
 * process joins cached data in a chain: the encryptable volume's DeviceID to a Win32_Volume
 * DeviceID, that volume's DriveLetter to a Win32_LogicalDisk DeviceID, and the disk's managed
 * FileSystem to its ResidesOnExtent antecedent LogicalDisk. Win32_Volume and Win32_LogicalDisk are
 * only read from the shared cache here, and a setting is made only when their managed elements are
 * already present.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.device.storageextents.LogicalDisk;
import com.fennerix.cim.device.storageservices.StorageSetting;
import com.fennerix.cim.system.fileelements.FileSystem;
import com.fennerix.cim.system.fileelements.ResidesOnExtent;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiObject;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.cimxml.win32.ConversionStatus;
import com.fennerix.discovery.probe.wmi.cimxml.win32.EncryptionMethod;
import com.fennerix.discovery.probe.wmi.commands.InstancesOf;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;

public class CommandSetSecurity extends AbstractCommandSet {

	private String namespace = "ROOT\\CIMV2\\Security\\MicrosoftVolumeEncryption";

	@Override
	public Collection<WMICommand> getCommands(WmiProcessor wmiProcessor) {
		ArrayList<WMICommand> commands = new ArrayList<>();

		// The anonymous subclass overrides getAuthLevel so that this one query supplies its own
		// authentication-level script line.
		commands.add(new InstancesOf(namespace, "Win32_EncryptableVolume") {
			@Override
			public String getAuthLevel() {
				return "objSWbemLocator.Security_.AuthenticationLevel = 6";
			}
		});

		return commands;
	}

	@Override
	public void process(CachingModelInstanceImpl modelInstance, WmiCache cache, ProbeLogger zlog) {

		ManagedElement mainSystem = modelInstance.getElementByContextId(ComputerSystem.class, "main", false);
		// Nothing is written unless the model holds a ComputerSystem under the context id main.
		if (!(mainSystem instanceof ComputerSystem)) {
			return;
		}
		ComputerSystem computerSystem = (ComputerSystem)mainSystem;

		Collection<WmiObject> encryptableVolumes = cache.getObjectsOfType("Win32_EncryptableVolume");
		for (WmiObject encryptableVolume : encryptableVolumes) {

			String conversionStatus = encryptableVolume.getPropertyValue("ConversionStatus");
			encryptableVolume.getPropertyValue("DriveLetter");
			String encryptionMethod = encryptableVolume.getPropertyValue("EncryptionMethod");
			String deviceID = encryptableVolume.getPropertyValue("DeviceID");
			String protectionStatus = encryptableVolume.getPropertyValue("ProtectionStatus");
			encryptableVolume.getPropertyValue("VolumeType");
			
			// The "join": Win32_Volume.DeviceID == Win32_EncrpytableVolume.DeviceID.
			// We transfer the encryption info to the LogicalDisk of that Win32_Volume.DriveLetter.
			
			if (deviceID == null) {
				log.warn("Win32_EncryptableVolume without DeviceID");
				continue;
			}
			
			// The volume and logical disk lists are fetched again for each encryptable volume; if
			// no Win32_Volume entries are cached, no setting is created.
			Collection<WmiObject> volumes = cache.getObjectsOfType("Win32_Volume");

			for (WmiObject volume : volumes) {
				String deviceIDofVolume = volume.getPropertyValue("DeviceID");
				String driveLetter = volume.getPropertyValue("DriveLetter");

				if (Objects.equals(deviceIDofVolume, deviceID)) {

					Collection<WmiObject> logicalDisks = cache.getObjectsOfType("Win32_LogicalDisk");

					for (WmiObject logicalDisk : logicalDisks) {

						String deviceidOfLogicalDisk = logicalDisk.getPropertyValue("DeviceID");

						// Compares a drive letter such as C: with the logical disk's DeviceID; a
						// volume with a null DriveLetter matches only a disk whose DeviceID is
						// also null.
						if (Objects.equals(driveLetter, deviceidOfLogicalDisk)) {

							LogicalDisk ld = null;
							ManagedElement managedLogicalDisk = logicalDisk.getManagedElement();
							FileSystem managedElement = (managedLogicalDisk instanceof FileSystem) ? (FileSystem) managedLogicalDisk : null;
							
							if (managedElement != null) {
								Set<ResidesOnExtent> associations = (Set<ResidesOnExtent>) (Set) managedElement.getAssociations(ResidesOnExtent.class);
								// If several ResidesOnExtent associations have a LogicalDisk
								// antecedent, the last one iterated is the one used.
								for (ResidesOnExtent residesOnExtent : associations) {
									if (residesOnExtent.getAntecedent() instanceof LogicalDisk) {
										ld = (LogicalDisk) residesOnExtent.getAntecedent();
									}
								}
							}

							if (ld != null) {
								StorageSetting setting = new StorageSetting(modelInstance);

								String settingName = "Win32_EncryptableVolume";

								// Example: a disk with InstanceID X.disk gets a setting with the
								// id X.disk.Win32_EncryptableVolume.
								setting.setInstanceID(ld.getInstanceID() + "." + settingName);
								setting.setElementName(settingName);

								setting.assocAddSettingsDefineStateManagedElement(ld);

								// When fromString returns null for a value, that attribute is left
								// off the setting instead of being stored.
								EncryptionMethod ecnryptionMethodEnum = EncryptionMethod.fromString(encryptionMethod);
								if (ecnryptionMethodEnum != null) {
									setting.setCustomAttribute("encryptionMethod",ecnryptionMethodEnum.toString());
								}
								ConversionStatus conversionStatusEnum = ConversionStatus.fromString(conversionStatus);
								if (conversionStatusEnum != null) {
									setting.setCustomAttribute("conversionStatus", conversionStatusEnum.toString());
								}
								if (protectionStatus != null) {
									try {
										// A ProtectionStatus of 0 gives Off, 1 gives On, and any
										// other integer such as 2 gives Unknown; a non-numeric
										// value like abc is logged and no attribute is set.
										int psi = Integer.parseInt(protectionStatus);
										if (psi == 0)
											setting.setCustomAttribute("protectionStatus", "Off");
										else if (psi == 1)
											setting.setCustomAttribute("protectionStatus", "On");
										else
											setting.setCustomAttribute("protectionStatus", "Unknown");
									} catch (Exception ex) {
										log.warn("Failed to parse protection status: " + protectionStatus, ex);
									}
								}
							}
						}
					}
				}
			}
		}
	}
}
