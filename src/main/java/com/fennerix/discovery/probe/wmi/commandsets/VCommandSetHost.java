/*
 * Finds the Hyper-V host computer system and attaches host-level Hyper-V data to it. getCommands
 * queues five Msvm class queries in the namespace chosen by the version passed to the constructor,
 * and process then reads the cached results. A host whose serverFeatures list contains Hyper-V is
 * relabelled, each virtual system management service is built and linked to the host, and the
 * first live migration setting data is built with its subnet settings stored as custom attributes.
 * Nothing is done when no host is found.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.core.resource.ResourceAllocationSettingData;
import com.fennerix.cim.core.virtualization.VirtualSystemManagementService;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.ProbeUtil;
import com.fennerix.discovery.probe.wmi.HyperVElementFactory;
import com.fennerix.discovery.probe.wmi.HyperVNameSpaceVersion;
import com.fennerix.discovery.probe.wmi.HyperVUtil;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiObject;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.commands.InstancesOf;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Collects Hyper-V information for the host machine: the virtual system
 * management services and the live migration settings.
 */
public class VCommandSetHost extends AbstractHyperVCommandSet {

    /**
     * The version goes to the base class, which supplies the namespace field used by every query
     * below.
     */
    public VCommandSetHost(HyperVNameSpaceVersion ns) {
        super(ns);
    }

    @Override
    public Collection<WMICommand> getCommands(WmiProcessor wmiP) {
        List<WMICommand> commands = new ArrayList<WMICommand>();
        commands.add(new InstancesOf(namespace, "Msvm_ComputerSystem"));
        commands.add(new InstancesOf(namespace, "Msvm_VirtualSystemManagementService"));
        commands.add(new InstancesOf(namespace, "Msvm_VirtualSystemMigrationServiceSettingData"));
        commands.add(new InstancesOf(namespace, "Msvm_VirtualSystemMigrationNetworkSettingData"));
        commands.add(new InstancesOf(namespace, "Msvm_VirtualSystemMigrationServiceSettingDataComponent"));

        return commands;
    }

    @Override
    public void process(CachingModelInstanceImpl model, WmiCache cache, ProbeLogger logger) {
        ComputerSystem hostingSystem = HyperVUtil.getHost(model, cache);

        // Without a host there is nothing to attach services or settings to, so only a debug
        // message is logged.
        if (hostingSystem == null) {
            Logger.getLogger(VCommandSetHost.class).debug("Failed to find hosting ComputerSystem");
            return;
        }

        // Tag hosts that have the Hyper-V server feature
        if (hostingSystem.getCustomAttribute("serverFeatures") instanceof List<?>) {
            // The instanceof check above skips hosts with no serverFeatures attribute or a
            // non-list value; only an exact Hyper-V entry matches.
            if (((List<?>) hostingSystem.getCustomAttribute("serverFeatures")).contains("Hyper-V")) {
                hostingSystem.setElementName("HyperVHostSystem");
                hostingSystem.setProperty("elementLabel", "HyperVHostSystem");
            }
        }
        
        // Process Msvm_VirtualSystemManagementService
        for (WmiObject vsms : cache.getObjectsOfType("Msvm_VirtualSystemManagementService")) {
            VirtualSystemManagementService vMan = HyperVElementFactory.toVirtualSystemManagementService(model, vsms);

            // The id joins the host id, service name and install date with dots: host H1, name N
            // and date D give H1.N.D, and a null part appears as the text null.
            vMan.setInstanceID(hostingSystem.getInstanceID() + "." + vMan.getName() + "." + vMan.getInstallDate());

            // Wire the service to the hosting system
            vMan.assocSetHostedServiceAntecedent(hostingSystem);
        }

        // Process the first Msvm_VirtualSystemMigrationServiceSettingData and its
        // Msvm_VirtualSystemMigrationNetworkSettingData
        for (WmiObject lmsWmi : cache.getObjectsOfType("Msvm_VirtualSystemMigrationServiceSettingData")) {
    
            // The loop ends with break, so only the first migration setting data in the cache is
            // used; its id is fixed per host as the host id followed by .livemigration.
            ResourceAllocationSettingData lms = HyperVElementFactory.toLiveMigrationSettingData(model, lmsWmi);
            lms.setInstanceID(hostingSystem.getInstanceID() + ".livemigration");
            lms.assocAddElementSettingDataManagedElement(hostingSystem);
      
            // Stays false unless an any-address subnet with prefix length 0 is found.
            Boolean useAnyLiveMigrationSubnet = false;
            
            List<String> liveMigrationSubnet = new ArrayList<String>();
            List<String> liveMigrationSubnetUserManaged = new ArrayList<String>();
            
            // There can be many sub network settings.
            for (WmiObject lmsnWmi : cache.getAssociatiorsOf(
                    "Msvm_VirtualSystemMigrationServiceSettingDataComponent",
                    "Msvm_VirtualSystemMigrationNetworkSettingData",
                    lmsWmi, "GroupComponent", "PartComponent")) {

                String migSubPrefixLen = lmsnWmi.getPropertyValue("PrefixLength");
                String migSubAddress = lmsnWmi.getPropertyValue("SubnetNumber");
                String mgiSubTags = lmsnWmi.getPropertyValue("Tags");

                if (migSubAddress != null && (migSubAddress.equals("0.0.0.0") || migSubAddress.equals("::"))) {
                    // An any-address subnet with prefix length 0 means any subnet may be used
                    if (migSubPrefixLen != null && migSubPrefixLen.equals("0")) {
                       useAnyLiveMigrationSubnet = true;
                    }
                } else {
                    if (mgiSubTags != null) {
                        // Adds the text true or false depending on whether the tags contain
                        // usermanaged in any letter case.
                        liveMigrationSubnetUserManaged.add("" + mgiSubTags.toLowerCase().contains("usermanaged"));
                    } else {
                        // Unknown keeps one user-managed entry for every subnet that is not
                        // any-address, even when it has no tags.
                        liveMigrationSubnetUserManaged.add("Unknown");
                    }
                    // Defend against a null subnet.
                    if (migSubPrefixLen != null && migSubAddress != null) {
                        liveMigrationSubnet.add(migSubAddress + "/" + migSubPrefixLen);
                    }
                }
            }
            // Both lists are stored even when empty, for example when every subnet was an
            // any-address entry.
            ProbeUtil.setCustomAttribute(lms, "migrationSubnet", liveMigrationSubnet);
            ProbeUtil.setCustomAttribute(lms, "migrationSubnetUserManaged", liveMigrationSubnetUserManaged);
            
            ProbeUtil.setCustomAttribute(lms, "useAnyMigrationSubnet", useAnyLiveMigrationSubnet);
            break;
        }
    }

}
