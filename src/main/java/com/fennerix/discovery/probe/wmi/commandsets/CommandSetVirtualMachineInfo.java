package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.application.installedproduct.InstalledProduct;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.core.productfru.Product;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.ProbeUtil;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiObject;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.WmiUtil;
import com.fennerix.discovery.probe.wmi.commands.InstancesOf;
import com.fennerix.discovery.probe.wmi.commands.RegistryEnumerateSubTree;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Detects a Hyper-V guest from registry values under the Virtual Machine key. If the registry
 * gives no Integration Services version, it falls back to the integration service names found in
 * Win32_Service.
 */
public class CommandSetVirtualMachineInfo extends AbstractCommandSet {
    private String namespace = "root\\cimv2";
    
    /**
     * Matches every key path, so filtering rests only on the value names in keyNames.
     */
    private static Pattern rgxPath = Pattern.compile(".*");
    /**
     * Both registry queries use this set. A value name not listed here is never returned, so
     * process() can only read names added here.
     */
    private static Set<String> keyNames = new HashSet<String>();
    static {
        // Registry value names we care about.
        keyNames.add("IntegrationServicesVersion");
        keyNames.add("PhysicalHostName");
        keyNames.add("PhysicalHostNameFullyQualified");
        keyNames.add("VirtualMachineId");
        keyNames.add("VirtualMachineName");
    }

    @Override
    public Collection<WMICommand> getCommands(WmiProcessor wmiP) {

        List<WMICommand> commands = new ArrayList<WMICommand>();
    
        // Read only by the fallback in process(), which runs when no usable version was found in
        // the registry.
        commands.add(new InstancesOf(namespace, "Win32_Service"));

        // XXX Don't know if 3 levels is enough, too much, or correct.
        commands.add(new RegistryEnumerateSubTree(
            "Software\\Microsoft\\Virtual Machine\\",
            "RegistryKey_VirtualMachine",
            3,
            rgxPath,
            WmiUtil.keyNamesToRegex(keyNames, ".*")));

        // Same as above, but in the emulated key.
        commands.add(new RegistryEnumerateSubTree(
            "Software\\Wow6432Node\\Microsoft\\Virtual Machine\\",
            "RegistryKey_VirtualMachine",
            3,
            rgxPath,
            WmiUtil.keyNamesToRegex(keyNames, ".*")));
        
        // Both registry queries store their results under the same type name, so process() sees
        // the native and Wow6432Node keys as one list.
        return commands;
    }
    
    /**
     * Adds or reuses the Integration Services Product and an InstalledProduct for this cache, then
     * links both to the entity. A null version gives the id
     * "Microsoft.Integration.Services.unknown". A version "6.3.9600" gives
     * "Microsoft.Integration.Services.6.3.9600".
     */
    public static void attachIntegrationServices(CachingModelInstanceImpl model, WmiCache cache,
        ComputerSystem entity, String guestVersion) {
        
        // We might have a specific version or it may only be detected.
        String id = "Microsoft.Integration.Services." 
                    + ((guestVersion != null) ? guestVersion : "unknown");

        // The lookup comes first so an existing product keeps its values. Each field below is
        // filled only while it is still null, never overwritten.
        Product guestTools = (Product) model.getElement(Product.class, id);
        if (guestTools == null) {
            guestTools = new Product(model);
            guestTools.setInstanceID(id);
        }
        if (guestTools.getName() == null) {
            guestTools.setName("Integration Services");
        }
        // Only set the product version when we detected one.
        if (guestVersion != null && guestTools.getVersion() == null) {
            guestTools.setVersion(guestVersion);
        }
        if (guestTools.getVendor() == null) {
            guestTools.setVendor("Microsoft");
        }

        // The installed product id is scoped to this cache.
        String iProdID = cache.getUniqueID() + "." + id;
        // Prefixing the cache id gives one InstalledProduct per cache for the same product, e.g.
        // "<cacheId>.Microsoft.Integration.Services.unknown".
        InstalledProduct iProd = (InstalledProduct) model.getElement(InstalledProduct.class, iProdID);
        if (iProd == null) {
            iProd = new InstalledProduct(model);
            iProd.setInstanceID(iProdID);
        }
        if (iProd.getName() == null) {
            iProd.setName(guestTools.getName());
        }   
        if (iProd.getProductVersion() == null) {
            // Stays null when the product has no version.
            iProd.setProductVersion(guestTools.getVersion());
        }   
        if (iProd.getProductVendor() == null) {
            iProd.setProductVendor(guestTools.getVendor());
        }   
        
        // Create links
        if (guestTools != null && iProd != null && entity != null) {
            // Product <- InstalledProduct 
            if (!WmiUtil.doesAssocExist(guestTools, iProd, null)) {
                // Both links are guarded by doesAssocExist, so calling again for the same product
                // does not add them twice.
                guestTools.assocAddInstalledProductImageCollection(iProd);
            }
            // ComputerSystem <= InstalledProduct
            if (!WmiUtil.doesAssocExist(entity, iProd, null)) {
                entity.assocAddMemberOfCollectionCollection(iProd);
            }
            // guestToolsVersion is left unset when no version is known.
            entity.setCustomAttribute("guestToolsInstalled", true);
            if (iProd.getProductVersion() != null) {
                entity.setCustomAttribute("guestToolsVersion", iProd.getProductVersion());
            }
        }      
    }
    
    /**
     * <p>Identifies that a discovered system is running inside a Hyper-V virtual machine,
     * and if possible records details about the host running the virtual machine.</p> 
     * <p>Uses values from the registry, falling back to the integration services
     * found among the installed Windows services.</p>
     */
    @Override
    public void process(CachingModelInstanceImpl model, WmiCache cache, ProbeLogger logger) {
        // Without a main ComputerSystem there is nothing to tag, so nothing is added.
        ManagedElement elem = model.getElementByContextId(ComputerSystem.class, "main", false);      
        if (!(elem instanceof ComputerSystem)) {
            return;
        }
        ComputerSystem sys = (ComputerSystem)elem;
        // Assume we're not a hyper-v guest.
        boolean attachedGuestTools = false;
        
        // Paths are lowercased before matching, so key case does not matter.
        for (WmiObject regObj : cache.getObjectsOfType("RegistryKey_VirtualMachine")) {
            
            // An empty IntegrationServicesVersion counts as absent and leaves the service fallback
            // active.
            if (regObj.getPath().toLowerCase().contains("virtual machine\\auto")) {
                // Begin determine the version of the Integration Services
                String version = regObj.getPropertyValue("IntegrationServicesVersion");
                if (version != null && !version.isEmpty()) {
                    attachIntegrationServices(model, cache, sys, version);
                    attachedGuestTools = true;                    
                }
                // End determine the version of the Integration Services
            }          
            else if (regObj.getPath().toLowerCase().contains("guest\\parameters")) {
                // Any of these values may be null.
                String physicalHostName = regObj.getPropertyValue("PhysicalHostName");
                String physicalHostNameFQ = regObj.getPropertyValue("PhysicalHostNameFullyQualified");
                String vmId = regObj.getPropertyValue("VirtualMachineId");
                String vmName = regObj.getPropertyValue("VirtualMachineName");
                
                List<String> descriptions = new ArrayList<String>();
                List<String> values = new ArrayList<String>(); 
                
                // Only a non-null sanitized id becomes an identifying UUID. Otherwise the
                // identifying info is left as it was.
                String cleanedVMId = ProbeUtil.sanitize(vmId);

                if (cleanedVMId != null) {                   
                    // We were able to determine a "reasonable" VM id.
                    descriptions.add("UUID");
                    values.add(cleanedVMId);                    
                    // Also save this id as a custom attribute.
                    sys.setCustomAttribute("vmIdWmi", cleanedVMId);
                }

                // Descriptions and values are set together so their positions stay paired.
                if (!descriptions.isEmpty() && !values.isEmpty()) {
                    sys.setIdentifyingDescriptions(descriptions);
                    sys.setOtherIdentifyingInfo(values);   
                }

                // Save the host we are running on for use elsewhere.
                if (physicalHostName != null && !physicalHostName.isBlank()) {
                    // Blank host names are not recorded.
                    ProbeUtil.setCustomAttribute(sys, "vmHostNameWmi", physicalHostName);
                }                
                if (physicalHostNameFQ != null && !physicalHostNameFQ.isBlank()) {
                    ProbeUtil.setCustomAttribute(sys, "vmHostNameFqWmi",physicalHostNameFQ);
                }
                
                // Attempt to add a few more details we found.
                ProbeUtil.setCustomAttribute(sys, "hyperVVMId", vmId);
                ProbeUtil.setCustomAttribute(sys, "hyperVVMName", vmName);
            }                      
        }

        // Fall back for the case when no Integration Services version was found in the registry.
        if (!attachedGuestTools) {
            // Set of names of services we can use to determine guest tools are installed.
            Set<String> toolSvcSet = new HashSet<String>();
            // Entries are lowercase because service names are lowercased before lookup, so the
            // match ignores case.
            toolSvcSet.add("vmicheartbeat");
            toolSvcSet.add("vmicshutdown");
            toolSvcSet.add("vmickvpexchange");
            toolSvcSet.add("vmictimesync");
            toolSvcSet.add("vmicrdv");
            toolSvcSet.add("vmicvss");

            // One matching service is enough. Guest tools are then attached with a null version,
            // giving the "unknown" product id.
            for (WmiObject wmiObj : cache.getObjectsOfType("Win32_Service")) {
                String svcName = ProbeUtil.sanitize(wmiObj.getPropertyValue("Name"));
                if (svcName != null && toolSvcSet.contains(svcName.toLowerCase())) {
                    attachedGuestTools = true;
                    // The Started value is read but not used.
                    try {
                        if (Boolean.valueOf(Boolean.parseBoolean(wmiObj.getPropertyValue("Started")))) {
                            // Noop
                        }
                    } catch (Exception e) {
                        // Ignore parse exceptions.
                    } 
                }
            }
            // If we were able to identify guest tools installed then claim virtual machine.
            if (attachedGuestTools) {
                // Runs once after the loop, not once per matching service.
                attachIntegrationServices(model, cache, sys, null);
                attachedGuestTools = true;                                   
            }            
        }
        
        return; 
    }
}
