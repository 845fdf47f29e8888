/*
 * Collects Windows local users and groups, and their memberships, into the model. getCommands asks
 * for logon data, and also for the local Win32_UserAccount and Win32_Group rows unless the account
 * class is blacklisted or the local-users option is set. getCommands also stores the processor,
 * which getChainedCommandSets reads afterwards to queue one CommandSetGroupUsers query per
 * selected group. process then builds Account and Group elements from the cache in three passes:
 * accounts with their groups, every group with its nested groups, and finally raw Win32_GroupUser
 * rows for groups on the local system, adding placeholder members for names not yet seen. All
 * collected groups are attached to the computer system at the end.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.cim.user.account.Account;
import com.fennerix.cim.user.group.Group;
import com.fennerix.discovery.OptionDef;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.ElementFactory;
import com.fennerix.discovery.probe.wmi.SplitPath;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiObject;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.WmiUtil;
import com.fennerix.discovery.probe.wmi.commands.ExecQuery;
import com.fennerix.discovery.probe.wmi.commands.InstancesOf;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class CommandSetUserAccounts extends AbstractChainedCommandSet {
	private String namespace = "root\\cimv2";
	/**
	 * Set by getCommands, so getChainedCommandSets must run after it. With a null processor,
	 * getChainedCommandSets throws inside its try block and returns an empty list.
	 */
	private WmiProcessor processor;
	
	public CommandSetUserAccounts() {
		
	}

	@Override
	public Collection<WMICommand> getCommands(WmiProcessor processor) {
		Collection<WMICommand> rtc = new ArrayList<WMICommand>();
		
		rtc.add(new InstancesOf(namespace,"Win32_LoggedOnUser"));
		rtc.add(new InstancesOf(namespace,"Win32_LogonSession"));
		this.processor = processor;

		// local users and groups are skipped when blacklisted or ignored by option
		if ( processor.isBlackListedClass("Win32_UserAccount")
			|| (boolean)processor.getOption(OptionDef.IGNORE_USERS_LOCAL).getValue()) {
			return rtc;
		}
		
		rtc.add(new ExecQuery(namespace,"Select * from Win32_UserAccount Where LocalAccount = True"));
		rtc.add(new ExecQuery(namespace,"Select * from Win32_Group Where LocalAccount = True"));

		return rtc;
	}
	
	@Override
	public List<CommandSet> getChainedCommandSets(WmiCache cache) {
		List<CommandSet> rtc = new ArrayList<CommandSet>();
		try {
			// Repeats the option test from getCommands, so no member queries are queued when local
			// users are ignored.
			if ((boolean)processor.getOption(OptionDef.IGNORE_USERS_LOCAL).getValue()) {
				return rtc;
			}

			Collection<WmiObject> groupObjs = cache.getObjectsOfType("Win32_Group");
			String nbHostName = null;
			if (processor.getNbHostName() != null) {
				nbHostName = processor.getNbHostName();
			}
			// Without a NetBIOS host name, no member queries are queued. The host name is passed
			// as the domain part of each group's object path.
			if (nbHostName != null) {
				for (WmiObject groupObj : groupObjs) {
					String groupUserName = groupObj.getPropertyValue("Name");
					if (groupUserName != null) {
						// query members of every group when there is no Active Directory namespace
						if (!processor.getHasActiveDirectoryNamespace()) {
							rtc.add( new CommandSetGroupUsers(nbHostName, groupUserName) );
						// otherwise only Administrators and Remote Desktop Users
						} else if(groupUserName.equalsIgnoreCase("Administrators") || 
								groupUserName.equalsIgnoreCase("Remote Desktop Users"))  {
							rtc.add( new CommandSetGroupUsers(nbHostName, groupUserName) );
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return rtc;
	}
	
	/**
	 * Returns the value of the first attribute whose key matches case-insensitively, stripping the
	 * key, the equals sign and the quotes. For key "Name", Name="Administrators" gives
	 * Administrators. The last character is always dropped as the closing quote. A null set or no
	 * match gives null.
	 */
	private static String getAttributeValue(Set<String> attributes, String key) {
		if (attributes == null) {
			return null;
		}
		for (String attribute : attributes) {
			// attributes look like key="value"
			if (attribute.toLowerCase().startsWith(key.toLowerCase()+"=\"")) {
				return attribute.substring(key.length() + 2, attribute.length() - 1); 
			}
		}
		return null;
	}
	
	@Override
	public void process(CachingModelInstanceImpl model, WmiCache cache, ProbeLogger logger) {
		ManagedElement me = (ManagedElement) model.getElementByContextId(ComputerSystem.class, "main", false);
		if (!(me instanceof ComputerSystem)) {
			return;
		}
		ComputerSystem system = (ComputerSystem) me;


		Map<String, Group> setOfGroups = new HashMap<String, Group>();
		Map<String, Account> setOfUsers = new HashMap<String, Account>();		
		
		Collection<WmiObject> objectsOfType = cache.getObjectsOfType("Win32_UserAccount");
		for (WmiObject obj : objectsOfType) {
			
			// skip accounts that are not local
			Object account = obj.getPropertyValue("LocalAccount");
			// Only the exact string "FALSE" skips an account; a missing value or any other text
			// keeps it.
			if ( Objects.equals(account,"FALSE") ){
				continue;
			}
			
			// The context ID joins the cache's unique ID with Domain, SID and Name, so an account
			// already built for this cache is reused rather than duplicated.
			String contextId = cache.getUniqueID() + ".account." + obj.getPropertyValue("Domain") 
				   				+ "." + obj.getPropertyValue("SID") + "." + obj.getPropertyValue("Name");

			Account acct = (Account) model.getElement(Account.class, contextId);

			if (acct == null) {
				acct = ElementFactory.toAccount( model, obj );
				acct.setInstanceID(contextId);
				acct.setProperty("elementLabel", "WindowsUser");
				
				String domain = (String) acct.getCustomAttribute("domain");
				String username = acct.getName();
				if (domain != null && username != null) {
					// setOfUsers only receives accounts created in this call, keyed as
					// "DOMAIN\name", for the membership pass below to look up.
					setOfUsers.put(domain + "\\" + username, acct);
				}
			}
			
			system.assocAddHostedDependencyDependent(acct);
			
			// Finds the Win32_Group rows in which this account appears as PartComponent of a
			// Win32_GroupUser link.
			Collection<WmiObject> groupUsers = cache.getAssociatiorsOf("Win32_GroupUser", "Win32_Group", obj, "PartComponent", "GroupComponent", true);
			for (WmiObject groupUser : groupUsers) {
				
				String contextID = cache.getUniqueID() + ".group." + groupUser.getPropertyValue("Domain") 
									+ "." + groupUser.getPropertyValue("SID") + "." + groupUser.getPropertyValue("Name");
				
				Group grp = (Group) model.getElement(Group.class, contextID);

				if (grp == null) {
					grp = ElementFactory.toGroup(model, groupUser);
					grp.setInstanceID(contextID);
					grp.setProperty("elementLabel", "WindowsGroup");
				}
				String domain = (String) grp.getCustomAttribute("domain");
				String groupName = grp.getName();
				// setOfGroups, keyed as "DOMAIN\name", gathers every group seen. The membership
				// pass looks groups up in it, and the final loop attaches all of them to the
				// system.
				setOfGroups.put(domain + "\\" + groupName, grp);
				
				// The existence check stops a second visit of the same group and account from
				// adding a duplicate membership link.
				if (!WmiUtil.doesAssocExist(grp, acct, null)) {
					grp.assocAddMemberOfCollectionMember(acct);
				}
			}
		}
		
		// make sure we get all the groups in a collection, even if they have no data in Win32_GroupUser
		Collection<WmiObject> groupUsersOfType = cache.getObjectsOfType("Win32_Group");
		for (WmiObject groupUserObj : groupUsersOfType) {
			
			String contextID = cache.getUniqueID() + ".group." + groupUserObj.getPropertyValue("Domain") 
								+ "." + groupUserObj.getPropertyValue("SID") + "." + groupUserObj.getPropertyValue("Name");
			
			Group grp = (Group) model.getElement(Group.class, contextID);

			if (grp == null) {
				grp = ElementFactory.toGroup(model, groupUserObj);
				grp.setInstanceID(contextID);
				grp.setProperty("elementLabel", "WindowsGroup");
			}
			String domain = (String) grp.getCustomAttribute("domain");
			String groupName = grp.getName();
			setOfGroups.put(domain + "\\" + groupName, grp);
			
			
			// Finds the groups that are members of this group, so nested groups become members of
			// their parent.
			Collection<WmiObject> groupUsers = cache.getAssociatiorsOf("Win32_GroupUser", "Win32_Group", groupUserObj, "PartComponent", "GroupComponent");
			for (WmiObject groupUser : groupUsers) {
				String contextID1 = cache.getUniqueID() + ".group." + groupUser.getPropertyValue("Domain") 
								+ "." + groupUser.getPropertyValue("SID") + "." + groupUser.getPropertyValue("Name");

				Group grp1 = (Group) model.getElement(Group.class, contextID1);
				if (grp1 == null) {
					grp1 = ElementFactory.toGroup(model, groupUser);
					grp1.setInstanceID(contextID1);
					grp1.setProperty("elementLabel", "WindowsGroup");
					String domain1 = (String) grp1.getCustomAttribute("domain");
					String grp1Name = grp1.getName();
					setOfGroups.put(domain1 + "\\" + grp1Name, grp1);
				}
				
				if (!WmiUtil.doesAssocExist(grp, grp1, null)) {
					grp.assocAddMemberOfCollectionMember(grp1);
				}
			}
		}
		

		// process group memberships of groups on the local system, creating missing members
		Collection<WmiObject> groupUserOfType = cache.getObjectsOfType("Win32_GroupUser");
		for (WmiObject groupUsers : groupUserOfType) {
			// Splits the GroupComponent object path into key="value" attributes. A row is used
			// only when the group's Domain equals the system name exactly, with case counted, and
			// the group was collected above.
			SplitPath path = new SplitPath(groupUsers.getPropertyValue("GroupComponent"), false);
			String domain = getAttributeValue(path.getAttributes(), "Domain");
			if (Objects.equals(domain,system.getName())) {
				String name = getAttributeValue(path.getAttributes(), "Name");
				Group setGroup = setOfGroups.get(domain + "\\" + name);
				if (setGroup != null) {					
					SplitPath path1 = new SplitPath(groupUsers.getPropertyValue("PartComponent"), false);
					String domain1 = getAttributeValue(path1.getAttributes(), "Domain");
					String groupUserName = getAttributeValue(path1.getAttributes(), "Name");
					
					// A PartComponent whose attribute set contains "Win32_Group" is treated as a
					// nested group; any other member is treated as a user account.
					if (path1.getAttributes().contains("Win32_Group")) {
						
						Group grp = setOfGroups.get(domain1 + "\\" + groupUserName);
						
						if (grp == null) {
							grp = new Group(model);
							
							// A member not seen in the account or group rows gets a placeholder
							// built only from the object path. Its instance ID has no SID part,
							// and localAccount is true only when the member's domain equals the
							// system name.
							grp.setInstanceID( cache.getUniqueID() + ".group." + domain1 + "."  + groupUserName );
							grp.setName( groupUserName );
							grp.setCustomAttribute("domain", domain1);
							grp.setCustomAttribute("localAccount", Objects.equals(domain1,system.getName()));
							grp.setProperty("elementLabel", "WindowsGroup");
							setOfGroups.put(domain1 + "\\" + groupUserName, grp);
						}
						
						if (grp != null && !WmiUtil.doesAssocExist(setGroup, grp, null)) {
							setGroup.assocAddMemberOfCollectionMember(grp);
						}
						
					} else {
						Account acct = setOfUsers.get(domain1 + "\\" + groupUserName);

						if (acct == null) {
							acct = new Account(model);
							acct.setInstanceID(cache.getUniqueID() + ".account." + domain1 + "."  + groupUserName );
							acct.setName( groupUserName );
							// The domain goes through processDomain, so member domain "CORP" on a
							// system whose domain is "corp.local" is stored as "corp.local".
							acct.setCustomAttribute("domain", processDomain((String) system.getCustomAttribute("domain"),domain1));
							acct.setCustomAttribute("localAccount", Objects.equals(domain1,system.getName()));
							acct.setProperty("elementLabel", "WindowsUser");
							setOfUsers.put(domain1 + "\\" + groupUserName, acct);
						}
						
						if (acct != null && !WmiUtil.doesAssocExist(setGroup, acct, null)) {
							setGroup.assocAddMemberOfCollectionMember(acct);
						}
					}
				}
			}
		}
		
		//Now add all groups as HostedDependencies to the system
		for (Group setGroup : setOfGroups.values() ) {
			system.assocAddHostedDependencyDependent(setGroup);
		}
		
	}
	
	// escape backslashes and single quotes for a single-quoted key of an object path, then the
	// path's backslashes again for the double-quoted WQL string that holds the path
	private static String escapeWqlValue(String value) {
		// For "a'b" the first step gives a\'b and the second a\\'b. A single backslash, as in
		// "x\y", ends up as four.
		String inPath = value.replace("\\", "\\\\").replace("'", "\\'");
		return inPath.replace("\\", "\\\\");
	}
	
	// compare the system domain with the user domain, if the first portion of the domain name is the 
	// same then use the system domain instead
	private String processDomain(String systemDomain, String userDomain) {
		// Only a user domain without a dot can be replaced. It is compared with everything before
		// the system domain's last dot: "CORP" against "corp.local" gives "corp.local", but
		// against "corp.example.com" the prefix is "corp.example", so "CORP" is kept. A system
		// domain with no dot, or only a leading one, leaves the user domain unchanged.
		if (systemDomain == null || userDomain == null) return userDomain;
		if (userDomain.lastIndexOf('.') >= 0) return userDomain;
		int systemDotIndex = systemDomain.lastIndexOf('.');
		if (systemDotIndex <= 0) return userDomain;
		if (userDomain.compareToIgnoreCase(systemDomain.substring(0, systemDotIndex)) == 0)
			return systemDomain;
		return userDomain;
		
	}
	
	/**
	 * A chained query for the members of one group. The domain field holds the NetBIOS host name
	 * passed in by getChainedCommandSets. As an inner class it uses the outer instance's namespace
	 * and escapeWqlValue. Its process adds nothing to the model.
	 */
	public class CommandSetGroupUsers extends AbstractCommandSet {
		
		private String domain;
		private String groupName;
		
		public CommandSetGroupUsers(String domain, String groupName) {
			this.domain = domain;
			this.groupName = groupName;
		}
		
		@Override
		public Collection<WMICommand> getCommands(WmiProcessor processor) {
			Collection<WMICommand> rtc = new ArrayList<WMICommand>();
			// Matches GroupComponent against a Win32_Group object path. Domain and the escaped
			// Name appear as single-quoted keys, and the path is wrapped in doubled double quotes.
			rtc.add (new ExecQuery(namespace,"Select GroupComponent, PartComponent from Win32_GroupUser where GroupComponent=\"\"Win32_Group.Domain='" + domain + "',Name='" + escapeWqlValue(groupName) + "'\"\""));
			
			return rtc;
		}

		@Override
		public void process(CachingModelInstanceImpl model, WmiCache cache, ProbeLogger logger) {
		}
	}
	
}
