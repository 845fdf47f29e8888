/*
 * Collects the software features that WMI reports in the Win32_SoftwareFeature class and builds
 * three levels of model elements under the main ComputerSystem: a Product per vendor, product name
 * and version, an InstalledProduct for that product, and a SoftwareFeature per feature name.
 * getCommands requests all instances of the class, and process reads them back from the cache,
 * reusing any elements the model already holds.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.application.deploymentmodel.SoftwareFeature;
import com.fennerix.cim.application.installedproduct.InstalledProduct;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.core.productfru.Product;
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
import java.util.List;
import java.util.Set;

/**
 * The CommandSetApplications is used to discover Installed Softwares on the system<br>
 * Uses WMI object InstancesOf("Win32_SoftwareFeature")
 */
public class CommandSetApplications extends AbstractCommandSet {

	private String namespace = "root\\cimv2";

	@Override
	public Collection<WMICommand> getCommands (WmiProcessor processor) {
		List<WMICommand> commands = new ArrayList<WMICommand> ();
		commands.add (new InstancesOf (namespace, "Win32_SoftwareFeature"));
		return commands;
	}

	@Override
	public void process (CachingModelInstanceImpl model, WmiCache cache, ProbeLogger logger) {
		// Nothing is built unless the model already holds a ComputerSystem with context id main,
		// because each new InstalledProduct is added to it as a collection member.
		ManagedElement me = model.getElementByContextId (ComputerSystem.class, "main", false);
		if (!(me instanceof com.fennerix.cim.system.systemelements.ComputerSystem)) {
			return;
		}
		com.fennerix.cim.system.systemelements.ComputerSystem cs = (com.fennerix.cim.system.systemelements.ComputerSystem) me;

		Collection<WmiObject> objects = cache.getObjectsOfType("Win32_SoftwareFeature");
		for (WmiObject object : objects) {
			// The Product id is Vendor.ProductName.Version, for example Acme.Tool.1.0. Java string
			// concatenation turns a missing property into the text null.
			String productId = object.getPropertyValue ("Vendor") + "." + object.getPropertyValue ("ProductName") + "." + object.getPropertyValue ("Version");
			Product cimProduct = (Product) model.getElement (com.fennerix.cim.core.productfru.Product.class, productId);
			if (cimProduct == null) {
				cimProduct = ElementFactory.toProductFromSoftwareFeature (model, object);
				cimProduct.setInstanceID (productId);
			}
			// Prefixing the cache's unique id keeps the InstalledProduct id apart from the Product
			// id, for example U1.Acme.Tool.1.0 for unique id U1. The links to the Product and the
			// ComputerSystem are made only when the InstalledProduct is first created.
			productId = cache.getUniqueID () + "." + productId;
			InstalledProduct cimInstalledProduct = (InstalledProduct) model.getElement (com.fennerix.cim.application.installedproduct.InstalledProduct.class, productId);
			if (cimInstalledProduct == null) {
				cimInstalledProduct = ElementFactory.toInstalledProductFromSoftwareFeature (model, object);
				cimInstalledProduct.setInstanceID (productId);
				cimProduct.assocAddInstalledProductImageCollection (cimInstalledProduct);
				cs.assocAddMemberOfCollectionCollection (cimInstalledProduct);
			}
			String featureId = object.getPropertyValue ("Vendor") + "." + object.getPropertyValue ("ProductName") + "." + object.getPropertyValue ("Version") + "."
					+ object.getPropertyValue ("Name");
			// The feature id adds the feature Name, for example Acme.Tool.1.0.Core. It is looked
			// up with a null class argument, and if anything is returned the object is skipped, so
			// a repeated id creates nothing new.
			Object tmp = model.getElement (null, featureId);
			if (tmp != null) {
				continue;
			}
			SoftwareFeature cimSoftwareFeature = ElementFactory.toSoftwareFeature (model, object);
			cimSoftwareFeature.setInstanceID (featureId);
			cimSoftwareFeature.assocAddCollectedSoftwareFeaturesCollection (cimInstalledProduct);
		}
	}
}
