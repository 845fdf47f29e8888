/*
 * Turns Windows Installer patch registry entries into hotfix Product and InstalledProduct elements
 * linked to the main computer system. getCommands enumerates the Products subtree under the
 * S-1-5-18 UserData key in both the native and the Wow6432Node view, tagging both
 * "RegistryKey_Patch" and keeping only keys one level below a "Patches" key; these two
 * constructors take no Hive argument. process pulls a KB number from each DisplayName, uses one
 * Product per KB shared across hosts, and one InstalledProduct per host cache and KB. Description
 * and install time are filled only while still unset, so the first patch key seen for a KB decides
 * them.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.application.installedproduct.InstalledProduct;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.core.productfru.Product;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.ProbeUtil;
import com.fennerix.discovery.probe.wmi.DateUtil;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiObject;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.WmiUtil;
import com.fennerix.discovery.probe.wmi.commands.RegistryEnumerateSubTree;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class CommandSetRegistryPatches extends AbstractCommandSet {

	protected static transient Logger log = Logger.getLogger(CommandSetRegistryPatches.class);
	/**
	 * Matches paths ending in exactly one segment after "\Patches\": "...\Patches\Q\" passes,
	 * while "...\Patches\" itself or "...\Patches\Q\R\" does not.
	 */
	private static Pattern rgxPath = Pattern.compile(".*\\\\Patches\\\\[^\\\\]+\\\\$");
	/**
	 * The three value names read in process; keyNamesToRegex turns them into the value filter.
	 */
	private static Set<String> keyNames = new HashSet<String>();
	static {
		keyNames.add("Installed");
		keyNames.add("DisplayName");
		keyNames.add("MoreInfoURL");
	}

	@Override
	public Collection<WMICommand> getCommands(WmiProcessor processor) {
		ArrayList<WMICommand> list = new ArrayList<WMICommand>();
		list.add(new RegistryEnumerateSubTree(
				"Software\\Microsoft\\Windows\\CurrentVersion\\Installer\\UserData\\S-1-5-18\\Products\\",
				"RegistryKey_Patch", 3, rgxPath, WmiUtil.keyNamesToRegex(keyNames, ".*")));
		list.add(new RegistryEnumerateSubTree(
				"Software\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Installer\\UserData\\S-1-5-18\\Products\\",
				"RegistryKey_Patch", 3, rgxPath, WmiUtil.keyNamesToRegex(keyNames, ".*")));
		return list;
	}
	
	@Override
	public void process(CachingModelInstanceImpl impl, WmiCache cache, ProbeLogger logger) {
			
		// Without a ComputerSystem under context ID "main" the hotfixes would have no owner, so
		// nothing is created.
		ManagedElement obj = impl.getElementByContextId(ComputerSystem.class, "main", false);
		if (!(obj instanceof ComputerSystem))
			return;
		ComputerSystem cs = (ComputerSystem) obj;

		// Iterates over a copy of the cached objects, so equal objects are visited once and the
		// loop does not walk the cache's own collection.
		for (WmiObject o: new HashSet<WmiObject>(cache.getObjectsOfType("RegistryKey_Patch"))) {

			// Skips any collected key outside a Patches branch.
			if(!o.getPath().contains("\\Patches\\"))
				continue;
			
			String hotfixName = o.getPropertyValue("DisplayName");
			String installed = o.getPropertyValue("Installed");
			String moreInfoURL = o.getPropertyValue("MoreInfoURL");

			// Requires "KB" plus at least four digits somewhere: "Update (KB4012345)" passes,
			// "KB123" alone does not.
			if (hotfixName != null && hotfixName.matches(".*KB[0-9]{4}.*")) {
				// The greedy leading .* makes this capture the last KB run in the name, e.g.
				// "KB1234 and KB56789" yields "KB56789", and "KB1234 KB5" yields "KB5".
				Matcher matcher = Pattern.compile(".*(KB[0-9]+).*").matcher(hotfixName);
				String hotfixKB = null;
				if(matcher.matches())
					hotfixKB = matcher.group(1);
				if (hotfixKB == null)
					continue;
				String hotfixIdentifyingNumber = hotfixKB;
				// Keyed only by the KB number, so every host with that hotfix shares one Product,
				// e.g. "HotFix.KB4012345".
				String productElementId = "HotFix." + hotfixIdentifyingNumber;
				Product product = impl.getElement(Product.class, productElementId);
				if (product == null) {
					product = new Product(impl);
					product.setName(hotfixKB);
					product.setElementName("HotFix");
					product.setCustomAttribute("updateType", "Product");
					product.setIdentifyingNumber(hotfixIdentifyingNumber);
					product.setInstanceID(productElementId);
				}
				// Prefixed with the cache's unique ID, giving one InstalledProduct per host and
				// KB.
				String elementId = cache.getUniqueID() + "." + productElementId;
				InstalledProduct installedProduct = impl.getElement(InstalledProduct.class, elementId);
				if (installedProduct == null) {
					installedProduct = new InstalledProduct(impl);
					installedProduct.setName(hotfixKB);
					installedProduct.setElementName("HotFix");
					installedProduct.setCustomAttribute("updateType", "Product");
					installedProduct.setProductIdentifyingNumber(hotfixIdentifyingNumber);
					// Stores the raw Installed string; the parsed timestamp is added separately
					// below.
					ProbeUtil.setCustomAttribute(installedProduct, "Installed", installed);
					installedProduct.setInstanceID(elementId);
					// Both associations are made only at creation, so a second patch key with the
					// same KB adds no duplicate links.
					product.assocAddInstalledProductImageCollection(installedProduct);
					cs.assocAddMemberOfCollectionCollection(installedProduct);
				}
				if (moreInfoURL != null) {
					// The first non-null MoreInfoURL seen for this installed product is kept;
					// later ones are ignored.
					if (installedProduct.getDescription() == null) {
						installedProduct.setDescription(moreInfoURL);
					}
				}
				// Installation timestamp
				DateUtil.DateFormatter dateFormatter = DateUtil.getDateDateFormatter(o, "Installed");
				if (dateFormatter != null && installed != null) {
					try {
						Date date = dateFormatter.parseString(installed);
						if (date != null) {
							if(installedProduct.getCustomAttribute("installedOnTimeStamp") == null) {
								// Stored as epoch milliseconds and only when no timestamp exists;
								// parse failures are swallowed by the catch below and leave the
								// attribute unset.
								installedProduct.setCustomAttribute("installedOnTimeStamp", date.getTime());
							}
						}
					} catch (Exception e) {
						// do nothing.
					}
				}
			}
		}
	}
}
