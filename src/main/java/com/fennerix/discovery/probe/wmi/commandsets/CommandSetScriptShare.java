/*
 * Turns the output of a share-listing VB script run over WMI into model elements for one named
 * share. The constructor registers a single ScriptCommand whose script has the share name
 * substituted in. process reads that command's cached result and parses it into CimObjects. For
 * each share of an accepted disk type, it builds or reuses a Directory, links it to a FileSystem
 * whose root prefixes the share path, and wraps it in a CIFSShare. It then attaches ACE
 * privileges, owner and group attributes, and connection collections to the directory and share.
 * Element IDs are built from cache.getUniqueID() and parent IDs, so a later run finds the existing
 * elements through instance.getElement instead of duplicating them. process does nothing unless
 * the command set was built with process true, and it needs the script's result to be in the
 * cache.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.core.collection.ConcreteCollection;
import com.fennerix.cim.system.fileelements.CIFSShare;
import com.fennerix.cim.system.fileelements.Directory;
import com.fennerix.cim.system.fileelements.FileSystem;
import com.fennerix.cim.user.privilege.AuthorizedPrivilege;
import com.fennerix.cim.user.privilege.AuthorizedTarget;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.CimUtil;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.WmiUtil;
import com.fennerix.discovery.probe.wmi.cimxml.CimObject;
import com.fennerix.discovery.probe.wmi.cimxml.Property;
import com.fennerix.discovery.probe.wmi.cimxml.PropertyObject;
import com.fennerix.discovery.probe.wmi.cimxml.PropertyValue;
import com.fennerix.discovery.probe.wmi.cimxml.win32.AceFlag;
import com.fennerix.discovery.probe.wmi.cimxml.win32.AceType;
import com.fennerix.discovery.probe.wmi.cimxml.win32.ApplyTo;
import com.fennerix.discovery.probe.wmi.cimxml.win32.BasicPermission;
import com.fennerix.discovery.probe.wmi.cimxml.win32.ControlFlag;
import com.fennerix.discovery.probe.wmi.cimxml.win32.DirectoryAccessMask;
import com.fennerix.discovery.probe.wmi.cimxml.win32.ShareType;
import com.fennerix.discovery.probe.wmi.commands.Command;
import com.fennerix.discovery.probe.wmi.commands.ScriptCommand;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;

public class CommandSetScriptShare extends AbstractScriptCommandSet {
	/**
	 * Instance field initializers run after super() and before the rest of this body, so namespace
	 * and _commands are already set when the anonymous command is built. The share name is
	 * captured by the anonymous class and applied each time the script text is configured.
	 */
	public CommandSetScriptShare(String name, boolean process) {
		super("scriptShare.vbs");
		_doProcess = process;
		_commands.add(new ScriptCommand(namespace, "Share-" + name, getScriptFileName()) {
			@Override
			public String getConfiguredVbScript(String wmiServer, String userName, String password, String namespace) {
				// The base class first produces the configured script text; the share name is then
				// handed to WmiUtil.configVbScript under the key sharename.
				String vbs = super.getConfiguredVbScript(wmiServer, userName, password, namespace);
				Map<String, String> params = new HashMap<>();
				params.put("sharename", name);
				vbs = WmiUtil.configVbScript(vbs, params);
				return vbs;
			}
		});
	}

	/**
	 * Namespace given to the ScriptCommand built in the constructor.
	 */
	private String namespace = "root\\cimv2";
	/**
	 * Holds exactly the one command added in the constructor; process reads its result through the
	 * first element of this list.
	 */
	private List<WMICommand> _commands = new ArrayList<WMICommand>();
	/**
	 * When false, process returns at once, so the command still runs but its result is not turned
	 * into model elements.
	 */
	private final boolean _doProcess;

	@Override
	public Collection<WMICommand> getCommands(WmiProcessor processor) {
		return _commands;
	}

	@Override
	public void process(CachingModelInstanceImpl instance, WmiCache cache, ProbeLogger logger) {
		if (!_doProcess) {
			return;
		}
		// The cached output of the single script command; a null result means there is nothing to
		// map, so the method ends without touching the model.
		List<String> settingsObjects = cache.getScriptResult((Command) _commands.iterator().next());
		if (settingsObjects == null) {
			return;
		}
		// File systems already in the model; each directory found below is linked to the first one
		// whose root prefixes the share path.
		Set<FileSystem> FileSystemsSet = instance.getElements(FileSystem.class);

		// IDs of directories whose security settings were already applied during this call. Two
		// shares that resolve to the same directory ID get the directory's security handled only
		// once, though each still gets its own share element.
		Set<String> FileKeysSet = new HashSet<String>();

		for (Iterator<CimObject> it = CimObject.fromXml(settingsObjects).iterator(); it.hasNext();) {
			CimObject shareCimObject = it.next();
			String cimobjectType = shareCimObject.getPropertyValue("Type");
			String cimobjectName = shareCimObject.getPropertyValue("Name");
			String cimobjectPath = shareCimObject.getPropertyValue("Path");

			Directory fileDir = null; // last directory found for the share, null if none

			// Skips shares with a missing or blank name or path, and any type other than the three
			// accepted ShareType values; a null Type fails all three Objects.equals checks and is
			// skipped too.
			if (cimobjectName == null || cimobjectName.isBlank() || cimobjectPath == null || cimobjectPath.isBlank()
					|| (!Objects.equals(cimobjectType, ShareType.DiskDrive.getType())
							&& !Objects.equals(cimobjectType, ShareType.DiskDriveAdmin.getType())
							&& !Objects.equals(cimobjectType, ShareType.SpecialTemporary.getType()))) {
				continue;
			}

			// If several Win32_Directory children carry a name, fileDir ends as the last of them,
			// and only that one is used for the share and file-system link below.
			for (CimObject directory : shareCimObject.getChildren("Win32_Directory")) {

				String fileDirName = directory.getPropertyValue("Name");
				if (fileDirName == null) {
					continue;
				}
				String fileDirId;
				// A name with leading or trailing whitespace gets a ".fix" suffix so its ID
				// differs from the trimmed form. With prefix U, the name "D:\x " gives "U.dir.D:\x
				// .fix", while "D:\x" gives "U.dir.D:\x".
				if (!Objects.equals(fileDirName, fileDirName.trim())) {
					fileDirId = cache.getUniqueID() + ".dir." + fileDirName + ".fix";
				} else {
					fileDirId = cache.getUniqueID() + ".dir." + fileDirName;
				}
				// An existing directory is reused as is; path, caption and name are set only when
				// it is created, so the first share to create it decides those values.
				fileDir = instance.getElement(Directory.class, fileDirId);
				if (fileDir == null) {
					fileDir = new Directory(instance);
					CimUtil.populate(fileDir, directory);
					fileDir.setInstanceID(fileDirId);
					fileDir.setElementName("FileShare");
					fileDir.setCustomAttribute("path", cimobjectPath);
					fileDir.setCaption(cimobjectName);
					fileDir.setName(cimobjectName);
				}
				boolean processDirectory = true;
				// Records the ID on first sight; a repeat sighting skips all security handling for
				// this directory.
				if (FileKeysSet.contains(fileDirId)) {
					processDirectory = false;
				} else {
					FileKeysSet.add(fileDirId);
				}

				if (!processDirectory) {
					continue;
				}

				for (CimObject security : directory.getChildren("Win32_LogicalFileSecuritySetting")) {
					Property controlFlagsProp = security.getProperty("ControlFlags");
					// Cleared when the DACL flag is missing or a null DACL is reported
					boolean aclDACLPresent = true;
					// Control flags are read only when the property is a scalar value; otherwise
					// aclDACLPresent stays true and the ACEs are mapped.
					if (controlFlagsProp instanceof PropertyValue) {
						Long controlFlagsPropVal = ((PropertyValue) controlFlagsProp).getLongValue();
						// Save the control flags
						List<String> controlFlags = ControlFlag.toControlFlags(controlFlagsPropVal);
						if (controlFlagsPropVal == null) {
							controlFlagsPropVal = Long.valueOf(0L);
						}
						if (controlFlags == null) {
							controlFlags = new ArrayList<String>();
						}
						fileDir.setCustomAttribute("controlFlags", controlFlagsPropVal);
						fileDir.setCustomAttribute("controlFlagsList", controlFlags);
						// With a numeric flags value, the DACL counts as present only when the
						// SE_DACL_PRESENT bit is set.
						aclDACLPresent = ControlFlag.SE_DACL_PRESENT.isSet(controlFlagsPropVal);
					}
					Property ownerPermissions = security.getProperty("OwnerPermissions");
					if (ownerPermissions instanceof PropertyValue) {
						Boolean ownerPermissionsPropVal = ((PropertyValue) ownerPermissions).getBooleanValue();
						fileDir.setCustomAttribute("ownerPermissions", ownerPermissionsPropVal);
					}
					// Any child of type NULLDACL clears the flag, even when the SE_DACL_PRESENT
					// bit is set.
					for (CimObject securityChild : security.getChildren(null)) {
						if (Objects.equals(securityChild.getObjectType(), "NULLDACL")) {
							aclDACLPresent = false;
							Logger.getLogger(this.getClass())
									.debug("Directory " + fileDirName + " reports null DACL");
						}
					}
					// With a DACL, each ACE becomes a privilege targeting the directory. Without
					// one, a single fixed Everyone privilege is targeted instead. doesAssocExist
					// keeps reruns from adding the same target association twice.
					if (aclDACLPresent) {
						List<CimObject> aceCimObjects = security.getChildren("Win32_ACE");
						for (AuthorizedPrivilege privilege : aclToPrivileges(cache, instance, aceCimObjects,
								fileDir.getInstanceID())) {
							if (!WmiUtil.doesAssocExist(privilege, fileDir, AuthorizedTarget.class)) {
								privilege.assocAddAuthorizedTargetTargetElement(fileDir);
							}
						}
					} else {
						AuthorizedPrivilege everyOneAllAccessPrivilege = getEveryOneAllAccessPrivilege(cache, instance,
								fileDir.getInstanceID());
						if (!WmiUtil.doesAssocExist(everyOneAllAccessPrivilege, fileDir, AuthorizedTarget.class)) {
							everyOneAllAccessPrivilege.assocAddAuthorizedTargetTargetElement(fileDir);
						}
					}

					// SECOWNER trustees fill the owner attributes and SECGROUP trustees fill the
					// owner-group attributes; a null value leaves any earlier value in place, and
					// other trustee types are ignored.
					for (CimObject trustee : security.getChildren("Win32_Trustee")) {

						String domain = trustee.getPropertyValue("Domain");
						String name = trustee.getPropertyValue("Name");
						String sidString = trustee.getPropertyValue("SIDString");

						if ("SECOWNER".equals(trustee.getObjectType())) {

							if (domain != null) {
								fileDir.setCustomAttribute("ownerDomain", domain);
							}

							if (name != null) {
								fileDir.setCustomAttribute("ownerName", name);
							}

							if (sidString != null) {
								fileDir.setCustomAttribute("ownerSid", sidString);
							}

						}

						if ("SECGROUP".equals(trustee.getObjectType())) {

							if (domain != null) {
								fileDir.setCustomAttribute("ownerGroupDomain", domain);
							}

							if (name != null) {
								fileDir.setCustomAttribute("ownerGroupName", name);
							}

							if (sidString != null) {
								fileDir.setCustomAttribute("ownerGroupSid", sidString);
							}

						}

					}

				}
			}

			// Link the directory to the first file system whose root prefixes the share path
			if (fileDir != null) {
				for (FileSystem fs : FileSystemsSet) {
					// The comparison ignores case, so root "C:\" matches path "c:\Shares\Docs".
					// The loop stops at the first match in the set's iteration order, whether or
					// not the association already existed.
					if (fs.getRoot() != null && cimobjectPath.toLowerCase().startsWith(fs.getRoot().toLowerCase())) {
						if (!WmiUtil.doesAssocExist(fs, fileDir, null)) {
							fs.assocAddFileStoragePartComponent(fileDir);
						}
						break;
					}
				}

				// share
				CIFSShare fileShare = new CIFSShare(instance);
				// The share element is filled from the share's own CIM properties; its ID is
				// derived from the directory ID, not from the share type.
				CimUtil.populate(fileShare, shareCimObject);

				// The share ID uses the same whitespace rule as the directory. For directory ID D
				// and name "Docs", the ID is "D.shareCIFS.Docs"; for "Docs " it is
				// "D.shareCIFS.Docs .fix".
				if (!Objects.equals(cimobjectName, cimobjectName.trim())) {
					fileShare.setInstanceID(fileDir.getInstanceID() + ".shareCIFS." + cimobjectName + ".fix");
				} else {
					fileShare.setInstanceID(fileDir.getInstanceID() + ".shareCIFS." + cimobjectName);
				}

				fileShare.setElementName("CIFSShare");

				// Ties the share to the directory it exposes.
				fileShare.assocSetSharedElementSystemElement(fileDir);

				fileShare.setName(cimobjectName);
				// Builds a UNC-style location from the directory's CSName: CSName "SRV" and share
				// "Docs" give "\\SRV\Docs". Without a CSName, no location is set.
				if (fileDir.getCSName() != null) {
					fileShare.setCustomAttribute("location", "\\\\" + fileDir.getCSName() + "\\" + cimobjectName);
				}
				fileShare.setSharingDirectory(true);

				// Share-level security follows the same rules as the directory block above,
				// without the OwnerPermissions attribute. Privilege IDs hang off the share ID, so
				// they never collide with the directory's privileges.
				for (CimObject security : shareCimObject.getChildren("Win32_LogicalShareSecuritySetting")) {
					Property controlFlagsProp = security.getProperty("ControlFlags");
					// Cleared when the DACL flag is missing or a null DACL is reported
					boolean aclDACLPresent = true;
					if (controlFlagsProp instanceof PropertyValue) {
						Long controlFlagsPropVal = ((PropertyValue) controlFlagsProp).getLongValue();
						// Save the control flags
						List<String> controlFlags = ControlFlag.toControlFlags(controlFlagsPropVal);
						if (controlFlagsPropVal == null) {
							controlFlagsPropVal = Long.valueOf(0L);
						}
						if (controlFlags == null) {
							controlFlags = new ArrayList<String>();
						}
						fileShare.setCustomAttribute("controlFlags", controlFlagsPropVal);
						fileShare.setCustomAttribute("controlFlagsList", controlFlags);
						aclDACLPresent = ControlFlag.SE_DACL_PRESENT.isSet(controlFlagsPropVal);
					}
					for (CimObject securityChild : security.getChildren(null)) {
						if (Objects.equals(securityChild.getObjectType(), "NULLDACL")) {
							aclDACLPresent = false;
							Logger.getLogger(this.getClass())
									.debug("Share " + cimobjectName + " reports null DACL");
						}
					}
					if (aclDACLPresent) {
						List<CimObject> aceCimObjects = security.getChildren("Win32_ACE");
						for (AuthorizedPrivilege privilege : aclToPrivileges(cache, instance, aceCimObjects,
								fileShare.getInstanceID())) {
							if (!WmiUtil.doesAssocExist(privilege, fileShare, AuthorizedTarget.class)) {
								privilege.assocAddAuthorizedTargetTargetElement(fileShare);
							}
						}
					} else {
						AuthorizedPrivilege everyOneAllAccessPrivilege = getEveryOneAllAccessPrivilege(cache, instance,
								fileShare.getInstanceID());
						if (!WmiUtil.doesAssocExist(everyOneAllAccessPrivilege, fileShare, AuthorizedTarget.class)) {
							everyOneAllAccessPrivilege.assocAddAuthorizedTargetTargetElement(fileShare);
						}
					}

					for (CimObject trustee : security.getChildren("Win32_Trustee")) {

						String domain = trustee.getPropertyValue("Domain");
						String name = trustee.getPropertyValue("Name");
						String sidString = trustee.getPropertyValue("SIDString");

						if ("SECOWNER".equals(trustee.getObjectType())) {

							if (domain != null) {
								fileShare.setCustomAttribute("ownerDomain", domain);
							}

							if (name != null) {
								fileShare.setCustomAttribute("ownerName", name);
							}

							if (sidString != null) {
								fileShare.setCustomAttribute("ownerSid", sidString);
							}

						}

						if ("SECGROUP".equals(trustee.getObjectType())) {

							if (domain != null) {
								fileShare.setCustomAttribute("ownerGroupDomain", domain);
							}

							if (name != null) {
								fileShare.setCustomAttribute("ownerGroupName", name);
							}

							if (sidString != null) {
								fileShare.setCustomAttribute("ownerGroupSid", sidString);
							}

						}

					}

				}

				// Each open connection to the share becomes a ConcreteCollection keyed by share
				// ID, share name, connection ID, client computer and user, so a repeat run finds
				// it again.
				for (CimObject serverConnection : shareCimObject
						.getChildren("Win32_ServerConnection")) {
					Property connectionIDProperty = serverConnection.getProperty("ConnectionID");
					Property computerNameProperty = serverConnection.getProperty("ComputerName");
					Property userNameProperty = serverConnection.getProperty("UserName");
					serverConnection.getProperty("ActiveTime");
					serverConnection.getProperty("NumberOfUsers");
					serverConnection.getProperty("NumberOfFiles");
					Property shareNameProperty = serverConnection.getProperty("ShareName");

					// A connection is recorded only when all four key properties are scalar
					// values.
					if (connectionIDProperty instanceof PropertyValue && shareNameProperty instanceof PropertyValue
							&& computerNameProperty instanceof PropertyValue
							&& userNameProperty instanceof PropertyValue) {

						String connectionID = ((PropertyValue) connectionIDProperty).getValue();
						String shareUncName = ((PropertyValue) shareNameProperty).getValue();
						String shareComputerName = ((PropertyValue) computerNameProperty).getValue();
						String userNameValue = ((PropertyValue) userNameProperty).getValue();

						String connectionKey = fileShare.getInstanceID() + ".connection." + shareUncName + "."
								+ connectionID + "." + shareComputerName + "." + userNameValue;
						ConcreteCollection logActivity = instance.getElement(ConcreteCollection.class, connectionKey);
						// Attributes and the membership association are set only when the
						// collection is first created; an existing one is left unchanged.
						if (logActivity == null) {
							logActivity = new ConcreteCollection(instance);
							logActivity.setElementName("ShareConnection");

							CimUtil.populate(logActivity, serverConnection);

							logActivity.setInstanceID(connectionKey);

							// A user name ending in "$" also yields a computer name without the
							// dollar sign, e.g. "SRV$" gives "SRV".
							if (userNameValue.endsWith("$")) {
								logActivity.setCustomAttribute("computerName", userNameValue.substring(0, userNameValue.length() - 1));
							}

							if (!WmiUtil.doesAssocExist(fileShare, logActivity, null)) {
								fileShare.assocAddMemberOfCollectionCollection(logActivity);
							}

						}
					}
				}
			} else {
				// No Win32_Directory child had a name, so no share element, file-system link or
				// connection is created; the share is only logged.
				Logger.getLogger(this.getClass())
						.debug("Share without directory: " + cimobjectName + " / " + cimobjectPath);
			}
		}
	}

	/**
	 * Builds a fixed ACE that grants Everyone the constant access mask below. It is used when a
	 * security setting has no DACL. The privilege ID is the target ID plus
	 * ".everyOneAllAccessPrivilege". An existing one is returned at once, so it is configured only
	 * once per target.
	 */
	private static AuthorizedPrivilege getEveryOneAllAccessPrivilege(WmiCache cache,
			CachingModelInstanceImpl instance, String id) {
		String querySid = "S-1-1-0";
		String queryDomain = null;
		String queryName = "Everyone";
		String id2 = id + "." + "everyOneAllAccessPrivilege";

		AuthorizedPrivilege privilege = instance.getElement(AuthorizedPrivilege.class, id2);
		if (privilege != null) {
			return privilege;
		}
		privilege = new AuthorizedPrivilege(instance);
		privilege.setInstanceID(id2);

		privilege.setElementName("ACE");
		privilege.setCustomAttribute("order", Integer.valueOf(0));

		// Flags are fixed at 0, so the inherited, inherit-only and not-propagated attributes are
		// computed from 0 with the same AceFlag tests used for real ACEs.
		Long aceFlagsPropVal = Long.valueOf(0L);
		List<String> aceFlags = AceFlag.toStringAceFlags(aceFlagsPropVal);
		if (aceFlags == null) {
			aceFlags = new ArrayList<String>();
		}
		privilege.setCustomAttribute("aceFlags", aceFlagsPropVal);
		privilege.setCustomAttribute("aceFlagsList", aceFlags);

		// The scope is fixed rather than derived from the flags as it is for real ACEs.
		ApplyTo applyTo = ApplyTo.THIS_FOLDER_SUBFOLDERS_AND_FILES;
		privilege.setCustomAttribute("appliesToFriendly", applyTo != null ? applyTo.getDescription() : "Unknown");
		privilege.setCustomAttribute("appliesTo", applyTo != null ? applyTo.toString() : "UNKNOWN");
		privilege.setCustomAttribute("isInherited", AceFlag.INHERITED_ACE.isSet(aceFlagsPropVal));
		privilege.setCustomAttribute("inheritOnly", AceFlag.INHERIT_ONLY_ACE.isSet(aceFlagsPropVal));
		privilege.setCustomAttribute("isNotPropagated", AceFlag.NO_PROPAGATE_INHERIT_ACE.isSet(aceFlagsPropVal));

		// The constant mask runs through the same converters as a real ACE's AccessMask, so this
		// privilege carries the same set of attributes as one built by aclToPrivileges.
		Long accessMaskPropVal = Long.valueOf(2032127L);
		List<String> friendlyStrings = DirectoryAccessMask.toAccessMaskFriendlyStrings(accessMaskPropVal);
		List<String> accessMasksStrings = DirectoryAccessMask.toAccessMasksStrings(accessMaskPropVal);
		List<Integer> accessMasks = DirectoryAccessMask.toAccessMasks(accessMaskPropVal);
		List<String> basicPermissionsStrings = BasicPermission.getBasicPermissionStrings(accessMaskPropVal);
		List<BasicPermission> basicPermissions = BasicPermission.getBasicPermissions(accessMaskPropVal);
		if (basicPermissionsStrings == null) {
			basicPermissionsStrings = new ArrayList<String>();
		}
		if (basicPermissions == null) {
			basicPermissions = new ArrayList<BasicPermission>();
		}
		if (friendlyStrings == null) {
			friendlyStrings = new ArrayList<String>();
		}
		if (accessMasksStrings == null) {
			accessMasksStrings = new ArrayList<String>();
		}
		if (accessMasks == null) {
			accessMasks = new ArrayList<Integer>();
		}
		privilege.setActivityQualifiers(accessMasksStrings);
		privilege.setActivities(accessMasks);
		privilege.setCustomAttribute("activityQualifiersFriendly", friendlyStrings);
		privilege.setCustomAttribute("basicPermissionsFriendly", basicPermissionsStrings);
		List<String> basicPermissionNames = new ArrayList<String>();
		for (BasicPermission basicPermission : basicPermissions) {
			basicPermissionNames.add(basicPermission.toString());
		}
		privilege.setCustomAttribute("basicPermissions", basicPermissionNames);

		// Type 0 goes through AceType.toAceType; privilegeGranted is set only when the result is
		// Access_Allowed or Access_Denied.
		Integer aceTypePropVal = Integer.valueOf(0);
		AceType aceType = AceType.toAceType(aceTypePropVal);
		if (aceType == AceType.Access_Allowed) {
			privilege.setPrivilegeGranted(true);
		} else if (aceType == AceType.Access_Denied) {
			privilege.setPrivilegeGranted(false);
		}
		if (aceType != null) {
			privilege.setCustomAttribute("aceType", aceType.toString());
		}

		// The null domain is concatenated as the text "null", giving
		// "U.trustee.null.Everyone.S-1-1-0" for prefix U. Every privilege that builds this same
		// key shares one trustee collection.
		String instanceId = cache.getUniqueID() + "." + "trustee" + "." + queryDomain + "." + queryName + "."
				+ querySid;

		ConcreteCollection trustee = instance.getElement(ConcreteCollection.class, instanceId);
		if (trustee == null) {
			trustee = new ConcreteCollection(instance);
			trustee.setInstanceID(instanceId);
			trustee.setElementName("Trustee");
			trustee.setDescription(querySid);
			trustee.setCustomAttribute("sID", querySid);
			trustee.setCustomAttribute("domain", queryDomain);
			trustee.setCustomAttribute("name", queryName);
		}
		// Ties the trustee as the privilege's subject, skipping the association if an earlier call
		// already added it.
		if (!WmiUtil.doesAssocExist(privilege, trustee, null)) {
			privilege.assocAddAuthorizedSubjectPrivilegedElement(trustee);
		}
		return privilege;
	}

	/**
	 * Maps each Win32_ACE object to an AuthorizedPrivilege whose ID is the target ID plus the
	 * ACE's instance ID. Existing privileges are returned untouched; new ones are filled from the
	 * ACE flags, access mask, type and trustee. The result keeps the input order and includes
	 * reused privileges.
	 */
	private static List<AuthorizedPrivilege> aclToPrivileges(WmiCache cache, CachingModelInstanceImpl instance,
			List<CimObject> aceCimObjects, String id) {
		List<AuthorizedPrivilege> privileges = new ArrayList<>();
		int order = 0;
		for (CimObject aceCimObject : aceCimObjects) {

			String id2 = id + "." + aceCimObject.getInstanceId();

			AuthorizedPrivilege privilege = instance.getElement(AuthorizedPrivilege.class, id2);
			if (privilege != null) {
				privileges.add(privilege);

			} else {

				privilege = new AuthorizedPrivilege(instance);
				CimUtil.populate(privilege, aceCimObject);
				privilege.setInstanceID(id2);

				// The counter advances only when a privilege is created. With three new ACEs the
				// orders are 0, 1, 2; if the first one already exists, the other two get 0 and 1.
				privilege.setCustomAttribute("order", Integer.valueOf(order++));
				privilege.setElementName("ACE");

				privileges.add(privilege);

				Property aceFlagsProp = aceCimObject.getProperty("AceFlags");
				if (aceFlagsProp instanceof PropertyValue) {
					Long aceFlagsPropVal = ((PropertyValue) aceFlagsProp).getLongValue();
					// Flag strings come from the raw value before a missing value is stored as 0;
					// the tests below and ApplyTo.fromAceFlags receive 0 in that case.
					List<String> aceFlags = AceFlag.toStringAceFlags(aceFlagsPropVal);
					if (aceFlagsPropVal == null) {
						aceFlagsPropVal = Long.valueOf(0L);
					}
					if (aceFlags == null) {
						aceFlags = new ArrayList<String>();
					}

					privilege.setCustomAttribute("aceFlags", aceFlagsPropVal);
					privilege.setCustomAttribute("aceFlagsList", aceFlags);

					// The scope is derived from the flags; if no ApplyTo matches, the attributes
					// fall back to "Unknown" and "UNKNOWN".
					ApplyTo applyTo = ApplyTo.fromAceFlags(aceFlagsPropVal);
					privilege.setCustomAttribute("appliesToFriendly",
							applyTo != null ? applyTo.getDescription() : "Unknown");
					privilege.setCustomAttribute("appliesTo", applyTo != null ? applyTo.toString() : "UNKNOWN");

					privilege.setCustomAttribute("isInherited", AceFlag.INHERITED_ACE.isSet(aceFlagsPropVal));
					privilege.setCustomAttribute("inheritOnly", AceFlag.INHERIT_ONLY_ACE.isSet(aceFlagsPropVal));
					privilege.setCustomAttribute("isNotPropagated",
							AceFlag.NO_PROPAGATE_INHERIT_ACE.isSet(aceFlagsPropVal));
				}

				Property accessMaskProp = aceCimObject.getProperty("AccessMask");

				// All five lists are derived from the raw mask value; any null result becomes an
				// empty list, so each attribute is set to a list.
				if (accessMaskProp instanceof PropertyValue) {
					Long accessMaskPropVal = ((PropertyValue) accessMaskProp).getLongValue();

					List<String> friendlyStrings = DirectoryAccessMask
							.toAccessMaskFriendlyStrings(accessMaskPropVal);

					List<String> accessMasksStrings = DirectoryAccessMask.toAccessMasksStrings(accessMaskPropVal);

					List<Integer> accessMasks = DirectoryAccessMask.toAccessMasks(accessMaskPropVal);

					List<String> basicPermissionsStrings = BasicPermission
							.getBasicPermissionStrings(accessMaskPropVal);

					List<BasicPermission> basicPermissions = BasicPermission
							.getBasicPermissions(accessMaskPropVal);

					if (accessMaskPropVal == null) {
						accessMaskPropVal = Long.valueOf(0L);
					}

					if (basicPermissionsStrings == null) {
						basicPermissionsStrings = new ArrayList<String>();
					}

					if (basicPermissions == null) {
						basicPermissions = new ArrayList<BasicPermission>();
					}

					if (friendlyStrings == null) {
						friendlyStrings = new ArrayList<String>();
					}

					if (accessMasksStrings == null) {
						accessMasksStrings = new ArrayList<String>();
					}

					if (accessMasks == null) {
						accessMasks = new ArrayList<Integer>();
					}

					// Mask names go to activity qualifiers and mask integers go to activities; the
					// friendly and basic-permission forms are kept as custom attributes.
					privilege.setActivityQualifiers(accessMasksStrings);
					privilege.setActivities(accessMasks);
					privilege.setCustomAttribute("activityQualifiersFriendly", friendlyStrings);
					privilege.setCustomAttribute("basicPermissionsFriendly", basicPermissionsStrings);

					List<String> basicPermissionNames = new ArrayList<String>();
					for (BasicPermission basicPermission : basicPermissions) {
						basicPermissionNames.add(basicPermission.toString());
					}
					privilege.setCustomAttribute("basicPermissions", basicPermissionNames);
				}
				Property aceTypeProp = aceCimObject.getProperty("AceType");
				if (aceTypeProp instanceof PropertyValue) {
					Integer aceTypePropVal = ((PropertyValue) aceTypeProp).getIntValue();
					AceType aceType = AceType.toAceType(aceTypePropVal);
					// Only allowed and denied types set privilegeGranted; any other type leaves it
					// unset but still records the type name when one is recognised.
					if (aceType == AceType.Access_Allowed) {
						privilege.setPrivilegeGranted(true);
					} else if (aceType == AceType.Access_Denied) {
						privilege.setPrivilegeGranted(false);
					}
					if (aceType != null) {
						privilege.setCustomAttribute("aceType", aceType.toString());
					}
				}

				Property trusteeProp = aceCimObject.getProperty("Trustee");
				// The trustee is linked only when it is an embedded object whose SID, domain and
				// name are all scalar values, and the SID and name are non-null.
				if (trusteeProp instanceof PropertyObject) {
					PropertyObject trusteePropObj = (PropertyObject) trusteeProp;
					CimObject trusteeObj = trusteePropObj.getObject();

					Property trusteeSIDProp = trusteeObj.getProperty("SIDString");
					Property trusteeDomainProp = trusteeObj.getProperty("Domain");
					Property trusteeNameProp = trusteeObj.getProperty("Name");

					if (trusteeSIDProp instanceof PropertyValue && trusteeDomainProp instanceof PropertyValue
							&& trusteeNameProp instanceof PropertyValue) {
						String querySid = ((PropertyValue) trusteeSIDProp).getValue();
						String queryDomain = ((PropertyValue) trusteeDomainProp).getValue();
						String queryName = ((PropertyValue) trusteeNameProp).getValue();
						if (querySid != null && queryName != null) {
							// A null domain appears as "null" in the key; the same domain, name
							// and SID always resolve to one shared trustee collection.
							String instanceId = cache.getUniqueID() + "." + "trustee" + "." + queryDomain + "."
									+ queryName + "." + querySid;

							ConcreteCollection trustee = instance.getElement(ConcreteCollection.class, instanceId);

							if (trustee == null) {
								trustee = new ConcreteCollection(instance);

								CimUtil.populate(trustee, trusteeObj);

								trustee.setInstanceID(instanceId);
								trustee.setElementName("Trustee");
								if (trusteeSIDProp instanceof PropertyValue) {
									trustee.setDescription(querySid);
									trustee.setCustomAttribute("sID", querySid);
								}
								if (trusteeDomainProp instanceof PropertyValue) {
									trustee.setCustomAttribute("domain", queryDomain);
								}
								if (trusteeNameProp instanceof PropertyValue) {
									trustee.setCustomAttribute("name", queryName);
								}
							}
							// Ties the trustee as the privilege's subject, skipping the
							// association when it already exists.
							if (!WmiUtil.doesAssocExist(privilege, trustee, null)) {
								privilege.assocAddAuthorizedSubjectPrivilegedElement(trustee);
							}
						}
					}
				}
			}
		}

		// Returns new and reused privileges alike, so the caller can add any target associations
		// that are missing.
		return privileges;
	}
}
