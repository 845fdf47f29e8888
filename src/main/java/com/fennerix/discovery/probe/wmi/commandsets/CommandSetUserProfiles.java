/*
 * Records loaded user profiles from Win32_UserProfile as "LoggedInSID" collections in the model.
 * process first indexes every Account by its user ID. It then filters the profile rows, skipping
 * the three listed service SIDs, special profiles, unloaded profiles and profiles whose reference
 * count is zero or less. For each remaining profile it creates one ConcreteCollection per SID and
 * stores the last use time. It adds that collection as a member collection of every
 * OperatingSystem element and links the matching account, if any, as the same identity.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.core.collection.ConcreteCollection;
import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.cim.user.account.Account;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.CimUtil;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiObject;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.WmiUtil;
import com.fennerix.discovery.probe.wmi.commands.ExecQuery;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class CommandSetUserProfiles extends AbstractCommandSet {
    private String namespace = "root\\cimv2";
    
	@Override
	public Collection<WMICommand> getCommands(WmiProcessor processor) {
		Collection<WMICommand> rtc = new ArrayList<WMICommand>();
		rtc.add(new ExecQuery(namespace,"Select SID,LastUseTime,Loaded,Special,RefCount FROM Win32_UserProfile"));
		return rtc;
	}

	@Override
	public void process(CachingModelInstanceImpl model, WmiCache cache, ProbeLogger logger) {
		// The profile SID is upper-cased before the lookup, so lower-case forms of these SIDs are
		// skipped too.
		Set<String> adminSids = new HashSet<String>();
		adminSids.add("S-1-5-18"); // SYSTEM
		adminSids.add("S-1-5-19"); // "NT AUTHORITY\\LOCAL SERVICE"
		adminSids.add("S-1-5-20"); // "NT AUTHORITY\\NETWORK SERVICE"
		
		Map<String, Account> accountsForSIDs = new HashMap<String, Account>();
		// A later account with the same user ID replaces the earlier one in the map.
		for (Account account : (Set<Account>) (Set) model.getElements(Account.class)) {
			String userID = (String) account.getUserID();
			if (userID != null) {
				accountsForSIDs.put(userID, account);
			}
		}
		
		for (WmiObject obj : cache.getObjectsOfType("Win32_UserProfile")) {
			try {
				String userProfileSid = obj.getPropertyValue("SID");
				if (userProfileSid != null  && !adminSids.contains(userProfileSid.toUpperCase())) {
	
					String specialProperty = obj.getPropertyValue("Special");
					// A missing Special value skips the profile, and so does a missing Loaded
					// value below.
					if (specialProperty != null  && !Boolean.parseBoolean(specialProperty)) {
						
						String loadedProperty = obj.getPropertyValue("Loaded");
						if (loadedProperty != null  && Boolean.parseBoolean(loadedProperty)) {

							// skip profiles whose reference count is zero or less
							String refCountProperty = obj.getPropertyValue("RefCount");
							// A missing RefCount keeps the profile. A non-numeric one throws, and
							// the catch below logs a warning and moves on to the next profile.
							if (refCountProperty == null  || Long.parseLong(refCountProperty) > 0) {
								
								String instanceID = cache.getUniqueID() + ".loggedinSID." + userProfileSid;
								
								ConcreteCollection list = (ConcreteCollection) model.getElement(ConcreteCollection.class, instanceID); 
								// An existing collection for this SID is left untouched, so its
								// attributes, OS links and account link are set only when it is
								// first created.
								if (list == null) { 
									list = new ConcreteCollection(model);
									list.setInstanceID(instanceID);
									CimUtil.populate(list, obj, true, false);
									list.setElementName("LoggedInSID");
									list.setDescription(userProfileSid);
									String lastUseTimeProperty = obj.getPropertyValue("LastUseTime");
									if (lastUseTimeProperty != null) {
										// The attribute is stored only when the WMI date string
										// converts to a non-null value.
										Long lastUseTime = WmiUtil.convertWmiDateStringToLong(lastUseTimeProperty);
										if (lastUseTime != null) {
											list.setCustomAttribute("lastUseTime", lastUseTime);
										}
									}
									for (OperatingSystem os : (Set<OperatingSystem>) (Set) model.getElements(OperatingSystem.class)) {
										os.assocAddMemberOfCollectionCollection(list);
									}
									Account account = accountsForSIDs.get(userProfileSid);
									if (account != null && !WmiUtil.doesAssocExist(list, account, null)) {
										account.assocAddConcreteIdentitySameElement(list);
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				Logger.getLogger(getClass()).warn("Failed to create LoggedInSID: ", e);
			}
		}
	}

}
