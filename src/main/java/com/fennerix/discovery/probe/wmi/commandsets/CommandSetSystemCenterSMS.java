/*
 * Queries SMS_ProviderLocation in root\sms and turns each cached location into a chained
 * CommandSetSystemCenterSite aimed at root\sms\site_<SiteCode>. This set's own process does
 * nothing; the site sets do the model work, so the provider locations must already be cached when
 * getChainedCommandSets runs.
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

public class CommandSetSystemCenterSMS extends AbstractChainedCommandSet {

	
	private String namespace = "root\\sms";


	public CommandSetSystemCenterSMS() {
	}

	@Override
	public List<CommandSet> getChainedCommandSets(WmiCache cache) {
		List<CommandSet> rv = new ArrayList<CommandSet>();
		// Each location yields its own site set, so two locations with the same SiteCode produce
		// two sets for the same namespace, and a null SiteCode gives "root\sms\site_null".
		for (WmiObject loc: cache.getObjectsOfType("SMS_ProviderLocation")) {
			String sitecode = loc.getPropertyValue("SiteCode");
			String providerPath = loc.getPropertyValue("NamespacePath");
			String siteCloneNamespace = "root\\sms\\site_"+sitecode;
			CommandSetSystemCenterSite site = new CommandSetSystemCenterSite(siteCloneNamespace);
			rv.add(site);
		}
		return rv;
	}
	
	@Override
	public Collection<WMICommand> getCommands(WmiProcessor wmiProcessor) {
		List<WMICommand> rv = new ArrayList<>();
		rv.add(new InstancesOf(namespace, "SMS_ProviderLocation"));
		return rv;
	}
	
	
	@Override
	public void process(CachingModelInstanceImpl model, WmiCache cache, ProbeLogger logger) {
	}

	

}
