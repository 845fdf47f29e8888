/*
 * Turns cached Hyper-V WMI instances into model elements for each virtual machine, attached to the
 * discovered host. getCommands lists the Msvm_ classes to fetch with InstancesOf. process then
 * reads instances and associations back from the WmiCache and, for each virtual machine, builds a
 * VirtualComputerSystem, its settings data, its devices (network ports with LAN and IP endpoints,
 * memory, controllers, drives, logical disks), processors with cores, the guest operating system
 * and an integration-services product. The namespace version given to the constructor decides
 * which association classes are walked. IP addresses from adapter configuration and from guest
 * key/value exchange items are merged per machine, and unhandledTypes collects class names across
 * calls of the settings-binding helper.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.application.installedproduct.InstalledProduct;
import com.fennerix.cim.core.device.SystemDevice;
import com.fennerix.cim.core.productfru.Product;
import com.fennerix.cim.core.resource.ResourceAllocationSettingData;
import com.fennerix.cim.device.controller.IDEController;
import com.fennerix.cim.device.memory.Memory;
import com.fennerix.cim.device.ports.EthernetPort;
import com.fennerix.cim.device.processor.Processor;
import com.fennerix.cim.device.processor.ProcessorCore;
import com.fennerix.cim.device.protocolcontroller.SCSIProtocolController;
import com.fennerix.cim.device.storagedevices.DiskDrive;
import com.fennerix.cim.device.storageextents.LogicalDisk;
import com.fennerix.cim.network.protocolendpoints.IPProtocolEndpoint;
import com.fennerix.cim.network.protocolendpoints.LANEndpoint;
import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.cim.system.systemelements.VirtualComputerSystem;
import com.fennerix.cim.system.systemelements.VirtualSystemSettingData;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.ProbeUtil;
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
import com.fennerix.validation.ip.IPAddressValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Command set for the virtual-machine part of the Hyper-V probe. this.namespace and
 * hyperVNameSpaceVersion come from the superclass, and unhandledTypes is the only state declared
 * here.
 */
public class VCommandSetVirtualMachines extends AbstractHyperVCommandSet {
    /**
     * The version passed in is read later by process and bindResourceAllocationSettingDatas to
     * pick between association classes.
     */
    public VCommandSetVirtualMachines(HyperVNameSpaceVersion hyperVNameSpaceVersion) {
        super(hyperVNameSpaceVersion);
    }

    /**
     * Returns a new list on each call of whole-class instance queries against the inherited
     * namespace, and the wmi argument is not consulted. process reads these class names back from
     * the WmiCache rather than querying directly.
     */
    public Collection<WMICommand> getCommands(WmiProcessor wmi) {
        List<WMICommand> commands = new ArrayList<WMICommand>();

        // Msvm_*

        commands.add(new InstancesOf(this.namespace, "Msvm_ComputerSystem"));

        // Settings and allocation association classes that let process walk from a machine to its
        // settings data, allocation data and resource pools.
        commands.add(new InstancesOf(this.namespace, "Msvm_SettingsDefineState"));
        commands.add(new InstancesOf(this.namespace, "Msvm_VirtualSystemSettingDataComponent"));
        commands.add(new InstancesOf(this.namespace, "Msvm_ResourceAllocationFromPool"));
        commands.add(new InstancesOf(this.namespace, "Msvm_ResourceAllocationSettingData"));

        // Links each machine to its devices, and process iterates this association to reach every
        // device.
        commands.add(new InstancesOf(this.namespace, "Msvm_SystemDevice"));

        // Association from a network port to its endpoint, plus the endpoint class that version 1
        // walks.
        commands.add(new InstancesOf(this.namespace, "Msvm_DeviceSAPImplementation"));
        commands.add(new InstancesOf(this.namespace, "Msvm_VmLANEndpoint"));

        // Device classes for memory and processors.
        commands.add(new InstancesOf(this.namespace, "Msvm_Memory"));
        commands.add(new InstancesOf(this.namespace, "Msvm_Processor"));

        // Settings association walked under version 1, followed by the controller and drive device
        // classes.
        commands.add(new InstancesOf(this.namespace, "Msvm_ElementSettingData"));
        commands.add(new InstancesOf(this.namespace, "Msvm_IDEController"));
        commands.add(new InstancesOf(this.namespace, "Msvm_SCSIProtocolController"));
        commands.add(new InstancesOf(this.namespace, "Msvm_DVDDrive"));

        // Logical disks and the MediaPresent association that links each one to the drives holding
        // it.
        commands.add(new InstancesOf(this.namespace, "Msvm_LogicalDisk"));
        commands.add(new InstancesOf(this.namespace, "Msvm_MediaPresent"));
        commands.add(new InstancesOf(this.namespace, "Msvm_ControlledBy"));

        commands.add(new InstancesOf(this.namespace, "Msvm_ProtocolControllerForUnit"));

        // Its GuestIntrinsicExchangeItems property supplies the guest OS, domain, addresses and
        // integration-services version.
        commands.add(new InstancesOf(this.namespace, "Msvm_KvpExchangeComponent"));

        return commands;
    }

    /**
     * Attaches each settings object associated with a device to the device's managed element as
     * ResourceAllocationSettingData. Version 2 walks Msvm_SettingsDefineState and any other
     * version walks Msvm_ElementSettingData, both from ManagedElement to SettingData. Settings
     * without an instance ID are logged and skipped. A device whose WmiObject has no managed
     * element only has its class name added to unhandledTypes. A null device does nothing.
     */
    private void bindResourceAllocationSettingDatas(CachingModelInstanceImpl model, WmiCache cache, WmiObject element) {
        if ((element != null) && (element.getManagedElement() != null)) {
            Collection<WmiObject> objects = null;
            if (this.hyperVNameSpaceVersion.equals(HyperVNameSpaceVersion.VERSION_2)) {
                objects = cache.getAssociatiorsOf("Msvm_SettingsDefineState", null, element, "ManagedElement", "SettingData");
            } else {
                objects = cache.getAssociatiorsOf("Msvm_ElementSettingData", null, element, "ManagedElement", "SettingData");
            }
            for (WmiObject object : objects) {
                ResourceAllocationSettingData raRasd = HyperVElementFactory.toResourceAllocationSettingData(model, object);
                if (raRasd.getInstanceID() == null) {
                    Logger.getLogger(getClass()).error("ResourceAllocationSettingData is missing instanceID: " + raRasd);
                } else {
                    element.getManagedElement().assocAddElementSettingDataSettingData(raRasd);
                    // Only a LogicalDisk whose element name is exactly VirtualDisk has its host
                    // resource paths stored as the hostResource custom attribute.
                    if (element.getManagedElement() instanceof LogicalDisk) {
                        LogicalDisk elm = (LogicalDisk) element.getManagedElement();
                        if (Objects.equals("VirtualDisk", elm.getElementName())) {
                            if (raRasd.getHostResource() != null) {
                                // Lowercased copies go into a set, so paths that differ only in
                                // case collapse to one entry. For example, C:\VMs\A.vhdx and
                                // c:\vms\a.vhdx both become c:\vms\a.vhdx.
                                Set<String> hostResourceLowerCase = new HashSet<String>();
                                for (String x : raRasd.getHostResource()) {
                                    hostResourceLowerCase.add(x.toLowerCase());
                                }
                                elm.setCustomAttribute("hostResource", hostResourceLowerCase);
                            }
                        }
                    }
                }
            }
        } else if ((element != null) && (!unhandledTypes.contains(element.getClassName()))) {
            unhandledTypes.add(element.getClassName());
        }
    }

    /**
     * Holds class names of devices whose WmiObject had no managed element, sorted and without
     * duplicates. It is logged at debug level at the end of process and never cleared, so it
     * accumulates across process calls on the same instance.
     */
    public Set<String> unhandledTypes = new TreeSet<String>();

    /**
     * Builds model elements for every virtual machine in the cache. Without a host from
     * HyperVUtil.getHost it logs and returns before touching the model. Each Msvm_ComputerSystem
     * that HyperVUtil.isVirtualMachine accepts goes through four stages in order: machine and
     * settings data, a device loop, processor expansion from the map built in that loop, then
     * binding of guest-reported IPs. The two HyperVUtil binders at the end run once, after every
     * machine has been processed.
     */
    public void process(CachingModelInstanceImpl model, WmiCache cache, ProbeLogger probeLogger) {
        ComputerSystem host = HyperVUtil.getHost(model, cache);
        if (host == null) {
            Logger.getLogger(VCommandSetHost.class).debug("Failed to find hosting ComputerSystem");
            return;
        }

        for (WmiObject computerSystem : cache.getObjectsOfType("Msvm_ComputerSystem")) {

            if (!HyperVUtil.isVirtualMachine(computerSystem, cache)) continue;

            // Per-machine sets. settingsIps holds addresses bound from adapter configuration,
            // guestIps holds addresses reported through the exchange items, and lanEndpoints holds
            // the endpoint kept for each NIC. All three are combined at the end of this machine's
            // iteration.
            final Set<String> settingsIps = new HashSet<String>();
            final Set<String> guestIps = new HashSet<String>();
            final Set<LANEndpoint> lanEndpoints = new HashSet<LANEndpoint>();

            VirtualComputerSystem vcs = HyperVElementFactory.toVirtualComputerSystem(model, computerSystem, host);
            vcs.assocAddHostingCSAntecedent(host);

            vcs.setCustomAttribute("vmHostNameWmiHv", host.getName());

            // One extra settings element per host and machine pair. Its ID joins the two instance
            // IDs: host h1 and machine vm1 give h1.vm1.vssd. The same machine seen from another
            // host therefore gets a separate element carrying that host's name and the enabled
            // state reported there.
            VirtualSystemSettingData perHostVssd = new VirtualSystemSettingData(model);
            perHostVssd.setInstanceID(host.getInstanceID() + "." + vcs.getInstanceID() + ".vssd");
            perHostVssd.assocAddSettingsDefineStateManagedElement(vcs);
            perHostVssd.setElementName("VirtualMachineExtra");
            perHostVssd.setCustomAttribute("host", host.getName());
            perHostVssd.setCustomAttribute("perHostEnabledState", vcs.getEnabledState());
            perHostVssd.assocAddConcreteDependencyAntecedent(host);

            // The host is relabelled HyperVHostSystem only when it has no serverFeatures
            // attribute. Because this runs per machine, after the first relabel the name already
            // matches and the block is skipped.
            if (!Objects.equals(host.getElementName(), "HyperVHostSystem") && (host.getCustomAttribute("serverFeatures") == null)) {
                host.setElementName("HyperVHostSystem");
                host.setProperty("elementLabel", "HyperVHostSystem");
            }

            // Each settings object defining the machine's state becomes a
            // VirtualSystemSettingData. The BIOS values below are copied to the machine even when
            // that settings object lacks an instance ID.
            for (WmiObject setstat : cache.getAssociatiorsOf("Msvm_SettingsDefineState", null, computerSystem, "ManagedElement", "SettingData")) {
                VirtualSystemSettingData vssd = HyperVElementFactory.toVirtualSystemSettingData(model, setstat);

                String biosSerialNumber = setstat.getPropertyValue("BIOSSerialNumber");
                // An empty serial is ignored. With several settings objects, the last non-empty
                // serial wins.
                if ((biosSerialNumber != null) && (!biosSerialNumber.isEmpty())) {
                    vcs.setCustomAttribute("biosSerialNumber", biosSerialNumber);
                }
                String biosGuid = setstat.getPropertyValue("BIOSGUID");
                if (biosGuid != null) {
                    // Braces are stripped, so {1234} is stored as 1234.
                    vcs.setCustomAttribute("biosguid", biosGuid.replace("{", "").replace("}", ""));
                }

                if (vssd.getInstanceID() == null) {
                    Logger.getLogger(getClass()).error("VirtualSystemSettingData is missing instanceID: " + vssd);
                } else {
                    vcs.assocAddSettingsDefineStateSettingData(vssd);

                    // Resource allocation components of the settings object become RASD elements
                    // grouped under it. Each one is linked to the pools found through
                    // Msvm_ResourceAllocationFromPool.
                    for (WmiObject vssdc : cache.getAssociatiorsOf("Msvm_VirtualSystemSettingDataComponent", null, setstat, "GroupComponent", "PartComponent")) {
                        ResourceAllocationSettingData vssdcRasd = HyperVElementFactory.toResourceAllocationSettingData(model, vssdc);

                        if (vssdcRasd.getInstanceID() == null) {
                            Logger.getLogger(getClass()).error("ResourceAllocationSettingData is missing instanceID: " + vssdcRasd);
                        } else {
                            vssdcRasd.assocAddVirtualSystemSettingDataComponentGroupComponent(vssd);

                            for (WmiObject pool : cache.getAssociatiorsOf("Msvm_ResourceAllocationFromPool", null, vssdc, "Dependent", "Antecedent")) {
                                vssdcRasd.assocSetResourceAllocationFromPoolAntecedent(HyperVElementFactory.toResourcePool(model, pool));
                            }
                        }
                    }
                }
            }

            // Groups processor devices by the settings object they share, so each settings object
            // later yields one set of sockets rather than one per processor device.
            Map<WmiObject, Set<WmiObject>> settingsDataToProcessors = new HashMap<WmiObject, Set<WmiObject>>();

            // The device's class name picks the branch. Every device, whichever branch it takes,
            // is then passed to the settings and resource-pool binders at the bottom of this loop.
            for (WmiObject device : cache.getAssociatiorsOf("Msvm_SystemDevice", null, computerSystem, "GroupComponent", "PartComponent")) {
                if (device.getClassName().endsWith("EthernetPort")) {
                    EthernetPort nic = HyperVElementFactory.toEthernetPort(model, device);
                    // The NIC ID is the machine ID, the class name and DeviceID joined by dots,
                    // the same form the other device branches use.
                    nic.setInstanceID(vcs.getInstanceID() + "." + device.getClassName() + "." + device.getPropertyValue("DeviceID"));
                    nic.assocSetSystemDeviceGroupComponent(vcs);

                    // Keeps the last LAN endpoint found for this NIC. Only that endpoint receives
                    // adapter configuration and joins lanEndpoints.
                    LANEndpoint nicEndpoint = null;

                    // Version 1 reaches endpoints of class Msvm_VmLANEndpoint and version 2
                    // reaches Msvm_LANEndpoint. Both build the same element with ID
                    // nicID.lan.endpointName.
                    if (this.hyperVNameSpaceVersion.equals(HyperVNameSpaceVersion.VERSION_1))
                        for (WmiObject lanEp : cache.getAssociatiorsOf("Msvm_DeviceSAPImplementation", "Msvm_VmLANEndpoint", device, "Antecedent", "Dependent")) {
                            nicEndpoint = HyperVElementFactory.toLANEndpoint(model, lanEp);
                            nicEndpoint.setInstanceID(nic.getInstanceID() + ".lan." + nicEndpoint.getName());
                            nic.assocAddPortImplementsEndpointDependent(nicEndpoint);
                            nicEndpoint.assocSetHostedAccessPointAntecedent(vcs);
                        }
                    if (this.hyperVNameSpaceVersion.equals(HyperVNameSpaceVersion.VERSION_2))
                        for (WmiObject lanEp : cache.getAssociatiorsOf("Msvm_DeviceSAPImplementation", "Msvm_LANEndpoint", device, "Antecedent", "Dependent")) {
                            nicEndpoint = HyperVElementFactory.toLANEndpoint(model, lanEp);
                            nicEndpoint.setInstanceID(nic.getInstanceID() + ".lan." + nicEndpoint.getName());
                            nic.assocAddPortImplementsEndpointDependent(nicEndpoint);
                            nicEndpoint.assocSetHostedAccessPointAntecedent(vcs);
                        }

                    // Version 2 only. Guest network adapter configuration, reached through the
                    // NIC's settings, supplies DNS servers and IP addresses for the endpoint.
                    // Without an endpoint the configuration is skipped.
                    if (this.hyperVNameSpaceVersion.equals(HyperVNameSpaceVersion.VERSION_2))
                        for (WmiObject nicSetStat : cache.getAssociatiorsOf("Msvm_SettingsDefineState", null, device, "ManagedElement", "SettingData")) for (WmiObject sdc : cache.getAssociatiorsOf("Msvm_SettingDataComponent", "Msvm_GuestNetworkAdapterConfiguration", nicSetStat, "GroupComponent", "PartComponent")) {
                            if (nicEndpoint == null) continue;

                            List<String> dnsServers = sdc.getPropertyValueAsArray("DNSServers");
                            if ((dnsServers != null) && (!dnsServers.isEmpty())) {
                                ProbeUtil.setCustomAttribute(nicEndpoint, "dNSServerSearchOrder", dnsServers);
                            }

                            List<String> ipAddresses = sdc.getPropertyValueAsArray("IPAddresses");
                            if (ipAddresses != null) {
                                for (String ipText : ipAddresses) {
                                    // The ID is the endpoint ID, then .ip., then the address. An
                                    // address seen again under the same endpoint finds the
                                    // existing element, so it is neither rebuilt, rebound nor
                                    // added to settingsIps a second time.
                                    String id = nicEndpoint.getInstanceID() + ".ip." + ipText;
                                    IPProtocolEndpoint ipEp = (IPProtocolEndpoint) model.getElement(IPProtocolEndpoint.class, id);
                                    if (ipEp == null) {
                                        ipEp = new IPProtocolEndpoint(model);
                                        ipEp.setInstanceID(id);
                                        // Non-loopback IPv4 addresses are also reported to the
                                        // cache as found targets, while IPv6 addresses only get
                                        // the address set. A string that is neither still gets an
                                        // endpoint, but no address property.
                                        if (IPAddressValidator.get().isValidNonLoopbackIPv4(ipText)) {
                                            ipEp.setIPv4Address(ipText);
                                            ipEp.setProperty("elementLabel", "IPv4");
                                            cache.addFoundTarget(ipText);
                                        } else if (IPAddressValidator.get().isValidAddressIPv6(ipText)) {
                                            ipEp.setIPv6Address(ipText);
                                            ipEp.setProperty("elementLabel", "IPv6");
                                        }
                                        ipEp.assocAddBindsToLANEndpointAntecedent(nicEndpoint);
                                        settingsIps.add(ipText);
                                    }
                                }
                            }
                        }

                    if (nicEndpoint != null) {
                        lanEndpoints.add(nicEndpoint);
                    }
                } else if (device.getClassName().equals("Msvm_Memory")) {
                    Memory vmMem = HyperVElementFactory.toMemory(model, device);
                    vmMem.setInstanceID(vcs.getInstanceID() + "." + device.getClassName() + "." + device.getPropertyValue("DeviceID"));
                    vmMem.assocSetSystemDeviceGroupComponent(vcs);
                } else if (device.getClassName().equals("Msvm_Processor")) {
                    if (this.hyperVNameSpaceVersion.equals(HyperVNameSpaceVersion.VERSION_1))
                        for (WmiObject setStat : cache.getAssociatiorsOf("Msvm_ElementSettingData", null, device, "ManagedElement", "SettingData")) {
                            Set<WmiObject> settings = settingsDataToProcessors.get(setStat);
                            if (settings == null) {
                                settings = new HashSet<WmiObject>();
                                settingsDataToProcessors.put(setStat, settings);
                            }
                            settings.add(device);
                        }

                    if (this.hyperVNameSpaceVersion.equals(HyperVNameSpaceVersion.VERSION_2))
                        for (WmiObject setStat : cache.getAssociatiorsOf("Msvm_SettingsDefineState", null, device, "ManagedElement", "SettingData")) {
                            Set<WmiObject> settings = settingsDataToProcessors.get(setStat);
                            if (settings == null) {
                                settings = new HashSet<WmiObject>();
                                settingsDataToProcessors.put(setStat, settings);
                            }
                            settings.add(device);
                        }
                } else if (device.getClassName().equals("Msvm_IDEController")) {
                    IDEController ideController = HyperVElementFactory.toIDEController(model, device);
                    ideController.setInstanceID(vcs.getInstanceID() + "." + device.getClassName() + "." + device.getPropertyValue("DeviceID"));
                    ideController.assocSetSystemDeviceGroupComponent(vcs);
                } else if (device.getClassName().equals("Msvm_SCSIProtocolController")) {
                    SCSIProtocolController scsiPC = HyperVElementFactory.toSCSIProtocolController(model, device);
                    scsiPC.setInstanceID(vcs.getInstanceID() + "." + device.getClassName() + "." + device.getPropertyValue("DeviceID"));
                    scsiPC.assocSetSystemDeviceGroupComponent(vcs);
                } else if (device.getClassName().equals("Msvm_DiskDrive")
                        || device.getClassName().equals("Msvm_DVDDrive")) {
                    DiskDrive dd = HyperVElementFactory.toDiskDrive(model, device);
                    dd.setInstanceID(vcs.getInstanceID() + "." + device.getClassName() + "." + device.getPropertyValue("DeviceID"));

                    if (!HyperVUtil.doesAssocExist(vcs, dd, SystemDevice.class)) {
                        dd.assocSetSystemDeviceGroupComponent(vcs);
                    }
                } else if (device.getClassName().equals("Msvm_LogicalDisk")) {
                    LogicalDisk logicalDisk = HyperVElementFactory.toLogicalDisk(model, device);
                    logicalDisk.setInstanceID(vcs.getInstanceID() + "." + device.getClassName() + "." + device.getPropertyValue("DeviceID"));
                    logicalDisk.assocSetSystemDeviceGroupComponent(vcs);

                    // Drives holding this logical disk are built through MediaPresent. A drive the
                    // factory leaves without an ID gets the same machine.class.DeviceID form used
                    // in the drive branch, and it is then marked as holding the logical disk.
                    for (WmiObject pd : cache.getAssociatiorsOf("Msvm_MediaPresent", null, device, "Dependent", "Antecedent")) {
                        DiskDrive diskDrive2 = HyperVElementFactory.toDiskDrive(model, pd);
                        if (diskDrive2.getInstanceID() == null)
                            diskDrive2.setInstanceID(vcs.getInstanceID() + "." + pd.getClassName() + "." + pd.getPropertyValue("DeviceID"));

                        if (!HyperVUtil.doesAssocExist(diskDrive2, vcs, SystemDevice.class)) {
                            diskDrive2.assocSetSystemDeviceGroupComponent(vcs);
                        }
                        diskDrive2.assocAddMediaPresentDependent(logicalDisk);
                    }
                } else if (device.getClassName().equals("Msvm_KvpExchangeComponent")) {
                    // Each item is an XML-like instance string parsed by processExchangeItem. Only
                    // Msvm_KvpExchangeDataItem instances with non-empty Name and Data count, and
                    // for each key the first value found is kept.
                    List<String> items = device.getPropertyValueAsArray("GuestIntrinsicExchangeItems");
                    if (items != null) {
                        String fullyQualifiedDomainName = null;
                        String integrationServicesVersion = null;
                        String osName = null;
                        String osBuildNumber = null;
                        String ServicePackMajor = null;
                        String ServicePackMinor = null;
                        String NetworkAddressIPv4 = null;
                        String NetworkAddressIPv6 = null;
                        String osVersion = null;
                        for (String item : items) {
                            Map<String, String> values = processExchangeItem(item);
                            if (Objects.equals(values.get("ClassName"), "Msvm_KvpExchangeDataItem")) {
                                String keyname = values.get("Name");
                                String value = values.get("Data");
                                if ((keyname != null) && (value != null) && (!keyname.isEmpty()) && (!value.isEmpty())) {
                                    if ((integrationServicesVersion == null) && keyname.equals("IntegrationServicesVersion")) {
                                        integrationServicesVersion = value;
                                    }
                                    if ((fullyQualifiedDomainName == null) && keyname.equals("FullyQualifiedDomainName")) {
                                        fullyQualifiedDomainName = value;
                                    }
                                    if ((osName == null) && keyname.equals("OSName")) {
                                        osName = value;
                                    }
                                    if ((osBuildNumber == null) && keyname.equals("OSBuildNumber")) {
                                        osBuildNumber = value;
                                    }
                                    if ((osVersion == null) && keyname.equals("OSVersion")) {
                                        osVersion = value;
                                    }
                                    if ((NetworkAddressIPv4 == null) && keyname.equals("NetworkAddressIPv4")) {
                                        NetworkAddressIPv4 = value;
                                    }
                                    if ((NetworkAddressIPv6 == null) && keyname.equals("NetworkAddressIPv6")) {
                                        NetworkAddressIPv6 = value;
                                    }
                                    if ((ServicePackMajor == null) && keyname.equals("ServicePackMajor")) {
                                        ServicePackMajor = value;
                                    }
                                    if ((ServicePackMinor == null) && keyname.equals("ServicePackMinor")) {
                                        ServicePackMinor = value;
                                    }

                                }
                            }
                        }

                        // Guest-reported addresses are kept only if they are valid and
                        // non-loopback. They are bound to an endpoint after the device loop.
                        if ((NetworkAddressIPv4 != null) && (IPAddressValidator.get().isValidNonLoopbackIPv4(NetworkAddressIPv4) == true)) {
                            guestIps.add(NetworkAddressIPv4);
                        }
                        if ((NetworkAddressIPv6 != null) && (IPAddressValidator.get().isValidNonLoopbackIPv6(NetworkAddressIPv6) == true)) {
                            guestIps.add(NetworkAddressIPv6);
                        }

                        // A domain name that starts with the machine name and a dot, compared
                        // case-insensitively, is trimmed to the remainder. Machine web01 with
                        // Web01.corp.example stores corp.example. Any other name is stored whole.
                        if ((fullyQualifiedDomainName != null) && !fullyQualifiedDomainName.isEmpty()) {
                            if ((vcs.getName() != null) && fullyQualifiedDomainName.toLowerCase().startsWith(vcs.getName().toLowerCase() + ".")) {
                                fullyQualifiedDomainName = fullyQualifiedDomainName.substring((vcs.getName() + ".").length());
                            }
                            ProbeUtil.setCustomAttribute(vcs, "domain", fullyQualifiedDomainName);
                        }

                        if ((integrationServicesVersion != null)
                                && !integrationServicesVersion.isEmpty()) {
                            // The product ID embeds the version, so each integration-services
                            // version shares one Product. The installed product ID adds the
                            // cache's unique ID to that. Existing elements are reused, and only
                            // their null fields are filled.
                            String productId = "Microsoft.Integration.Services." + integrationServicesVersion;

                            Product product = (Product) model.getElement(Product.class, productId);
                            if (product == null) {
                                product = new Product(model);
                                product.setInstanceID(productId);
                            }
                            if (product.getName() == null) {
                                product.setName("Integration Services");
                            }
                            if (product.getVersion() == null) {
                                product.setVersion(integrationServicesVersion);
                            }
                            if (product.getVendor() == null) {
                                product.setVendor("Microsoft");
                            }


                            String installedProductId = cache.getUniqueID() + "." + productId;

                            InstalledProduct installedProduct = (InstalledProduct) model.getElement(InstalledProduct.class, installedProductId);
                            if (installedProduct == null) {
                                installedProduct = new InstalledProduct(model);
                                installedProduct.setInstanceID(installedProductId);
                            }
                            if (installedProduct.getName() == null) {
                                installedProduct.setName(product.getName());
                            }
                            if (installedProduct.getProductVersion() == null) {
                                installedProduct.setProductVersion(product.getVersion());
                            }
                            if (installedProduct.getProductVendor() == null) {
                                installedProduct.setProductVendor(product.getVendor());
                            }


                            if ((product != null) && (installedProduct != null) && (vcs != null)) {
                                // Associations are added only when missing, so machines that share
                                // the installed product do not create duplicate links. The machine
                                // is then flagged as having guest tools, along with their version.
                                if (!WmiUtil.doesAssocExist(product, installedProduct, null)) {
                                    product.assocAddInstalledProductImageCollection(installedProduct);
                                }

                                if (!WmiUtil.doesAssocExist(vcs, installedProduct, null)) {
                                    vcs.assocAddMemberOfCollectionCollection(installedProduct);
                                }

                                vcs.setCustomAttribute("guestToolsInstalled", true);
                                if (installedProduct.getProductVersion() != null) {
                                    vcs.setCustomAttribute("guestToolsVersion", installedProduct.getProductVersion());
                                }
                            }
                        }

                        // The description is the OS name followed by the service pack. OSName X
                        // with major 2 and minor 1 gives "X Service Pack 2.1". A minor of 0 is
                        // omitted, and a minor never appears without a major.
                        if ((osName != null)
                                && !osName.isEmpty()) {
                            OperatingSystem guestOs = new OperatingSystem(model);
                            guestOs.setInstanceID(vcs.getInstanceID() + ".os." + osName);
                            guestOs.setDescription(osName);
                            guestOs.setElementName("GuestOS");
                            if (ServicePackMajor != null) {
                                guestOs.setDescription(guestOs.getDescription() + " Service Pack " + ServicePackMajor);
                                if ((ServicePackMinor != null) && (!ServicePackMinor.equals("0"))) {
                                    guestOs.setDescription(guestOs.getDescription() + "." + ServicePackMinor);
                                }
                            }
                            if (osVersion != null) {
                                guestOs.setVersion(osVersion);
                            }
                            guestOs.assocSetInstalledOSGroupComponent(vcs);
                        }
                    }
                }

                // Runs for every device, including classes that none of the branches above
                // handled.
                bindResourceAllocationSettingDatas(model, cache, device);

                HyperVUtil.bindToResourcePool(model, cache, device);
            }

            // Each settings object with processors yields SocketCount Processor elements, each
            // with as many cores as the processor devices grouped under it. SocketCount 2 with 4
            // processor devices gives sockets 0 and 1, each with cores 0 to 3, eight cores in all.
            // A missing or unparsable SocketCount counts as 1. IDs and properties come from
            // whichever processor the HashSet iterator returns first.
            for (Map.Entry<WmiObject, Set<WmiObject>> processorsEntry : settingsDataToProcessors.entrySet()) {
                WmiObject setstat = processorsEntry.getKey();
                Set<WmiObject> processors = processorsEntry.getValue();
                if ((processors != null) && (!processors.isEmpty())) {
                    WmiObject processor = processors.iterator().next();

                    int socketCount = 1;
                    try {
                        String socketCountAsText = setstat.getPropertyValue("SocketCount");
                        if (socketCountAsText != null) {
                            socketCount = Integer.parseInt(socketCountAsText);
                        }
                    } catch (Exception e) {
                        socketCount = 1;
                    }

                    // create a Processor for each socket
                    for (int i = 0; i < socketCount; i++) {
                        Processor sysProcessor = HyperVElementFactory.toProcessor(model, processor);
                        sysProcessor.setInstanceID(vcs.getInstanceID() + "." + processor.getClassName() + "." + processor.getPropertyValue("DeviceID") + ".socket" + i);
                        sysProcessor.assocSetSystemDeviceGroupComponent(vcs);
                        sysProcessor.setCustomAttribute("procNum", i);

                        for (int k = 0; k < processors.size(); k++) {
                            ProcessorCore core = new ProcessorCore(model);
                            core.setInstanceID(sysProcessor.getInstanceID() + ".core" + k);
                            core.assocSetHostedDependencyAntecedent(sysProcessor);
                            core.setCustomAttribute("coreNum", k);
                        }
                    }
                }
            }

            // Guest-reported addresses not already found in the adapter configuration
            // are bound to the VM's LAN endpoint when there is exactly one.

            guestIps.removeAll(settingsIps);

            // With no LAN endpoint or more than one, the guest addresses stay unbound, because
            // there is no single endpoint to attach them to. guestIps holds at most one IPv4 and
            // one IPv6 address per exchange component.
            if (!guestIps.isEmpty() && (lanEndpoints.size() == 1)) {
                LANEndpoint e = lanEndpoints.iterator().next();
                for (String i : guestIps) {
                    // Same ID scheme and address typing as the adapter-configuration branch, so an
                    // address bound there under this endpoint would find the existing element.
                    String id = e.getInstanceID() + ".ip." + i;
                    IPProtocolEndpoint ipEp = (IPProtocolEndpoint) model.getElement(IPProtocolEndpoint.class, id);
                    if (ipEp == null) {
                        ipEp = new IPProtocolEndpoint(model);
                        ipEp.setInstanceID(id);
                        if (IPAddressValidator.get().isValidNonLoopbackIPv4(i)) {
                            ipEp.setIPv4Address(i);
                            ipEp.setProperty("elementLabel", "IPv4");
                            cache.addFoundTarget(i);
                        } else if (IPAddressValidator.get().isValidAddressIPv6(i)) {
                            ipEp.setIPv6Address(i);
                            ipEp.setProperty("elementLabel", "IPv6");
                        }
                        ipEp.assocAddBindsToLANEndpointAntecedent(e);
                    }
                }
            }
        }

        Logger.getLogger(getClass()).debug("Unhandled system devices: " + unhandledTypes);

        // Called once after every machine has been processed, so these binders see the elements
        // built for all machines.
        HyperVUtil.bindDiskControllers(model, cache);

        HyperVUtil.bindLogicalDisksToHostFileSystems(model);

    }

    /**
     * Parses one exchange item into a map holding ClassName from the INSTANCE tag and each
     * PROPERTY keyed by its name, with TYPE discarded. A null line returns an empty map. For
     * example, an INSTANCE tag with CLASSNAME Msvm_KvpExchangeDataItem containing a Name property
     * whose VALUE is OSName yields ClassName=Msvm_KvpExchangeDataItem and Name=OSName. A repeated
     * property name keeps its last value.
     */
    private Map<String, String> processExchangeItem(String line) {
        Map<String, String> result = new HashMap<String, String>();

        if (line == null) {
            return result;
        }

        // The class pattern is used with matches, so it must span the whole line. Because the dot
        // does not cross line breaks, an item containing a newline yields no ClassName and the
        // caller ignores it.
        Pattern patternObject = Pattern.compile(".*<INSTANCE CLASSNAME=\"([^\"<>]+)\">.*");
        // A property matches only when its VALUE holds at least one character and no angle
        // brackets, so an empty VALUE adds no entry.
        Pattern patternData = Pattern.compile("<PROPERTY NAME=\"([^\"<>]+)\" TYPE=\"([^\"<>]+)\"><VALUE>([^<>]+)</VALUE></PROPERTY>");

        Matcher objectMatcher = patternObject.matcher(line);
        if (objectMatcher.matches()) {
            result.put("ClassName", objectMatcher.group(1));
        }

        Matcher dataMatcher = patternData.matcher(line);
        while (dataMatcher.find()) {
            result.put(dataMatcher.group(1), dataMatcher.group(3));
        }
        return result;
    }



}
