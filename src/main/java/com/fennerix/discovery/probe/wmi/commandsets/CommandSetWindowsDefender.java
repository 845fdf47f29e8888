/*
 * Turns each Windows Defender status instance read from WMI into a shared product record and an
 * installed-product record tied to the main discovered computer system. getCommands asks for the
 * MSFT_MpComputerStatus instances from the Defender namespace, and process later reads them back
 * from the cache by that same class name. The product is keyed by vendor, name and engine version,
 * so systems with the same engine version share one product. The installed product is also keyed
 * by the cache's unique id. Elements already in the model are reused rather than rebuilt.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.application.installedproduct.InstalledProduct;
import com.fennerix.cim.core.productfru.Product;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.CimUtil;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiObject;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.WmiUtil;
import com.fennerix.discovery.probe.wmi.commands.InstancesOf;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Get the corresponding {@link Product Product}, {@link InstalledProduct InstalledProduct},
 * for each MSFT_MpComputerStatus instance.
 */
public class CommandSetWindowsDefender extends AbstractCommandSet {

    /**
     * Defender classes are queried from this namespace rather than root\cimv2.
     */
    private String namespace = "root\\Microsoft\\Windows\\Defender";

    @Override
    public Collection<WMICommand> getCommands(WmiProcessor wmiP) {
        List<WMICommand> commands = new ArrayList<WMICommand>();

        commands.add(new InstancesOf(namespace, "MSFT_MpComputerStatus"));
        
        return commands;
    }
    
    @Override
    public void process(CachingModelInstanceImpl model, WmiCache cache, ProbeLogger logger) {           
        // Only the element registered under the "main" context is used; without it no products are
        // created, since the installed product would have no system to join.
        ComputerSystem entity = (ComputerSystem) model.getElementByContextId(
            ComputerSystem.class, "main", false);
        if (entity == null) {
            return;
        }
        // Each status instance is handled on its own; instances with the same engine version
        // resolve to the same product and installed-product ids.
        for (WmiObject wmiObj : cache.getObjectsOfType("MSFT_MpComputerStatus")) {
            String name = "Windows Defender";
            String vendor = "Microsoft";                       
            // The engine version becomes the last part of the product id, after the hash codes of
            // the fixed vendor and name strings; by Java string concatenation a missing version
            // appears there as the text null.
            String version = wmiObj.getPropertyValue("AMEngineVersion");
            // The version is part of the product id.
            String prodID = vendor.hashCode() + "." + name.hashCode() + "." + version;
            
            Product prod = (Product) model.getElement(Product.class, prodID); 
            // A product found by id is reused as it is; the fields below are only filled in on a
            // new one.
            if (prod == null) {
                prod = new Product(model);
                wmiObj.setManagedElement(prod);                                         
                // Properties are copied from the WMI object first, so the instance id, version,
                // name and vendor set afterwards overwrite anything populate placed in those
                // fields.
                CimUtil.populate(prod, wmiObj);
                                      
                prod.setInstanceID(prodID);
                if (version != null) {
                    prod.setVersion(version);
                }
                if (name != null) {
                    prod.setName(name);
                }
                if (vendor != null) {
                    prod.setVendor(vendor);
                }
            }

            // Prefixing the cache's unique id scopes the installed product to one cache: with
            // cache id C and product id P the id is C.P, while the product itself stays shared.
            String iProdID = new StringBuilder().append(cache.getUniqueID()).append(".").append(prodID).toString();
            InstalledProduct iProd = (InstalledProduct) model.getElement(InstalledProduct.class, iProdID);
            // Links and attributes are only added when the installed product is new, so processing
            // the same data again adds no duplicate associations.
            if (iProd == null) {
                iProd = new InstalledProduct(model);
                wmiObj.setManagedElement(iProd);
                CimUtil.populate(iProd, wmiObj, true, false);
              
                iProd.setInstanceID(iProdID);
                // Product <- InstalledProduct 
                prod.assocAddInstalledProductImageCollection(iProd);
                
                // ComputerSystem <= InstalledProduct 
                entity.assocAddMemberOfCollectionCollection(iProd);

                if (version != null) {
                    iProd.setProductVersion(version);
                }
                if (name != null) {
                    // The name and the product name both get the same fixed display name.
                    iProd.setName(name);
                    iProd.setProductName(name);
                }
                if (vendor != null) {
                    iProd.setProductVendor(vendor);
                }
                
                // Attempt to capture signature update and scan times as timestamps.
                String NISSignatureLastUpdated = wmiObj.getPropertyValue("NISSignatureLastUpdated");
                String AntispywareSignatureLastUpdated = wmiObj.getPropertyValue("AntispywareSignatureLastUpdated");
                String AntivirusSignatureLastUpdated = wmiObj.getPropertyValue("AntivirusSignatureLastUpdated");
                String QuickScanEndTime = wmiObj.getPropertyValue("QuickScanEndTime");
                String QuickScanStartTime = wmiObj.getPropertyValue("QuickScanStartTime");
                String FullScanStartTime = wmiObj.getPropertyValue("FullScanStartTime");
                String FullScanEndTime = wmiObj.getPropertyValue("FullScanEndTime");

                // Each timestamp is parsed in its own try block, so one malformed value skips only
                // its own attribute; values that fail the WMI date check are skipped before any
                // conversion.
                try {
                    if (WmiUtil.isWmiDate(NISSignatureLastUpdated)) {
                        // The converted long is stored under a name ending in TS, next to the
                        // other signature and scan times.
                        iProd.setCustomAttribute("nISSignatureLastUpdatedTS", WmiUtil.convertWmiDateStringToLong(NISSignatureLastUpdated));
                    }
                } catch (Exception e) {
                    // Ignore parse exceptions.
                }

                try {
                    if (WmiUtil.isWmiDate(AntispywareSignatureLastUpdated)) {
                        iProd.setCustomAttribute("antispywareSignatureLastUpdatedTS", WmiUtil.convertWmiDateStringToLong(AntispywareSignatureLastUpdated));
                    }
                } catch (Exception e) {
                    // Ignore parse exceptions.
                }

                try {
                    if (WmiUtil.isWmiDate(AntivirusSignatureLastUpdated)) {
                        iProd.setCustomAttribute("antivirusSignatureLastUpdatedTS", WmiUtil.convertWmiDateStringToLong(AntivirusSignatureLastUpdated));
                    }
                } catch (Exception e) {
                    // Ignore parse exceptions.
                }

                try {
                    if (WmiUtil.isWmiDate(QuickScanEndTime)) {
                        iProd.setCustomAttribute("quickScanEndTimeTS", WmiUtil.convertWmiDateStringToLong(QuickScanEndTime));
                    }
                } catch (Exception e) {
                    // Ignore parse exceptions.
                }

                try {
                    if (WmiUtil.isWmiDate(QuickScanStartTime)) {
                        iProd.setCustomAttribute("quickScanStartTimeTS", WmiUtil.convertWmiDateStringToLong(QuickScanStartTime));
                    }
                } catch (Exception e) {
                    // Ignore parse exceptions.
                }

                try {
                    if (WmiUtil.isWmiDate(FullScanStartTime)) {
                        iProd.setCustomAttribute("fullScanStartTimeTS", WmiUtil.convertWmiDateStringToLong(FullScanStartTime));
                    }
                } catch (Exception e) {
                    // Ignore parse exceptions.
                }

                try {
                    if (WmiUtil.isWmiDate(FullScanEndTime)) {
                        iProd.setCustomAttribute("fullScanEndTimeTS", WmiUtil.convertWmiDateStringToLong(FullScanEndTime));
                    }
                } catch (Exception e) {
                    // Ignore parse exceptions.
                }

            }
        }
    }
}
