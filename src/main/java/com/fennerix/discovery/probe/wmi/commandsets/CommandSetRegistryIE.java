/*
 * Records Internet Explorer, read from the native and Wow6432Node registry keys, as a shared
 * Product plus one InstalledProduct per machine and version. Each InstalledProduct is linked to
 * its Product and added to the "main" ComputerSystem's collection. Product ids come from fixed
 * names and the version, while InstalledProduct ids also carry the cache id.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.application.installedproduct.InstalledProduct;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.core.productfru.Product;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.ElementFactory;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiObject;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.commands.Hive;
import com.fennerix.discovery.probe.wmi.commands.RegistryEnumerateSubTree;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

public class CommandSetRegistryIE extends AbstractCommandSet
{
	/**
	 * Class-level log4j logger; process's ProbeLogger parameter of the same name hides it inside
	 * that method.
	 */
	protected static transient Logger log = Logger.getLogger(CommandSetRegistryIE.class);
	public Collection<WMICommand> getCommands(WmiProcessor p)
	{
		ArrayList<WMICommand> retval = new ArrayList<WMICommand>();
		// Both registry views share one type name, so process handles them in a single loop.
		retval.add(new RegistryEnumerateSubTree(Hive.HKLM, "\\Software\\Microsoft\\Internet Explorer\\", "RegistryKey_InternetExplorer", 0));
		retval.add(new RegistryEnumerateSubTree("Software\\Wow6432Node\\Microsoft\\Internet Explorer\\", "RegistryKey_InternetExplorer", 0));
		return retval;
	}
	
	public void process(CachingModelInstanceImpl imp, WmiCache cache, ProbeLogger log)
	{
		ManagedElement computerSystem = imp.getElementByContextId(ComputerSystem.class, "main", false);
		ComputerSystem cs = null;
		
		if(computerSystem instanceof ComputerSystem)
			cs = (ComputerSystem)computerSystem;
		else
			return;
		
		InstalledProduct insProd = null;
		Product product = null;
		String ownerGuid = null;
		String insProdId = null;
		String manu = null;
		String version = null;
		String versionSVC = null;
		for(WmiObject wo : cache.getObjectsOfType("RegistryKey_InternetExplorer"))
		{		
			manu = "Microsoft";
			version = wo.getPropertyValue("Version");
			versionSVC = wo.getPropertyValue("svcVersion");
			//prefer svcVersion, fall back to Version
			versionSVC = versionSVC != null ? versionSVC : version;
			
			// Keys with neither svcVersion nor Version are skipped.
			if(versionSVC == null) continue;
			
			// String.hashCode is fixed by the Java spec, so the id stays the same across runs,
			// e.g. version "11.0" gives "<hash of Microsoft>.<hash of Internet Explorer>.11.0".
			ownerGuid = Integer.toString(manu.hashCode()) + "."+ Integer.toString(("Internet Explorer".hashCode())) + "." + versionSVC;
			// The product id has no machine part, so machines with the same version share one
			// Product.
			product = (Product)imp.getElement(Product.class, ownerGuid);
			if(product == null)
			{
				product = ElementFactory.toProductFromIERegistryKey(imp, wo);
				product.setInstanceID(ownerGuid);
			}
			
			// Prefixing the cache id makes the installed product specific to this machine.
			insProdId = cache.getUniqueID() + "." + ownerGuid;
			insProd = (InstalledProduct) imp.getElement(InstalledProduct.class, insProdId);
			// If an installed product already exists, e.g. because the other registry view
			// reported the same version, the key is skipped without linking again.
			if(insProd != null) continue;
			
			insProd = ElementFactory.toInstalledProductFromIERegistryKey(imp, wo);
			insProd.setInstanceID(insProdId);
			product.assocAddInstalledProductImageCollection(insProd);
			cs.assocAddMemberOfCollectionCollection(insProd);
			
		}
	}
}
