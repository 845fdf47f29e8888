/*
 * Maps Hyper-V virtual switch data read over WMI into the CIM model. getCommands names the WMI
 * classes to fetch, and process then walks the objects held in the WmiCache, turning each switch
 * into a SwitchService hosted by the host ComputerSystem. From each switch it follows WMI
 * associations down to transparent bridging services, switch ports, dynamic forwarding entries and
 * LAN endpoints, linking each model element to its parent. The namespace version given to the
 * constructor picks one of two parallel paths: VERSION_2 uses the Msvm_VirtualEthernetSwitch
 * classes, and any other version uses the Msvm_VirtualSwitch ones. Instance IDs are built by
 * prefixing each element's own ID with its parent's ID and WMI class name, so an element's ID
 * carries the path from the host down to it.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.network.protocolendpoints.LANEndpoint;
import com.fennerix.cim.network.protocolendpoints.SwitchPort;
import com.fennerix.cim.network.switchingbridging.DynamicForwardingEntry;
import com.fennerix.cim.network.switchingbridging.SwitchService;
import com.fennerix.cim.network.switchingbridging.TransparentBridgingService;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.ElementFactory;
import com.fennerix.discovery.probe.wmi.HyperVElementFactory;
import com.fennerix.discovery.probe.wmi.HyperVNameSpaceVersion;
import com.fennerix.discovery.probe.wmi.HyperVUtil;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiObject;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.WmiUtil;
import com.fennerix.discovery.probe.wmi.commands.InstancesOf;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * No state of its own. The version and namespace it reads come from AbstractHyperVCommandSet, and
 * getCommands and process branch on the same version test.
 */
public class VCommandSetVirtualSwitches extends AbstractHyperVCommandSet {

    /**
     * The version fixed here decides both which WMI classes are queried and which walk process
     * performs.
     */
    public VCommandSetVirtualSwitches(HyperVNameSpaceVersion hyperVNameSpaceVersion) {
        super(hyperVNameSpaceVersion);
    }

    /**
     * Any version other than VERSION_2, null included, gets the V1 class list.
     */
    @Override
    public Collection<WMICommand> getCommands(WmiProcessor wmiProcessor) {
        if (hyperVNameSpaceVersion == HyperVNameSpaceVersion.VERSION_2) {
            return getCommandsV2(wmiProcessor);
        } else {
            return getCommandsV1(wmiProcessor);
        }
    }

    /**
     * Requests all instances of each listed class in the stored namespace. processV1 reads these
     * back from the WmiCache by class name, using Msvm_VirtualSwitch as the root of its walk and
     * the association classes to reach bridging services, ports, forwarding entries and endpoints.
     */
    private Collection<WMICommand> getCommandsV1(WmiProcessor wmiProcessor) {
        List<WMICommand> commands = new ArrayList<WMICommand>();
        commands.add(new InstancesOf(namespace, "Msvm_VirtualSwitch"));
        commands.add(new InstancesOf(namespace, "Msvm_HostedAccessPoint"));
        commands.add(new InstancesOf(namespace, "Msvm_HostedSwitchService"));
        commands.add(new InstancesOf(namespace, "Msvm_SwitchPort"));
        commands.add(new InstancesOf(namespace, "Msvm_SwitchPortDynamicForwarding"));
        commands.add(new InstancesOf(namespace, "Msvm_TransparentBridgingService"));
        commands.add(new InstancesOf(namespace, "Msvm_DynamicForwardingEntry"));
        commands.add(new InstancesOf(namespace, "Msvm_TransparentBridgingDynamicForwarding"));
        commands.add(new InstancesOf(namespace, "Msvm_VLANEndpoint"));
        commands.add(new InstancesOf(namespace, "Msvm_VmLANEndpoint"));
        commands.add(new InstancesOf(namespace, "Msvm_ActiveConnection"));
        return commands;
    }

    /**
     * Requests the newer switch classes. processV2 starts its walk from Msvm_VirtualEthernetSwitch
     * and reaches LAN endpoints through Msvm_EthernetDeviceSAPImplementation and Msvm_LANEndpoint,
     * both listed here.
     */
    private Collection<WMICommand> getCommandsV2(WmiProcessor wmiProcessor) {
        List<WMICommand> commands = new ArrayList<WMICommand>();
        commands.add(new InstancesOf(namespace, "Msvm_VirtualEthernetSwitch"));
        commands.add(new InstancesOf(namespace, "Msvm_EthernetSwitchInfo"));
        commands.add(new InstancesOf(namespace, "Msvm_EthernetSwitchBandwidthData"));
        commands.add(new InstancesOf(namespace, "Msvm_EthernetSwitchHardwareOffloadData"));
        commands.add(new InstancesOf(namespace, "Msvm_EthernetSwitchOperationalData"));
        commands.add(new InstancesOf(namespace, "Msvm_HostedSwitchService"));
        commands.add(new InstancesOf(namespace, "Msvm_TransparentBridgingService"));
        commands.add(new InstancesOf(namespace, "Msvm_SettingsDefineState"));
        commands.add(new InstancesOf(namespace, "Msvm_VirtualEthernetSwitchSettingData"));
        commands.add(new InstancesOf(namespace, "Msvm_EthernetSwitchPort"));
        commands.add(new InstancesOf(namespace, "Msvm_SwitchPortDynamicForwarding"));
        commands.add(new InstancesOf(namespace, "Msvm_DynamicForwardingEntry"));
        commands.add(new InstancesOf(namespace, "Msvm_TransparentBridgingDynamicForwarding"));
        commands.add(new InstancesOf(namespace, "Msvm_VLANEndpoint"));
        commands.add(new InstancesOf(namespace, "Msvm_LANEndpoint"));
        commands.add(new InstancesOf(namespace, "Msvm_EthernetDeviceSAPImplementation"));
        return commands;
    }

    /**
     * Both walks read only from wmiCache, so when no switch objects were fetched they add nothing
     * to the model.
     */
    @Override
    public void process(CachingModelInstanceImpl modelInstance, WmiCache wmiCache, ProbeLogger logger) {
        if (hyperVNameSpaceVersion == HyperVNameSpaceVersion.VERSION_2) {
            processV2(modelInstance, wmiCache, logger);
        } else {
            processV1(modelInstance, wmiCache, logger);
        }
    }

    /**
     * Walks each switch, then its bridging services with their forwarding entries, then its ports
     * with their forwarding entries and connected LAN endpoints. Elements come from
     * HyperVElementFactory and are only created or linked, never removed.
     */
    private void processV1(CachingModelInstanceImpl modelInstance, WmiCache wmiCache, ProbeLogger logger) {
        ComputerSystem computerSystem = HyperVUtil.getHost(modelInstance, wmiCache);
        // Without the host there is no parent for the switches and no prefix for their IDs, so the
        // whole walk is skipped. This path logs at debug level, while processV2 logs the same case
        // as an error.
        if (computerSystem == null) {
            Logger.getLogger(VCommandSetHost.class).debug("Failed to find hosting ComputerSystem");
            return;
        }

        Collection<WmiObject> virtualSwitchObjs = wmiCache.getObjectsOfType("Msvm_VirtualSwitch");
        for (WmiObject virtualSwitchObj : virtualSwitchObjs) {
            SwitchService switchService = HyperVElementFactory.toVirtualSwitch(modelInstance, virtualSwitchObj);
            // Example: host ID "H" and factory ID "S1" give "HMsvm_VirtualSwitch.S1". This ID then
            // prefixes every child below, so it must be set before any child ID is built.
            switchService.setInstanceID(computerSystem.getInstanceID() + virtualSwitchObj.getClassName() + "." + switchService.getInstanceID());
            switchService.assocSetHostedServiceAntecedent(computerSystem);

            //transparentBridgingService associated Msvm_HostedSwitchService
            Collection<WmiObject> transparentBridgingServiceObjs = wmiCache.getAssociatiorsOf("Msvm_HostedSwitchService", "Msvm_TransparentBridgingService", virtualSwitchObj, "Antecedent", "Dependent");
            // Bridging services are found through Msvm_HostedSwitchService with the switch in the
            // Antecedent role, keeping only Msvm_TransparentBridgingService results. An empty
            // result just skips this level.
            for (WmiObject transparentBridgingServiceObj : transparentBridgingServiceObjs) {
                TransparentBridgingService transparentBridgingService = HyperVElementFactory.toTransparentBridgingService(modelInstance, transparentBridgingServiceObj);
                // Continuing the example, a service with factory ID "B1" becomes
                // "HMsvm_VirtualSwitch.S1Msvm_TransparentBridgingService.B1".
                transparentBridgingService.setInstanceID(switchService.getInstanceID() + transparentBridgingServiceObj.getClassName() + "." + transparentBridgingService.getInstanceID());
                transparentBridgingService.assocSetHostedDependencyAntecedent(switchService);

                //dynamicForwardingEntry associated Msvm_TransparentBridgingDynamicForwarding
                Collection<WmiObject> dynamicForwardingEntryObjs = wmiCache.getAssociatiorsOf("Msvm_TransparentBridgingDynamicForwarding", null, transparentBridgingServiceObj, "Antecedent", "Dependent");
                // No result class is given here, so any Dependent of this association is treated
                // as a forwarding entry.
                for (WmiObject dynamicForwardingEntryObj : dynamicForwardingEntryObjs) {
                    DynamicForwardingEntry dynamicForwardingEntry = HyperVElementFactory.toDynamicForwardingEntry(modelInstance, dynamicForwardingEntryObj);
                    // Forwarding entries take the switch ID as prefix, not the bridging service
                    // ID. Entries reached from ports use the same form, so one WMI entry reached
                    // both ways builds the same ID string.
                    dynamicForwardingEntry.setInstanceID(switchService.getInstanceID() + dynamicForwardingEntryObj.getClassName() + "." + dynamicForwardingEntry.getInstanceID());
                    dynamicForwardingEntry.assocSetTransparentBridgingDynamicForwardingAntecedent(transparentBridgingService);
                }
            }

            //switchPort associated Msvm_HostedAccessPoint
            Collection<WmiObject> switchPortObjs = wmiCache.getAssociatiorsOf("Msvm_HostedAccessPoint", null, virtualSwitchObj, "Antecedent", "Dependent");
            // Ports are the Dependents of Msvm_HostedAccessPoint with the switch as Antecedent,
            // and any result class is accepted.
            for (WmiObject switchPortObj : switchPortObjs) {
                SwitchPort switchPort = HyperVElementFactory.toSwitchPort(modelInstance, switchPortObj);
                // For an object of class Msvm_SwitchPort with factory ID "P1", the ID becomes
                // "HMsvm_VirtualSwitch.S1Msvm_SwitchPort.P1".
                switchPort.setInstanceID(switchService.getInstanceID() + switchPortObj.getClassName() + "." + switchPort.getInstanceID());
                switchPort.assocSetSwitchesAmongDependent(switchService);
                //dynamicForwardingEntry associated Msvm_SwitchPortDynamicForwarding
                Collection<WmiObject> dynamicForwardingEntryObjs = wmiCache.getAssociatiorsOf("Msvm_SwitchPortDynamicForwarding", null, switchPortObj, "Antecedent", "Dependent");
                for (WmiObject dynamicForwardingEntryObj : dynamicForwardingEntryObjs) {
                    DynamicForwardingEntry dynamicForwardingEntry = HyperVElementFactory.toDynamicForwardingEntry(modelInstance, dynamicForwardingEntryObj);
                    dynamicForwardingEntry.setInstanceID(switchService.getInstanceID() + dynamicForwardingEntryObj.getClassName() + "." + dynamicForwardingEntry.getInstanceID());
                    dynamicForwardingEntry.assocAddSwitchPortDynamicForwardingAntecedent(switchPort);
                }

                //Msvm_LANEndpoint associated Msvm_ActiveConnection
                Collection<WmiObject> lanEndpointObjs = wmiCache.getAssociatiorsOf("Msvm_ActiveConnection", null, switchPortObj, "Antecedent", "Dependent");
                for (WmiObject lanEndpointObj : lanEndpointObjs) {
                    LANEndpoint lanEndpoint = HyperVElementFactory.toLANEndpoint(modelInstance, lanEndpointObj);
                    // The factory may leave the ID unset. One is then built from the port ID,
                    // ".lan." and the endpoint name: port "P" and name "N" give "P.lan.N", and a
                    // null name gives "P.lan.null".
                    if (lanEndpoint.getInstanceID() == null) {
                        lanEndpoint.setInstanceID(switchPort.getInstanceID() + ".lan." + lanEndpoint.getName());
                    }
                    switchPort.assocAddActiveConnectionAntecedent(lanEndpoint);
                }
            }

        }
    }

    /**
     * Same shape as processV1, with two differences. Ports come from the Msvm_SystemDevice
     * composition with the switch as GroupComponent, filtered to Msvm_EthernetSwitchPort. Each LAN
     * endpoint is matched by MAC to a LANEndpoint already in the model before a new one is made.
     */
    private void processV2(CachingModelInstanceImpl modelInstance, WmiCache wmiCache, ProbeLogger logger) {
        ComputerSystem computerSystem = HyperVUtil.getHost(modelInstance, wmiCache);
        if (computerSystem == null) {
            Logger.getLogger(VCommandSetHost.class).error("Failed to find hosting ComputerSystem");
            return;
        }

        Collection<WmiObject> virtualSwitchObjs = wmiCache.getObjectsOfType("Msvm_VirtualEthernetSwitch");
        for (WmiObject virtualSwitchObj : virtualSwitchObjs) {
            SwitchService switchService = HyperVElementFactory.toVirtualSwitch(modelInstance, virtualSwitchObj);
            // Same ID scheme with the newer class name, for example
            // "HMsvm_VirtualEthernetSwitch.S1".
            switchService.setInstanceID(computerSystem.getInstanceID() + virtualSwitchObj.getClassName() + "." + switchService.getInstanceID());
            switchService.assocSetHostedServiceAntecedent(computerSystem);

            //transparentBridgingService associated Msvm_HostedSwitchService
            Collection<WmiObject> transparentBridgingServiceObjs = wmiCache.getAssociatiorsOf("Msvm_HostedSwitchService", "Msvm_TransparentBridgingService", virtualSwitchObj, "Antecedent", "Dependent");
            for (WmiObject transparentBridgingServiceObj : transparentBridgingServiceObjs) {
                TransparentBridgingService transparentBridgingService = HyperVElementFactory.toTransparentBridgingService(modelInstance, transparentBridgingServiceObj);
                transparentBridgingService.setInstanceID(switchService.getInstanceID() + transparentBridgingServiceObj.getClassName() + "." + transparentBridgingService.getInstanceID());
                transparentBridgingService.assocSetHostedDependencyAntecedent(switchService);

                //dynamicForwardingEntry associated Msvm_TransparentBridgingDynamicForwarding
                Collection<WmiObject> dynamicForwardingEntryObjs = wmiCache.getAssociatiorsOf("Msvm_TransparentBridgingDynamicForwarding", null, transparentBridgingServiceObj, "Antecedent", "Dependent");
                for (WmiObject dynamicForwardingEntryObj : dynamicForwardingEntryObjs) {
                    DynamicForwardingEntry dynamicForwardingEntry = HyperVElementFactory.toDynamicForwardingEntry(modelInstance, dynamicForwardingEntryObj);
                    dynamicForwardingEntry.setInstanceID(switchService.getInstanceID() + dynamicForwardingEntryObj.getClassName() + "." + dynamicForwardingEntry.getInstanceID());
                    dynamicForwardingEntry.assocSetTransparentBridgingDynamicForwardingAntecedent(transparentBridgingService);
                }
            }

            //switchPort associated Msvm_SystemDevice
            Collection<WmiObject> switchPortObjs = wmiCache.getAssociatiorsOf("Msvm_SystemDevice", "Msvm_EthernetSwitchPort", virtualSwitchObj, "GroupComponent", "PartComponent");
            for (WmiObject switchPortObj : switchPortObjs) {
                SwitchPort switchPort = HyperVElementFactory.toSwitchPort(modelInstance, switchPortObj);
                switchPort.setInstanceID(switchService.getInstanceID() + switchPortObj.getClassName() + "." + switchPort.getInstanceID());
                switchPort.assocSetSwitchesAmongDependent(switchService);
                //dynamicForwardingEntry associated Msvm_SwitchPortDynamicForwarding
                Collection<WmiObject> dynamicForwardingEntryObjs = wmiCache.getAssociatiorsOf("Msvm_SwitchPortDynamicForwarding", null, switchPortObj, "Antecedent", "Dependent");
                for (WmiObject dynamicForwardingEntryObj : dynamicForwardingEntryObjs) {
                    DynamicForwardingEntry dynamicForwardingEntry = HyperVElementFactory.toDynamicForwardingEntry(modelInstance, dynamicForwardingEntryObj);
                    dynamicForwardingEntry.setInstanceID(switchService.getInstanceID() + dynamicForwardingEntryObj.getClassName() + "." + dynamicForwardingEntry.getInstanceID());
                    dynamicForwardingEntry.assocAddSwitchPortDynamicForwardingAntecedent(switchPort);
                }

                //Msvm_LANEndpoint associated Msvm_EthernetDeviceSAPImplementation
                Collection<WmiObject> lanEndpointObjs = wmiCache.getAssociatiorsOf("Msvm_EthernetDeviceSAPImplementation", "Msvm_LANEndpoint", switchPortObj, "Antecedent", "Dependent");
                // These are the Msvm_LANEndpoint objects linked to the port through
                // Msvm_EthernetDeviceSAPImplementation. Each one resolves to at most one
                // LANEndpoint through the fallbacks below.
                for (WmiObject lanEndpointObj : lanEndpointObjs) {
                    LANEndpoint lanEndpoint = null;

                    //Msvm_LANEndpoint associated Msvm_ActiveConnection, only the first one is used
                    Collection<WmiObject> activeConnections = wmiCache.getAssociatiorsOf("Msvm_ActiveConnection", "Msvm_LANEndpoint", lanEndpointObj, "Antecedent", "Dependent");
                    // Only the first connected Msvm_LANEndpoint found through
                    // Msvm_ActiveConnection is considered. Further connections are ignored, and
                    // which one comes first depends on the order the cache returns.
                    Iterator<WmiObject> activeConnectionIterator = activeConnections.iterator();
                    if (activeConnectionIterator.hasNext()) {
                        WmiObject activeConnection = activeConnectionIterator.next();
                        String macAddress = activeConnection.getPropertyValue("MACAddress");
                        // A MAC on the connected endpoint lets the code reuse a LANEndpoint
                        // already in the model instead of adding another with the same address.
                        if (macAddress != null) {
                            Set<LANEndpoint> lans = getLANEndpoints(modelInstance, macAddress);
                            if (!lans.isEmpty()) {
                                // getLANEndpoints returns a HashSet, so when several model
                                // endpoints share the MAC, which one is taken has no fixed order.
                                lanEndpoint = lans.iterator().next();
                            } else { //didn't find one so create new
                                // With no match, the generic ElementFactory builds the endpoint
                                // from the connected object. HyperVElementFactory is used next
                                // only if this gives null or the MAC was missing.
                                lanEndpoint = ElementFactory.toLanEndpoint(modelInstance, activeConnection);
                            }
                        }
                        if (lanEndpoint == null) {
                            lanEndpoint = HyperVElementFactory.toLANEndpoint(modelInstance, activeConnection);
                        }
                    }
                    // Reached when there is no active connection or every earlier attempt gave
                    // null. The endpoint on the port side is then converted instead.
                    if (lanEndpoint == null) { //fall back to the endpoint object itself
                        lanEndpoint = HyperVElementFactory.toLANEndpoint(modelInstance, lanEndpointObj);
                    }

                    // A reused endpoint keeps its existing ID; only a null ID is replaced, using
                    // the same "port ID .lan. name" form as processV1.
                    if (lanEndpoint != null && lanEndpoint.getInstanceID() == null) {
                        lanEndpoint.setInstanceID(switchPort.getInstanceID() + ".lan." + lanEndpoint.getName());
                    }

                    // Guards against every factory call above returning null, in which case this
                    // port simply gets no link for this endpoint.
                    if (lanEndpoint != null) {
                        switchPort.assocAddActiveConnectionAntecedent(lanEndpoint);
                    }
                }
            }

        }
    }

    /**
     * Look for existing LANEndpoint in the model instance matching
     * the supplied mac address
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private Set<LANEndpoint> getLANEndpoints(CachingModelInstanceImpl modelInstance, String macAddress) {
        // A new set is made on each call, and a null MAC returns it empty without reading the
        // model.
        Set<LANEndpoint> lans = new HashSet<LANEndpoint>();
        if (macAddress == null) {
            return lans;
        }
        //Fix MAC
        String fixedMac = WmiUtil.fixMac(macAddress);
        // getElements is raw-typed, so the double cast through raw Set suppresses the generic type
        // check for this loop.
        Set<LANEndpoint> lanEndpoints = (Set<LANEndpoint>) (Set) modelInstance.getElements(LANEndpoint.class);
        for (LANEndpoint lan : lanEndpoints) {
            // The incoming MAC is normalized with WmiUtil.fixMac, but stored MACs are compared as
            // they are, so a match needs the model endpoint to already hold the same form.
            // Objects.equals tolerates a null stored MAC.
            if (Objects.equals(fixedMac, lan.getMACAddress())) {
                lans.add(lan);
            }
        }
        // Every model LANEndpoint is scanned on each call, and processV2 makes one call per
        // endpoint that has a MAC.
        return lans;
    }

}
