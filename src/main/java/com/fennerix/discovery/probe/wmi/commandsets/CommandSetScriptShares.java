/*
 * Turns the XML output of the scriptShares.vbs WMI script into model elements for disk-drive file
 * shares: a Directory per share directory, a CIFSShare pointing at it, AuthorizedPrivilege entries
 * built from security descriptors, and Trustee and ShareConnection collections. getCommands hands
 * the single script command to the probe, and process later reads that same command's cached
 * result from the WmiCache. Directories, trustees and connections are first looked up in the model
 * instance by instance ID, so IDs built from the cache's unique ID work as deduplication keys.
 * Directory and share security go through the same steps: control flags decide whether the ACEs
 * are read, and a null DACL yields one everyone-all-access privilege.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.core.collection.ConcreteCollection;
import com.fennerix.cim.system.fileelements.CIFSShare;
import com.fennerix.cim.system.fileelements.Directory;
import com.fennerix.cim.system.fileelements.FileSystem;
import com.fennerix.cim.user.privilege.AuthorizedPrivilege;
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
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;

@Deprecated
public class CommandSetScriptShares extends AbstractScriptCommandSet
{
    private String namespace = "root\\cimv2";

    /**
     * Filled with exactly one command in the constructor; process depends on that by taking the
     * iterator's first element.
     */
    private List<WMICommand> commands = new ArrayList<WMICommand>();

    public CommandSetScriptShares()
    {
        super("scriptShares.vbs");
        // The same command instance is later passed back to the cache in process, so it acts as
        // the key for the script output.
        commands.add(new ScriptCommand(namespace, "Share-" + this.getScriptFileName(), this.getScriptFileName()));
    }

    /**
     * Returns the same list on every call, regardless of the processor argument, so the probe and
     * process share the same command objects.
     */
    public Collection<WMICommand> getCommands(WmiProcessor wmiProcessor)
    {
        return commands;
    }

    public void process(CachingModelInstanceImpl instance, WmiCache wmiCache, ProbeLogger logger)
    {
        // A null cached result means no output is stored for the command, and the method then adds
        // nothing to the model.
        Command command = (Command) commands.iterator().next();
        List<String> result = wmiCache.getScriptResult(command);
        if (result == null) {
            return;
        }

        // File systems already in the model are read once up front, so each share directory can
        // later be linked to the file system whose root prefixes the share path.
        Set<FileSystem> fileSystems = instance.getElements(FileSystem.class);

        // make sure each directory is only processed once
        Set<String> seenShares = new HashSet<String>();

        // fromXml yields one object per share. Each object is filtered by name, path and type
        // before any element is built, and rejected shares leave no trace, not even a log entry.
        for (CimObject shareObject : CimObject.fromXml(result))
        {
            String type = shareObject.getPropertyValue("Type");
            String shareName = shareObject.getPropertyValue("Name");
            String sharePath = shareObject.getPropertyValue("Path");

            // only named disk drive shares (visible and admin) with a path are processed
            if (shareName != null && !shareName.isEmpty())
            {
                if (sharePath != null && !sharePath.isEmpty())
                {
                    // The type is compared as a string against the DiskDrive and DiskDriveAdmin
                    // share type codes; Objects.equals also lets a null type pass through as a
                    // plain non-match.
                    if (Objects.equals(type, ShareType.DiskDrive.getType()) || Objects.equals(type, ShareType.DiskDriveAdmin.getType()))
                    {
                        // Declared outside the directory loop, so after the loop it holds the
                        // directory from the last Win32_Directory child that had a name. A share
                        // with no such child keeps null and is only logged.
                        Directory directory = null;

                        for (CimObject dirObject : shareObject.getChildren("Win32_Directory"))
                        {
                            // skip directories without a name
                            String dirName = dirObject.getPropertyValue("Name");
                            if (dirName == null)
                                continue;

                            // names with surrounding whitespace get a distinct instance id
                            String instanceId;
                            // Example: with unique ID "U", the name "Data " gives "U.dir.Data
                            // .fix", while "Data" gives "U.dir.Data".
                            if (!Objects.equals(dirName, dirName.trim()))
                            {
                                instanceId = wmiCache.getUniqueID() + ".dir." + dirName + ".fix";
                            }
                            else
                            {
                                instanceId = wmiCache.getUniqueID() + ".dir." + dirName;
                            }

                            // A directory that is shared under several names is found here by its
                            // ID. The first share's path, caption and name stay on it, and later
                            // shares only reuse it.
                            directory = (Directory) instance.getElement(Directory.class, instanceId);
                            if (directory == null)
                            {
                                directory = new Directory(instance);
                                // CimUtil.populate runs before the explicit setters, so the ID,
                                // element name, caption and name set after it replace any
                                // populated values.
                                CimUtil.populate(directory, dirObject);
                                directory.setInstanceID(instanceId);
                                directory.setElementName("FileShare");
                                directory.setCustomAttribute("path", sharePath);
                                directory.setCaption(shareName);
                                directory.setName(shareName);
                            }

                            // The check comes after the lookup, so a repeated directory is still
                            // assigned to directory and later gets its own CIFSShare. Its security
                            // settings, however, are read only the first time.
                            if (seenShares.contains(instanceId))
                            {
                                // skip processing this entry - we handled this previously
                                continue;
                            }
                            seenShares.add(instanceId);

                            for (CimObject ownerSecurityObject : dirObject.getChildren("Win32_LogicalFileSecuritySetting"))
                            {
                                // Defaults to true, so when ControlFlags is absent or not a plain
                                // value, the Win32_ACE children are treated as a DACL.
                                boolean isDacl = true;

                                // a DACL is only evaluated if the SE_DACL_PRESENT control flag is set
                                Property controlFlagProperty = ownerSecurityObject.getProperty("ControlFlags");
                                if (controlFlagProperty instanceof PropertyValue)
                                {
                                    // A null long is stored as 0 and a null flag list as an empty
                                    // list, so both custom attributes are always non-null.
                                    Long controlFlags = ((PropertyValue) controlFlagProperty).getLongValue();
                                    List<String> controlFlagList = ControlFlag.toControlFlags(controlFlags);
                                    if (controlFlags == null)
                                        controlFlags = 0l;
                                    if (controlFlagList == null)
                                        controlFlagList = new ArrayList<String>();
                                    directory.setCustomAttribute("controlFlags", controlFlags);
                                    directory.setCustomAttribute("controlFlagsList", controlFlagList);
                                    // Example: if controlFlags lacks the SE_DACL_PRESENT bit,
                                    // isDacl becomes false and the everyone-all-access branch
                                    // below is taken instead of the ACE list.
                                    isDacl = ControlFlag.SE_DACL_PRESENT.isSet(controlFlags);
                                }

                                Property ownerPermissionsProperty = ownerSecurityObject.getProperty("OwnerPermissions");
                                if (ownerPermissionsProperty instanceof PropertyValue)
                                {
                                    // Set only when OwnerPermissions is a plain value; otherwise
                                    // the attribute stays unset. No share-level counterpart is
                                    // read further down.
                                    directory.setCustomAttribute("ownerPermissions", ((PropertyValue) ownerPermissionsProperty).getBooleanValue());
                                }

                                // Children are requested with a null type and each one is checked
                                // for the NULLDACL marker; one such child overrides a set
                                // SE_DACL_PRESENT flag.
                                for (CimObject aclObject : ownerSecurityObject.getChildren(null))
                                {
                                    if (Objects.equals(aclObject.getObjectType(), "NULLDACL"))
                                    {
                                        isDacl = false;
                                        Logger.getLogger(getClass()).debug("Directory " + dirName + " reports null DACL");
                                    }
                                }
                                // The privilege ID is the directory ID plus a fixed suffix, so
                                // each directory gets its own everyone privilege, while the
                                // Everyone trustee element is shared.
                                if (isDacl == false)
                                {
                                    // without a DACL everyone has full access
                                    getEveryOneAllAccessPrivilege(wmiCache, instance, directory.getInstanceID()).assocAddAuthorizedTargetTargetElement(directory);
                                }
                                else
                                {
                                    // Each Win32_ACE child becomes one privilege, numbered in the
                                    // order the ACEs appear, and each is linked to the directory
                                    // as its target.
                                    for (AuthorizedPrivilege privilege : aclToPrivileges(wmiCache, instance, ownerSecurityObject.getChildren("Win32_ACE"), directory.getInstanceID()))
                                    {
                                        privilege.assocAddAuthorizedTargetTargetElement(directory);
                                    }
                                }

                                // Only trustees typed SECOWNER or SECGROUP set owner or
                                // owner-group attributes. A missing field leaves any earlier value
                                // in place, and other trustee types are ignored.
                                for (CimObject trusteeObject : ownerSecurityObject.getChildren("Win32_Trustee"))
                                {
                                    // get properties for Trustee
                                    String domain = trusteeObject.getPropertyValue("Domain");
                                    String name = trusteeObject.getPropertyValue("Name");
                                    String SIDString = trusteeObject.getPropertyValue("SIDString");

                                    // check to see if this is the "owner" of the directory
                                    if (SECOWNER.equals(trusteeObject.getObjectType()))
                                    {
                                        if (domain != null)
                                            directory.setCustomAttribute("ownerDomain", domain);
                                        if (name != null)
                                            directory.setCustomAttribute("ownerName", name);
                                        if (SIDString != null)
                                            directory.setCustomAttribute("ownerSid", SIDString);
                                    }

                                    // check to see if this is the owner group of the directory
                                    if (SECGROUP.equals(trusteeObject.getObjectType()))
                                    {
                                        if (domain != null)
                                            directory.setCustomAttribute("ownerGroupDomain", domain);
                                        if (name != null)
                                            directory.setCustomAttribute("ownerGroupName", name);
                                        if (SIDString != null)
                                            directory.setCustomAttribute("ownerGroupSid", SIDString);
                                    }
                                }
                            } // SecurityOwner
                        } // directory

                        // Runs once per share after the directory loop and uses whichever
                        // directory was assigned last.
                        if (directory != null)
                        {
                            // associate the directory with the file system it resides on
                            for (FileSystem fs : fileSystems) {
                                // Matching is a case-insensitive prefix test on the share path,
                                // e.g. path "C:\Data" matches root "c:\". The loop stops at the
                                // first match in the set's iteration order.
                                if(fs.getRoot() != null && sharePath.toLowerCase().startsWith(fs.getRoot().toLowerCase())) {
                                    // avoid adding a duplicate association
                                    boolean doesExist = WmiUtil.doesAssocExist(fs, directory, null);
                                    if(!doesExist) {
                                        // The existence check keeps a directory reached through
                                        // several shares from being attached to its file system
                                        // more than once.
                                        fs.assocAddFileStoragePartComponent(directory);
                                    }
                                    break;
                                }
                            }

                            // A new CIFSShare is built for every qualifying share without a prior
                            // lookup, and it is populated from the share object's properties
                            // before its ID is set.
                            CIFSShare cifsShare = new CIFSShare(instance);
                            CimUtil.populate(cifsShare, shareObject);
                            // share names with surrounding whitespace get a distinct instance id too
                            if (!Objects.equals(shareName, shareName.trim()))
                            {
                                // Example: directory ID "U.dir.Data" and share name "Data" give
                                // "U.dir.Data.shareCIFS.Data"; a name with surrounding spaces also
                                // gets ".fix" appended.
                                cifsShare.setInstanceID(directory.getInstanceID() + ".shareCIFS." + shareName + ".fix");
                            }
                            else
                            {
                                cifsShare.setInstanceID(directory.getInstanceID() + ".shareCIFS." + shareName);
                            }
                            cifsShare.setElementName("CIFSShare");
                            // Links the share to the directory it exposes; several shares of one
                            // directory each link to that same directory element.
                            cifsShare.assocSetSharedElementSystemElement(directory);
                            cifsShare.setName(shareName);
                            if (directory.getCSName() != null)
                            {
                                // Builds a UNC path, e.g. CSName "HOST" and share "Data" give
                                // \\HOST\Data; without a CSName, no location attribute is set.
                                cifsShare.setCustomAttribute("location", "\\\\" + directory.getCSName() + "\\" + shareName);
                            }
                            cifsShare.setSharingDirectory(true);

                            // Share-level security repeats the directory steps on
                            // Win32_LogicalShareSecuritySetting children, using the share's ID as
                            // the base for privilege IDs and the share as the target.
                            for (CimObject ownerShareSecurityObject : shareObject.getChildren("Win32_LogicalShareSecuritySetting"))
                            {
                                boolean isDacl = true;

                                // a DACL is only evaluated if the SE_DACL_PRESENT control flag is set
                                Property controlFlagProperty = ownerShareSecurityObject.getProperty("ControlFlags");
                                if (controlFlagProperty instanceof PropertyValue)
                                {
                                    Long controlFlags = ((PropertyValue) controlFlagProperty).getLongValue();
                                    List<String> controlFlagList = ControlFlag.toControlFlags(controlFlags);
                                    if (controlFlags == null)
                                        controlFlags = 0l;
                                    if (controlFlagList == null)
                                        controlFlagList = new ArrayList<String>();
                                    cifsShare.setCustomAttribute("controlFlags", controlFlags);
                                    cifsShare.setCustomAttribute("controlFlagsList", controlFlagList);
                                    isDacl = ControlFlag.SE_DACL_PRESENT.isSet(controlFlags);
                                }

                                for (CimObject aclObject : ownerShareSecurityObject.getChildren(null))
                                {
                                    // Looking for cases where the DACL was present but NULL:
                                    if (Objects.equals(aclObject.getObjectType(), "NULLDACL"))
                                    {
                                        isDacl = false;
                                        Logger.getLogger(getClass()).debug("Share " + shareName + " reports null DACL");
                                    }
                                }
                                    
                                // The everyone privilege ID here derives from the share ID, so it
                                // is distinct from the one created for the directory behind the
                                // share.
                                if (isDacl == false)
                                {
                                    // without a DACL everyone has full access
                                    getEveryOneAllAccessPrivilege(wmiCache, instance, cifsShare.getInstanceID()).assocAddAuthorizedTargetTargetElement(cifsShare);
                                }
                                else
                                {
                                    for (AuthorizedPrivilege privilege : aclToPrivileges(wmiCache, instance, ownerShareSecurityObject.getChildren("Win32_ACE"), cifsShare.getInstanceID()))
                                    {
                                        privilege.assocAddAuthorizedTargetTargetElement(cifsShare);
                                    }
                                }

                                for (CimObject trusteeObject : ownerShareSecurityObject.getChildren("Win32_Trustee"))
                                {
                                    // get properties for Trustee
                                    String domain = trusteeObject.getPropertyValue("Domain");
                                    String name = trusteeObject.getPropertyValue("Name");
                                    String SIDString = trusteeObject.getPropertyValue("SIDString");

                                    // check to see if this is the "owner" of the share
                                    if (SECOWNER.equals(trusteeObject.getObjectType()))
                                    {
                                        if (domain != null)
                                            cifsShare.setCustomAttribute("ownerDomain", domain);
                                        if (name != null)
                                            cifsShare.setCustomAttribute("ownerName", name);
                                        if (SIDString != null)
                                            cifsShare.setCustomAttribute("ownerSid", SIDString);
                                    }

                                    // check to see if this is the owner group of the share
                                    if (SECGROUP.equals(trusteeObject.getObjectType()))
                                    {
                                        if (domain != null)
                                            cifsShare.setCustomAttribute("ownerGroupDomain", domain);
                                        if (name != null)
                                            cifsShare.setCustomAttribute("ownerGroupName", name);
                                        if (SIDString != null)
                                            cifsShare.setCustomAttribute("ownerGroupSid", SIDString);
                                    }
                                }
                            } // SecurityOwner

                            // Each Win32_ServerConnection child becomes a ShareConnection
                            // collection, but only when connection ID, share name, computer name
                            // and user name are all plain values.
                            for (CimObject connectionObject : shareObject.getChildren("Win32_ServerConnection"))
                            {

                                Property connIDProperty = connectionObject.getProperty("ConnectionID");
                                Property computerNameProperty = connectionObject.getProperty("ComputerName");
                                Property userNameProperty = connectionObject.getProperty("UserName");
                                Property activeTimeProperty = connectionObject.getProperty("ActiveTime");
                                Property numUsersProperty = connectionObject.getProperty("NumberOfUsers");
                                Property NumberOfFiles = connectionObject.getProperty("NumberOfFiles");
                                Property shareNameProperty = connectionObject.getProperty("ShareName");

                                if (connIDProperty instanceof PropertyValue && shareNameProperty instanceof PropertyValue && computerNameProperty instanceof PropertyValue  && userNameProperty instanceof PropertyValue  )
                                {

                                    String ConnID = ((PropertyValue) connIDProperty).getValue();
                                    String shareConnection = ((PropertyValue) shareNameProperty).getValue();
                                    String computer = ((PropertyValue) computerNameProperty).getValue();
                                    String user = ((PropertyValue) userNameProperty).getValue();

                                    // Example: share ID "S", share name "Data", connection "7",
                                    // computer "PC1" and user "bob" give
                                    // "S.connection.Data.7.PC1.bob". An existing element with that
                                    // ID is neither changed nor relinked.
                                    String instanceId = cifsShare.getInstanceID() + ".connection." + shareConnection + "." + ConnID + "." + computer + "." + user;
                                    ConcreteCollection trustee = (ConcreteCollection) instance.getElement(ConcreteCollection.class, instanceId);
                                    if (trustee == null)
                                    {
                                        trustee = new ConcreteCollection(instance);
                                        trustee.setElementName("ShareConnection");
                                        // populate runs before the ID is set, so the computed ID
                                        // replaces any populated one.
                                        CimUtil.populate(trustee, connectionObject);
                                        trustee.setInstanceID(instanceId);

                                        // A user name ending in "$" is stored without that last
                                        // character as computerName, e.g. "PC1$" gives "PC1".
                                        if (user.endsWith("$")) {
                                            trustee.setCustomAttribute("computerName", user.substring(0, user.length() - 1));
                                        }

                                        // link the connection to the share
                                        if (!WmiUtil.doesAssocExist(cifsShare, trustee, null))
                                        {
                                            cifsShare.assocAddMemberOfCollectionCollection(trustee);
                                        }
                                    }
                                }
                            } // Connection for this Share

                        }
                        else
                        {
                            // Reached when a qualifying share has no Win32_Directory child with a
                            // name; no CIFSShare, privileges or connections are created for it.
                            Logger.getLogger(getClass()).debug("Share without directory: " + shareName + " / " + sharePath);
                        }
                    }
                }
            }
        }
    }

    /**
     * Object type values that mark a Win32_Trustee child as the owner or as the owner group.
     */
    private final static String SECOWNER = "SECOWNER";

    private final static String SECGROUP = "SECGROUP";

    /**
     * Each call creates a new AuthorizedPrivilege with ID baseInstanceId plus
     * ".everyOneAllAccessPrivilege", order 0, zero ACE flags, a fixed access mask and ACE type 0.
     * It is linked to a shared Everyone trustee; the caller links it to its target.
     */
    private static AuthorizedPrivilege getEveryOneAllAccessPrivilege(WmiCache wmiCache, CachingModelInstanceImpl instance, String baseInstanceId) {
        AuthorizedPrivilege privilege = new AuthorizedPrivilege(instance);
        String instanceId = baseInstanceId + "." + "everyOneAllAccessPrivilege";
        privilege.setInstanceID(instanceId);

        privilege.setElementName("ACE");

        // set order attribute
        privilege.setCustomAttribute("order", 0);

        // set flags
        Long aceFlags = 0l;
        List<String> aceFlagsList = AceFlag.toStringAceFlags(aceFlags);
        if (aceFlagsList == null)
            aceFlagsList = new ArrayList<String>();
        privilege.setCustomAttribute("aceFlags", aceFlags);
        privilege.setCustomAttribute("aceFlagsList", aceFlagsList);
        // With all ACE flags zero, applies-to is set to a fixed value instead of being derived
        // with ApplyTo.fromAceFlags; the null fallbacks mirror those in aclToPrivileges.
        ApplyTo applyTo = ApplyTo.THIS_FOLDER_SUBFOLDERS_AND_FILES;
        privilege.setCustomAttribute("appliesToFriendly", applyTo != null ? applyTo.getDescription() : "Unknown");
        privilege.setCustomAttribute("appliesTo", applyTo != null ? applyTo.toString() : "UNKNOWN");
        privilege.setCustomAttribute("isInherited", AceFlag.INHERITED_ACE.isSet(aceFlags));
        privilege.setCustomAttribute("inheritOnly", AceFlag.INHERIT_ONLY_ACE.isSet(aceFlags));
        privilege.setCustomAttribute("isNotPropagated", AceFlag.NO_PROPAGATE_INHERIT_ACE.isSet(aceFlags));

        // The mask is a fixed constant that goes through the same DirectoryAccessMask and
        // BasicPermission conversions as masks read from real ACEs.
        Long accessMask = 2032127L;
        List<String> accessCodesFriendly = DirectoryAccessMask.toAccessMaskFriendlyStrings(accessMask);
        List<String> accessCodes = DirectoryAccessMask.toAccessMasksStrings(accessMask);
        List<Integer> accessCodeValues = DirectoryAccessMask.toAccessMasks(accessMask);
        // pull basic permissions
        List<String> basicPermissionsStrings = BasicPermission.getBasicPermissionStrings(accessMask);
        List<BasicPermission> basicPermissionsList = BasicPermission.getBasicPermissions(accessMask);
        if (basicPermissionsStrings == null)
            basicPermissionsStrings = new ArrayList<String>();
        if (basicPermissionsList == null)
            basicPermissionsList = new ArrayList<BasicPermission>();
        if (accessCodesFriendly == null)
            accessCodesFriendly = new ArrayList<String>();
        if (accessCodes == null)
            accessCodes = new ArrayList<String>();
        if (accessCodeValues == null)
            accessCodeValues = new ArrayList<Integer>();

        privilege.setActivityQualifiers(accessCodes);
        privilege.setActivities(accessCodeValues);
        privilege.setCustomAttribute("activityQualifiersFriendly", accessCodesFriendly);
        privilege.setCustomAttribute("basicPermissionsFriendly", basicPermissionsStrings);
        List<String> basicPermissionsStringsEnum = new ArrayList<String>();
        for (BasicPermission basicPermission : basicPermissionsList)
        {
            basicPermissionsStringsEnum.add(basicPermission.toString());
        }
        privilege.setCustomAttribute("basicPermissions", basicPermissionsStringsEnum);

        // Whether PrivilegeGranted is set depends on what AceType maps 0 to; any mapping other
        // than allowed or denied leaves it unset.
        AceType aceType = AceType.toAceType(0);
        if (aceType == AceType.Access_Allowed)
            privilege.setPrivilegeGranted(true);
        else if (aceType == AceType.Access_Denied)
            privilege.setPrivilegeGranted(false);

        if (aceType != null)
            privilege.setCustomAttribute("aceType", aceType.toString());

        // The trustee ID follows the aclToPrivileges pattern, with the null domain concatenated as
        // the text "null", e.g. "U.trustee.null.Everyone.S-1-1-0". An Everyone trustee from an ACE
        // with a real domain therefore gets a different element.
        String SIDString = "S-1-1-0";
        String domain = null;
        String name = "Everyone";

        String trusteeInstanceId = wmiCache.getUniqueID() + ".trustee." + domain + "." + name + "." + SIDString;
        ConcreteCollection trustee = (ConcreteCollection) instance.getElement(ConcreteCollection.class, trusteeInstanceId);
        if (trustee == null)
        {
            trustee = new ConcreteCollection(instance);
            trustee.setInstanceID(trusteeInstanceId);
            trustee.setElementName("Trustee");

            trustee.setDescription(SIDString);
            trustee.setCustomAttribute("sID", SIDString);
            trustee.setCustomAttribute("domain", domain);
            trustee.setCustomAttribute("name", name);
        }

        // with a null DACL everyone has all access
        if (!WmiUtil.doesAssocExist(privilege, trustee, null))
            privilege.assocAddAuthorizedSubjectPrivilegedElement(trustee);

        return privilege;
    }

    /**
     * Converts ACL object into Privileges
     *
     * @param aces
     *            - the aces that are contained in the ACL
     * @param baseInstanceId
     *            - the parent objects InstanceID
     * @return a collection of Privilege objects that represent the entries in this ACL
     */
    private static List<AuthorizedPrivilege> aclToPrivileges(WmiCache wmiCache, CachingModelInstanceImpl instance, List<CimObject> aces, String baseInstanceId)
    {
        // Privileges are returned in ACE order, and order numbers start at 0 and rise by one per
        // ACE, e.g. three ACEs get 0, 1 and 2.
        List<AuthorizedPrivilege> privileges = new ArrayList<AuthorizedPrivilege>();
        int order = 0;
        Long accessMask;
        int identifierValue;
        // Every ACE yields a privilege even when its flag, mask, type or trustee properties are
        // missing; the attributes tied to a missing property are simply left unset.
        for (CimObject sCimObject : aces) {
            // get properties for AuthorizedPrivilege
            AuthorizedPrivilege authorizedPrivilege = new AuthorizedPrivilege(instance);
            CimUtil.populate(authorizedPrivilege, sCimObject);

            // Joins the parent ID with the ACE object's own instance ID, so the same ACE seen
            // under a directory and under its share gives two distinct privileges.
            String instanceId = baseInstanceId + "." + sCimObject.getInstanceId();
            authorizedPrivilege.setInstanceID(instanceId);

            // set order attribute
            authorizedPrivilege.setCustomAttribute("order", order++);

            authorizedPrivilege.setElementName("ACE");

            // Added to the result before its attributes are filled; the list holds the reference,
            // so the setters below still affect the returned element.
            privileges.add(authorizedPrivilege);

            Property accessFlagsProperty = sCimObject.getProperty("AceFlags");
            if(accessFlagsProperty instanceof PropertyValue) {
                Long accessFlags = ((PropertyValue) accessFlagsProperty).getLongValue();
                List<String> accessFlagsList = AceFlag.toStringAceFlags(accessFlags);
                if (accessFlags == null) {
                    accessFlags = 0l;
                }
                if (accessFlagsList == null)
                    accessFlagsList = new ArrayList<String>();
                authorizedPrivilege.setCustomAttribute("aceFlags", accessFlags);
                authorizedPrivilege.setCustomAttribute("aceFlagsList", accessFlagsList);

                // ApplyTo is derived from the flag bits; a combination with no match is stored as
                // "Unknown" and "UNKNOWN".
                ApplyTo applyTo = ApplyTo.fromAceFlags(accessFlags);
                authorizedPrivilege.setCustomAttribute("appliesToFriendly", applyTo!=null?applyTo.getDescription():"Unknown");
                authorizedPrivilege.setCustomAttribute("appliesTo", applyTo!=null?applyTo.toString():"UNKNOWN");

                authorizedPrivilege.setCustomAttribute("isInherited", AceFlag.INHERITED_ACE.isSet(accessFlags));
                authorizedPrivilege.setCustomAttribute("inheritOnly", AceFlag.INHERIT_ONLY_ACE.isSet(accessFlags));
                authorizedPrivilege.setCustomAttribute("isNotPropagated", AceFlag.NO_PROPAGATE_INHERIT_ACE.isSet(accessFlags));
            }

            Property accessMaskProperty = sCimObject.getProperty("AccessMask");
            if (accessMaskProperty instanceof PropertyValue) {
                // accessMask is declared outside the loop but reassigned here for each ACE that
                // carries the property.
                accessMask = ((PropertyValue) accessMaskProperty).getLongValue();

                List<String> accessCodesFriendly = DirectoryAccessMask.toAccessMaskFriendlyStrings(accessMask);
                List<String> accessCodes = DirectoryAccessMask.toAccessMasksStrings(accessMask);
                List<Integer> accessCodeValues = DirectoryAccessMask.toAccessMasks(accessMask);

                // pull basic permissions for the Model so they don't have to do the bitwise comparisons themselves
                List<String> basicPermissionsStrings = BasicPermission.getBasicPermissionStrings(accessMask);
                List<BasicPermission> basicPermissionsEnums = BasicPermission.getBasicPermissions(accessMask);

                if (accessMask == null)
                    accessMask = 0l;
                if (basicPermissionsStrings == null)
                    basicPermissionsStrings = new ArrayList<String>();
                if (basicPermissionsEnums == null)
                    basicPermissionsEnums = new ArrayList<BasicPermission>();
                if (accessCodesFriendly == null)
                    accessCodesFriendly = new ArrayList<String>();
                if (accessCodes == null)
                    accessCodes = new ArrayList<String>();
                if (accessCodeValues == null)
                    accessCodeValues = new ArrayList<Integer>();

                // The raw access codes become activity qualifiers and their numeric values become
                // activities, with friendly and basic-permission lists stored as custom
                // attributes.
                authorizedPrivilege.setActivityQualifiers(accessCodes);
                authorizedPrivilege.setActivities(accessCodeValues);
                authorizedPrivilege.setCustomAttribute("activityQualifiersFriendly", accessCodesFriendly);
                authorizedPrivilege.setCustomAttribute("basicPermissionsFriendly", basicPermissionsStrings);
                List<String> basicPermissionsStringEnums = new ArrayList<String>();
                for (BasicPermission basicPermission : basicPermissionsEnums)
                {
                    basicPermissionsStringEnums.add(basicPermission.toString());
                }
                authorizedPrivilege.setCustomAttribute("basicPermissions", basicPermissionsStringEnums);
            }

            Property aceTypeProperty = sCimObject.getProperty("AceType");
            if (aceTypeProperty instanceof PropertyValue) {
                // The integer feeds AceType.toAceType; only allowed and denied set
                // PrivilegeGranted, while any non-null mapped type is still recorded as aceType.
                identifierValue = ((PropertyValue) aceTypeProperty).getIntValue();
                AceType aceType = AceType.toAceType(identifierValue);
                if (aceType == AceType.Access_Allowed)
                    authorizedPrivilege.setPrivilegeGranted(true);
                else if (aceType == AceType.Access_Denied)
                    authorizedPrivilege.setPrivilegeGranted(false);

                if(aceType != null)
                    authorizedPrivilege.setCustomAttribute("aceType", aceType.toString());

            }

            // link to AuthorizedSubject CimObject
            Property trusteeProperty = sCimObject.getProperty("Trustee");
            // A subject is linked only when the trustee arrives as a nested object with plain
            // SIDString, Domain and Name values; otherwise the privilege has no subject.
            if (trusteeProperty instanceof PropertyObject) {
                CimObject trusteeObject = ((PropertyObject) trusteeProperty).getObject();

                Property SIDStringProperty = trusteeObject.getProperty("SIDString");
                Property domainProperty = trusteeObject.getProperty("Domain");
                Property nameProperty = trusteeObject.getProperty("Name");
                if (SIDStringProperty instanceof PropertyValue && domainProperty instanceof PropertyValue && nameProperty instanceof PropertyValue) {
                    String SIDString = ((PropertyValue) SIDStringProperty).getValue();
                    String domain = ((PropertyValue) domainProperty).getValue();
                    String name = ((PropertyValue) nameProperty).getValue();

                    // Trustees are keyed by cache unique ID, domain, name and SID, so one account
                    // appearing in many ACEs maps to a single shared element, e.g.
                    // "U.trustee.DOM.bob.SID".
                    String trusteeInstanceId = wmiCache.getUniqueID() + ".trustee." + domain + "." + name + "." + SIDString;
                    ConcreteCollection trustee = (ConcreteCollection) instance.getElement(ConcreteCollection.class, trusteeInstanceId);
                    if (trustee == null)
                    {
                        trustee = new ConcreteCollection(instance);
                        // populate runs first, so the ID, element name, description and custom
                        // attributes set below take precedence over populated values.
                        CimUtil.populate(trustee, trusteeObject);
                        trustee.setInstanceID(trusteeInstanceId);
                        trustee.setElementName("Trustee");

                        if (SIDStringProperty instanceof PropertyValue)
                        {
                            // the SID is also stored in the description field
                            trustee.setDescription(SIDString);
                            trustee.setCustomAttribute("sID", SIDString);
                        }
                        if (domainProperty instanceof PropertyValue)
                            trustee.setCustomAttribute("domain", domain);
                        if (nameProperty instanceof PropertyValue)
                            trustee.setCustomAttribute("name", name);
                    }

                    // link the trustee to the privilege
                    if (!WmiUtil.doesAssocExist(authorizedPrivilege, trustee, null))
                        authorizedPrivilege.assocAddAuthorizedSubjectPrivilegedElement(trustee);
                }
            }
        }
        return privileges;
    }
}
