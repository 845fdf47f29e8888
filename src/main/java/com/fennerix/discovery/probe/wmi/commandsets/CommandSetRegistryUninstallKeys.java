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
import com.fennerix.discovery.probe.wmi.WmiUtil;
import com.fennerix.discovery.probe.wmi.commands.RegistryEnumerateSubTree;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.AssociationClass;
import com.fennerix.model.CachingModelInstanceImpl;
import com.fennerix.model.ElementClass;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Builds Product and InstalledProduct elements from the registry uninstall entries. It then links
 * each running process to the installed product whose install location holds its executable.
 */
public class CommandSetRegistryUninstallKeys extends AbstractCommandSet {

	protected static transient Logger log = Logger.getLogger(CommandSetRegistryUninstallKeys.class);

	private static Pattern rgxPath = Pattern.compile(".*");
	/**
	 * Only these value names are fetched from each uninstall entry. Process reads DisplayName,
	 * Publisher and DisplayVersion.
	 */
	private static Set<String> keyNames = new HashSet<String>();
	
	static{
		keyNames.add("DisplayName");
		keyNames.add("Publisher");
		keyNames.add("DisplayVersion");
		keyNames.add("InstallLocation");
		keyNames.add("URLInfoAbout");
		keyNames.add("URLUpdateInfo");
		keyNames.add("HelpLink");
	}
	
	public Collection<WMICommand> getCommands(WmiProcessor wmi) {
	
		ArrayList<WMICommand> commands = new ArrayList<WMICommand>();
		
		// Both views share the type "RegistryKey_Uninstall", so process handles 64-bit and 32-bit
		// entries in one pass. Depth 1 takes each direct subkey as one entry.
		commands.add(
				new RegistryEnumerateSubTree(
						"Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\", 
						"RegistryKey_Uninstall",
						1,
						rgxPath,
						WmiUtil.keyNamesToRegex(keyNames, ".*") 
						)
				);
				
		// Same keys, but for 32bit applications on 64bit systems
		commands.add(
				new RegistryEnumerateSubTree(
							"Software\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\", 
							"RegistryKey_Uninstall",
							1,
							rgxPath,
							WmiUtil.keyNamesToRegex(keyNames, ".*") 
							)
					);

		return commands;
	}

	public void process(CachingModelInstanceImpl model, WmiCache wmi, ProbeLogger probeLogger) {

		ManagedElement managedElement = model.getElementByContextId(ComputerSystem.class, "main", false);
		
		if(!(managedElement instanceof ComputerSystem))
			return;
		
		ComputerSystem system = (ComputerSystem)managedElement;
		
		
		Collection<WmiObject> uninstallObjects = wmi.getObjectsOfType("RegistryKey_Uninstall");
		for (WmiObject uninstallObject: uninstallObjects) {
			
			String name = uninstallObject.getPropertyValue("DisplayName");
			String vendor = uninstallObject.getPropertyValue("Publisher");
			String version = uninstallObject.getPropertyValue("DisplayVersion");
			
			// Entries without DisplayName are skipped. A missing vendor or version gets a
			// placeholder so the ID can still be built.
			if(name == null)
				continue;
			
			if(vendor == null)
				vendor = "UnknownVendor";
			if(version == null)
				version = "UnknownVersion";
			
			String productUniqueID = vendor.hashCode() + "." + name.hashCode() + "." + version;

			// Does an existing product exist for this? 
			Product product = (Product)model.getElement(Product.class, productUniqueID);
			
			if(product == null){
				// Create a new one
				product = ElementFactory.toProductFromRegistryKey(model, uninstallObject);
				product.setInstanceID(productUniqueID);
			}
			
			// Now add an installed product, connected to the computer, and also connected to the product
			String installedProductUniqueID = wmi.getUniqueID() + "." + productUniqueID;
			// The host's unique ID prefixes this ID, so a Product can be shared while each host
			// gets its own InstalledProduct. Links are made only on creation, so a repeated entry
			// is not linked twice.
			InstalledProduct installedProduct = (InstalledProduct)model.getElement(InstalledProduct.class, installedProductUniqueID);
			if(installedProduct == null){
				installedProduct = ElementFactory.toInstalledProductFromFromRegistryKey(model, uninstallObject);
				installedProduct.setInstanceID(installedProductUniqueID);
				product.assocAddInstalledProductImageCollection(installedProduct);
				system.assocAddMemberOfCollectionCollection(installedProduct);
			}
		}

		// This runs before the location map is built, so removed installed products are never
		// linked to processes.
		removeDuplicates(model);
		
		//
		// Loop through all InstalledProducts that have an install location attribute and add to a map
		//
		Map<String, InstalledProduct> installedProductsWithLocation = new HashMap<String, InstalledProduct>();
		// Keys are lowercased. When two products share a location, only the one seen last is kept.
		for (InstalledProduct installedProduct: (Set<InstalledProduct>) (Set) model.getElements(InstalledProduct.class)) {
			
			Object o = installedProduct.getCustomAttribute("installLocation");
    		if(o instanceof String){
    			
    			String installLocation = (String)o;
    			installLocation = installLocation.toLowerCase();
    			
    			if(!installLocation.isEmpty()){
    				
    			// We want to only include paths that have at least three levels in them, since we want to reduce our 
    			// chance of matching to a very broad location, like a root directory.
    			// That way we're hopefully dealing with things contained within other software packages	
    				if(installLocation.matches("[^\\\\]+\\\\[^\\\\]+\\\\[^\\\\]+.*")){
    					// For example, "c:\program files\app" passes the pattern, while "c:\app"
    					// and "c:\" do not.
    					installedProductsWithLocation.put(installLocation, installedProduct);
    				}
    			}
    		}
		}

		//
		// OK, now loop through all running processes
		//
		for (com.fennerix.cim.system.processing.Process process: (Set<com.fennerix.cim.system.processing.Process>) (Set) model.getElements(com.fennerix.cim.system.processing.Process.class)) {

    		Object o = process.getCustomAttribute("executablePath");
    
    		if(o instanceof String){

    			// Get the process path
    			String processPath = (String)o;
    			// Both sides are lowercased, so the match ignores case. It is a substring test,
    			// not a prefix test.
    			processPath = processPath.toLowerCase();
    			
    			String matchingInstallLocationPath = null;
    			
    			// Can we find an Installed product path that matches this ?
    			for (String path : installedProductsWithLocation.keySet()) {
    				
    				if(processPath.contains(path)){
    					
    					// This could be multiple matches - for instance... we could have an
    					// application installed in the current user area, and also one in the
    					// all user area. In this case, we'd have two matches, one more specific
    					// so we take that one.
    					if(matchingInstallLocationPath == null || path.length() > matchingInstallLocationPath.length()){
    						matchingInstallLocationPath = path;
    					}
    				}
				}
    			
    			if(matchingInstallLocationPath != null){
    				
    				// OK, we have a mapping between the two, so link the Process with the InstalledProduct
    				InstalledProduct installedProduct = installedProductsWithLocation.get(matchingInstallLocationPath);
    				if(installedProduct != null){
    					installedProduct.assocAddHostedDependencyDependent(process);
    				}
    			}
    		}
		}
	}
	
	/**
	 * Every installed product is compared with every other. A pair counts as duplicate when the
	 * names are equal and version and vendor each either match or are missing on
	 * installedProduct2. A missing value on installedProduct1 against a present one is no match.
	 */
	private void removeDuplicates(CachingModelInstanceImpl model){
		
		// Now, go through and remove duplicates where necessary. A duplicate is where two product and installed product pairs
		// have the same properties as far as we're concerned. In this case we simply keep the instance first added.
		
		// First convert to List so we don't get concurrent modification exceptions.
		List<Product> products = new ArrayList<Product>();
		List<InstalledProduct> installedProducts = new ArrayList<InstalledProduct>();
		
		for (ManagedElement element : (Set<ManagedElement>) (Set) model.getElements()) {
			if(element instanceof Product){
				products.add((Product)element);
			} else if (element instanceof InstalledProduct){
				installedProducts.add((InstalledProduct)element);
			} 
		}
		
		Set<ManagedElement> elementsToDelete = new HashSet<ManagedElement>();
		
		for(int i = 0; i<installedProducts.size(); i++){
			
			InstalledProduct installedProduct1 = installedProducts.get(i);
			String version1 = installedProduct1.getProductVersion();
			String vendor1 = installedProduct1.getProductVendor();
			
			for(int j = 0; j<installedProducts.size(); j++){
				
				InstalledProduct installedProduct2 = installedProducts.get(j);
				
				if(installedProduct1 == installedProduct2)
					continue;
				
				String version2 = installedProduct2.getProductVersion();
				String vendor2 = installedProduct2.getProductVendor();
			
				// Compare the properties. We don't worry about GUID's, descriptions, HelpLinks, etc.	
				
				// First name
				if(!installedProduct1.getName().equals(installedProduct2.getName()))
					continue;
				
				// Then check version - if it's the same, or if one of them doesn't have one!
				if(version1 == null && version2 != null)
					continue;
				if(version1 != null && version2 != null){
					if(!version1.equals(version2))
						continue;
				}
				
				// Then check vendor
				if(vendor1 == null && vendor2 != null)
					continue;
				if(vendor1 != null && vendor2 != null){
					if(!vendor1.equals(vendor2))
						continue;
				}
				
				// An installed product already marked is never used to mark others, so of two
				// equal entries the one reached first in the list survives. Products at the other
				// end of the dropped entry's associations are marked as well.
				if(!elementsToDelete.contains(installedProduct1)){
				
					// No point removing products that are already marked for removal
					elementsToDelete.add(installedProduct2);
					
					// And then find the parent product
					for (AssociationClass assoc : (Set<AssociationClass>) (Set) installedProduct2.getAssociations()) {
						ElementClass e = assoc.getOtherEnd(installedProduct2);
						if(e instanceof Product){
							elementsToDelete.add((Product)e);
						}
					}
				}
				
			}
		}
		
		// Deletion waits until all pairs are compared, so every pair is judged against the
		// unchanged set. The Set keeps a Product marked twice only once.
		for (ManagedElement deleteElement : elementsToDelete) {
			model.removeElement(deleteElement);
		}
	}

}
