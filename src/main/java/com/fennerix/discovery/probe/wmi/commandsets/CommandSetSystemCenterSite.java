/*
 * Reads SMS sites and collections from one site namespace, turns them into model elements, then
 * links them. process first builds sites keyed by SiteCode and collections keyed by CollectionID.
 * Only after both maps are filled does it walk the SMS_SiteToROOTColl_a and
 * SMS_CollectToSubCollect objects, which look up both maps. Sites and collections whose WMI path
 * does not contain this namespace are skipped, which keeps out instances of the same class from
 * other namespaces.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.core.collection.ConcreteCollection;
import com.fennerix.cim.core.settings.ConfigurationData;
import com.fennerix.cim.system.systemelements.ComputerSystem;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class CommandSetSystemCenterSite extends AbstractCommandSet {
	
	
	/**
	 * Set only by the constructor; getCommands and every path filter in process use it, and the
	 * filters call toLowerCase on it, so it must not be null.
	 */
	private String namespace = null;

	public CommandSetSystemCenterSite(String namespace) {
		this.namespace = namespace;
	}

	@Override
	public Collection<WMICommand> getCommands(WmiProcessor wmiProcessor) {
		List<WMICommand> rv = new ArrayList<>();
		rv.add(new InstancesOf(namespace, "SMS_Site"));
		rv.add(new InstancesOf(namespace, "SMS_SiteToROOTColl_a"));
		rv.add(new InstancesOf(namespace, "SMS_CollectToSubCollect"));
		rv.add(new InstancesOf(namespace, "SMS_Collection"));
		rv.add(new InstancesOf(namespace, "SMS_CollectionMember_a"));
		rv.add(new InstancesOf(namespace, "SMS_Resource"));
		return rv;
	}

	

	@Override
	public void process(CachingModelInstanceImpl model, WmiCache cache, ProbeLogger logger) {
		// Without the main computer system nothing is created, because site instance IDs start
		// with its instance ID.
		ComputerSystem main = (ComputerSystem) model.getElementByContextId(ComputerSystem.class, "main", false);
		if (main == null) {
			return;
		}
		
		String prefix = main.getInstanceID()+"."+namespace;
		
		// process sites
		Map<String, ConfigurationData> siteMap = new HashMap<>();
		for (WmiObject site: cache.getObjectsOfType("SMS_Site")) {
			// Case-insensitive substring test on the object path.
			if (site.getPath().toLowerCase().contains(namespace.toLowerCase())) {
				String sitecode = site.getPropertyValue("SiteCode");
				String server = site.getPropertyValue("ServerName");
				
				// Both values go into the instance ID and the map key, so a site lacking either
				// never enters siteMap.
				if (sitecode == null || server == null) {
					continue;
				}
				ConfigurationData e = ElementFactory.toSMSSite(model, site);
				e.setInstanceID(prefix + ".site." + sitecode + "." +server);
				// A later site with the same SiteCode replaces the earlier map entry, so later
				// associations attach to the last one.
				siteMap.put(sitecode, e);
				e.setElementName("SMS_Site");
				// The site becomes a group component of the main computer only when ServerName
				// equals the computer's name exactly; the comparison is case-sensitive.
				if (Objects.equals(main.getName(), server)) {
					e.assocAddConcreteComponentGroupComponent(main);
				}
			}
		}
		

		// process collections
		Map<String, ConcreteCollection> collectionMap = new HashMap<>();
		for (WmiObject collection: cache.getObjectsOfType("SMS_Collection")) {
			if (collection.getPath().toLowerCase().contains(namespace.toLowerCase())) {
				String id = collection.getPropertyValue("CollectionID");
				if (id == null) {
					continue;
				}
				String name = collection.getPropertyValue("name");
				ConcreteCollection e = ElementFactory.toSMSCollection(model, collection);
				// A null name appears as "null" in the ID.
				e.setInstanceID(namespace + ".sms_collection." + id + "." + name);
				collectionMap.put(id, e);
				e.setElementName("SMS_Collection");
			}
		}
		
		// site <> collection relationship
		for (WmiObject siteToROOTColl_a : cache.getObjectsOfType("SMS_SiteToROOTColl_a")) {
			// These references are resolved to cached SMS_Site and SMS_Collection objects, then to
			// model elements through those objects' SiteCode and CollectionID.
			String siteName = siteToROOTColl_a.getPropertyValue("site");
			String rootCollection = siteToROOTColl_a.getPropertyValue("collection");
			
			WmiObject site = cache.getObjectOfTypePathEndsWith("SMS_Site", siteName);
			if (site == null) {
				log.warn("Site in SMS_SiteToROOTColl_a not found: " + siteName);
				continue;
			}
			
			WmiObject collection = cache.getObjectOfTypePathEndsWith("SMS_Collection", rootCollection);
			if (collection == null) {
				log.warn("Collection in SMS_SiteToROOTColl_a not found: " + rootCollection);
				continue;
			}
			
			// The cached site may have been skipped above (missing code or server, or another
			// namespace), so this lookup can miss even when the WMI object exists.
			ConfigurationData smsSite = siteMap.get(site.getPropertyValue("SiteCode"));
			if (smsSite == null ) {
				log.warn("Site " + site.getPropertyValue("SiteCode") + " not found in map");
				continue;
			}
			
			ConcreteCollection smsCollection = collectionMap.get(collection.getPropertyValue("CollectionID"));
			if (smsCollection == null) {
				log.warn("Collection "+ collection.getPropertyValue("CollectionID") + " not found in map");
				continue;
			}
			// The root collection is added as a part component of its site.
			smsSite.assocAddConcreteComponentPartComponent(smsCollection);
		}
		
		
		// collection <> subcollection relationship
		for (WmiObject collectToSubCollect : cache.getObjectsOfType("SMS_CollectToSubCollect")) {
			// Both ends are CollectionIDs and are looked up directly in collectionMap, without
			// going through the cache.
			String parent = collectToSubCollect.getPropertyValue("parentCollectionID");
			String child = collectToSubCollect.getPropertyValue("subCollectionID");
			
			ConcreteCollection smsParentCollection = collectionMap.get(parent);
			if (smsParentCollection == null) {
				log.warn("Parent collection " + parent + " not found in map");
				continue;
			}
			
			ConcreteCollection smsChildCollection = collectionMap.get(child);
			if (smsChildCollection == null) {
				log.warn("Parent collection " + child + " not found in map");
				continue;
			}
			
			// The pair is linked only when both ends resolved; the child becomes a member of the
			// parent collection.
			smsParentCollection.assocAddMemberOfCollectionMember(smsChildCollection);

		}
		
	}
	
}
