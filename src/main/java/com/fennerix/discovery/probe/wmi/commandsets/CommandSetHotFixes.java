/*
 * Maps hotfixes reported by Win32_QuickFixEngineering onto the model and attaches them to the
 * computer system registered under context id main. Each hotfix ID yields one Product keyed
 * HotFix.<id>. It also yields one InstalledProduct keyed by the cache's unique id followed by that
 * key. A new installed product is linked to its product and to the computer system. An install
 * date is stored as a millisecond timestamp when it parses, and a warning is logged when no object
 * carries a hotfix ID.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.application.installedproduct.InstalledProduct;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.core.productfru.Product;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.DateUtil;
import com.fennerix.discovery.probe.wmi.ElementFactory;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiObject;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.commands.InstancesOf;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class CommandSetHotFixes extends AbstractCommandSet {
    private String namespace = "root\\cimv2";

    @Override
    public Collection<WMICommand> getCommands(WmiProcessor wmiProcessor) {
        Collection<WMICommand> list = new ArrayList<WMICommand>();
        list.add(new InstancesOf(namespace, "Win32_QuickFixEngineering", Long.valueOf(300)));
        return list;
    }

    @Override
    public boolean canOptimize() {
        return false;
    }

    @Override
    public void process(CachingModelInstanceImpl modelInstance, WmiCache wmiCache, ProbeLogger probeLogger) {
        // Without a main ComputerSystem there is nothing to attach hotfixes to, so the method
        // returns before reading the cache.
        ManagedElement me = modelInstance.getElementByContextId(ComputerSystem.class, "main", false);
        if (!(me instanceof ComputerSystem)) {
            return;
        }
        ComputerSystem computerSystem = (ComputerSystem) me;
        Collection<WmiObject> wmiObjects = wmiCache.getObjectsOfType("Win32_QuickFixEngineering");
        Set<WmiObject> wmiObjectsSet = new HashSet<>();
        for (WmiObject wmiObject : wmiObjects) {
            // Objects whose HotFixID is missing or empty are skipped and do not count toward the
            // warning check at the end.
            if (wmiObject.getPropertyValue("HotFixID") == null || wmiObject.getPropertyValue("HotFixID").isEmpty()) {
                continue;
            }
            wmiObjectsSet.add(wmiObject);
            // Example: HotFixID KB123 gives the key HotFix.KB123, and any later object with that
            // ID reuses the same Product.
            String productInstanceId = "HotFix." + wmiObject.getPropertyValue("HotFixID");
            Product product = (Product) modelInstance.getElement(Product.class, productInstanceId);
            if (product == null) {
                product = ElementFactory.toProductFromQuickFixEngineering(modelInstance, wmiObject);
                product.setInstanceID(productInstanceId);
            }

            // With a cache unique id of H, the key becomes H.HotFix.KB123. Associations are added
            // only when the installed product is created, so finding it again does not duplicate
            // them.
            String insatlledProductInstanceId = wmiCache.getUniqueID() + "." + productInstanceId;
            InstalledProduct installedProduct = (InstalledProduct) modelInstance.getElement(InstalledProduct.class, insatlledProductInstanceId);
            if (installedProduct == null) {
                installedProduct = ElementFactory.toInstalledProductFromQuickFixEngineering(modelInstance, wmiObject);
                installedProduct.setInstanceID(insatlledProductInstanceId);
                product.assocAddInstalledProductImageCollection(installedProduct);
                computerSystem.assocAddMemberOfCollectionCollection(installedProduct);
            }

            ManagedElement installedCandidate = wmiObject.getManagedElement();
            String installedOn = wmiObject.getPropertyValue("InstalledOn");
            // The timestamp goes on the element the WMI object is bound to, and is set only once,
            // so an existing installedOnTimeStamp is kept. A null formatter, or a parse that
            // throws or returns null, leaves it unset.
            if (installedCandidate instanceof InstalledProduct
                    && installedCandidate.getCustomAttribute("installedOnTimeStamp") == null && installedOn != null) {
                DateUtil.DateFormatter dateFormatter = DateUtil.getDateDateFormatter(wmiObject, "InstalledOn");

                if (dateFormatter != null) {
                    try {
                        Date date = dateFormatter.parseString(installedOn);
                        if (date != null) {
                            installedCandidate.setCustomAttribute("installedOnTimeStamp", Long.valueOf(date.getTime()));
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        // Warns when no object came back or every returned object lacked a hotfix ID.
        if (wmiObjectsSet == null || wmiObjectsSet.isEmpty()) {
            LoggerFactory.getLogger(getClass()).warn("Empty response for Win32_QuickFixEngineering. Possible permissions problem");
        }
    }
}
