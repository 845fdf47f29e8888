/*
 * Builds failover cluster elements from the XML output of three PowerShell scripts (Get-Cluster,
 * Get-ClusterNode and Get-ClusterResource), which the cache holds under each command's identifier.
 * process runs the parsers in a fixed order. parseClusters fills clusterMap with one RedundancySet
 * per cluster id, and parseClusterNodes and parseClusterResources then look up their cluster in
 * that map, skipping any entry whose cluster is not there. Nodes and resources become
 * ConcreteCollection members of their cluster. A node that matches the main ComputerSystem by BIOS
 * serial, or by name and domain, is also linked to it as the same element. No WMI commands are
 * issued.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.core.collection.ConcreteCollection;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.core.redundancy.RedundancySet;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.commands.PowerShellCommand;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.discovery.probe.wmi.powershell.MSXmlCluster;
import com.fennerix.discovery.probe.wmi.powershell.MSXmlClusterNode;
import com.fennerix.discovery.probe.wmi.powershell.MSXmlClusterResource;
import com.fennerix.discovery.probe.wmi.powershell.MSXmlObject;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The CommandSetCluster is used to extract cluster elements from the host
 *
 */
@SuppressWarnings("unused")
public class CommandSetCluster extends AbstractPSEnabledCommandSet {

	protected static transient Logger log = LoggerFactory.getLogger (CommandSetCluster.class);

	//@formatter:off
	private final String powerShellCommandClusters = "CommandSetClusterClusters";

	/**
	 * These identifiers name the commands built in getPowerShellCommands and are also the keys
	 * that process reads from the cache, so the two must stay in step.
	 */
	private final String powerShellCommandClusterNodes = "CommandSetClusterNodes";

	private final String powerShellCommandClusterResources = "CommandSetClusterResources";

	/**
	 * Each script gathers the cmdlet's objects into an array and returns them as a single XML
	 * string. Clusters are serialised to depth 1, and nodes and resources to depth 2.
	 */
	private String scriptCluster = "$objectArr = @()\r\n"
									+ "$bindings = Get-Cluster\r\n"
									+ "foreach($binding in $bindings) {\r\n"
									+ "$objectArr += $binding\r\n"
									+ "}\r\n"
									+ "return (ConvertTo-Xml $objectArr -As String -Depth 1)\r\n";

	private String scriptClusterNode = "$objectArr = @()\r\n"
									+ "$bindings = Get-ClusterNode\r\n"
									+ "foreach($binding in $bindings) {\r\n"
									+ "$objectArr += $binding\r\n"
									+ "}\r\n"
									+ "return (ConvertTo-Xml $objectArr -As String -Depth 2)\r\n";

	private String scriptClusterResource = "$objectArr = @()\r\n"
											+ "$bindings = Get-ClusterResource\r\n"
											+ "foreach($binding in $bindings) {\r\n"
											+ "$objectArr += $binding\r\n"
											+ "}\r\n"
											+ "return (ConvertTo-Xml $objectArr -As String -Depth 2)\r\n";
	//@formatter:on

	private Map<String, RedundancySet> clusterMap;

	/**
	 * Returns an empty list because every value this set needs comes from its PowerShell commands.
	 */
	@Override
	public Collection<WMICommand> getCommands (WmiProcessor processor) {
		return new ArrayList<WMICommand> ();
	}

	/**
	 * use powerShell to extract data about clusters for this host
	 *
	 * @param values
	 * @param model
	 */
	private void parseClusters (Set<MSXmlObject> values, CachingModelInstanceImpl model) {
		// A null result from the cache means there is no output for this command, so no cluster is
		// added.
		if (values == null)
			return;

		for (MSXmlObject xmlObj : values) {
			// Selects each Property element typed as a PowerShell Cluster that sits directly under
			// an Object element. Each match is deep-cloned and wrapped so its fields can be read.
			NodeList nodeList = (NodeList) xmlObj.evaluateXPath ("./Object/Property[@Type='Microsoft.FailoverClusters.PowerShell.Cluster']", XPathConstants.NODESET);
			for (int i = 0; i < nodeList.getLength (); i++) {
				Node node = nodeList.item (i).cloneNode (true);
				MSXmlCluster xmlObject = new MSXmlCluster (node);
				String clusterId = xmlObject.getId ();
				// An id that is null, empty or already in the map is skipped with only a debug
				// message, so the first cluster seen for an id is the one kept.
				if (clusterId == null || clusterId.equals ("") || clusterMap.containsKey (clusterId))
					log.debug ("Cluster without clusterId");
				else {
					String domain = xmlObject.getDomain ();
					// A cluster without a domain never enters clusterMap, so its nodes and
					// resources are also dropped later.
					if (domain == null || domain.equals ("")) {
						log.debug ("Found the cluster " + xmlObject.getName () + " without a domain");
						continue;
					}
					RedundancySet mergedSolutionSystem = new RedundancySet (model);
					// The instance id is MSCluster.<id>, for example MSCluster.abc for id abc. The
					// node and resource parsers read the domain back from the custom attributes
					// set here.
					String solutionId = "MSCluster" + "." + clusterId;
					mergedSolutionSystem.setInstanceID (solutionId);
					mergedSolutionSystem.setElementName ("MSCluster");
					mergedSolutionSystem.setDescription (xmlObject.getDescription ());
					mergedSolutionSystem.setCustomAttribute ("domain", domain);
					mergedSolutionSystem.setCustomAttribute ("name", xmlObject.getName ());
					clusterMap.put (clusterId, mergedSolutionSystem);
				}
			}
		}
	}

	/**
	 * use powerShell to extract data about clusterNodes for this host
	 *
	 * @param values
	 * @param model
	 */
	private void parseClusterNodes (Set<MSXmlObject> values, CachingModelInstanceImpl model) {
		if (values == null)
			return;
		// Without a main ComputerSystem, no cluster nodes are built at all, not just the identity
		// links.
		ManagedElement me = model.getElementByContextId (ComputerSystem.class, "main", false);
		if (!(me instanceof com.fennerix.cim.system.systemelements.ComputerSystem)) {
			return;
		}
		com.fennerix.cim.system.systemelements.ComputerSystem cs = (com.fennerix.cim.system.systemelements.ComputerSystem) me;

		for (MSXmlObject xmlObj : values) {
			NodeList nodeList = (NodeList) xmlObj.evaluateXPath ("./Object/Property[@Type='Microsoft.FailoverClusters.PowerShell.ClusterNode']", XPathConstants.NODESET);
			for (int i = 0; i < nodeList.getLength (); i++) {
				Node node = nodeList.item (i).cloneNode (true);
				MSXmlClusterNode xmlObject = new MSXmlClusterNode (node);
				String clusterId = xmlObject.getClusterId ();
				String serialNumber = xmlObject.getSerialNumber ();
				String name = xmlObject.getName ();

				if (clusterId == null || clusterId.equals ("") || !clusterMap.containsKey (clusterId)) {
					log.debug ("Could not find a valid clusterId for the clusterNode " + name);
					continue;
				}
				RedundancySet mergedSolutionSystem = clusterMap.get (clusterId);
				String domain = (String) mergedSolutionSystem.getCustomAttribute ("domain");
				ConcreteCollection clusterNode = new ConcreteCollection (model);
				// The node id joins the cluster's domain and the node name, for example
				// MSClusterNode.corp.local.NODE1 for domain corp.local and name NODE1.
				String collectionId = "MSClusterNode." + domain + "." + name;
				clusterNode.setInstanceID (collectionId);
				clusterNode.setElementName ("MSClusterNode");
				clusterNode.setCustomAttribute ("manufacturer", xmlObject.getManufacturer ());
				clusterNode.setCustomAttribute ("model", xmlObject.getModel ());
				clusterNode.setCustomAttribute ("name", name);
				clusterNode.setCustomAttribute ("domain", domain);

				if (clusterNode != null && mergedSolutionSystem != null)
					mergedSolutionSystem.assocAddMemberOfCollectionMember (clusterNode);
				else
					log.debug ("Could not find a Cluster for the ClusterNode " + name);

				// A non-empty serial number is stored as biosSerial and is used for matching
				// further down; otherwise the node is matched by name and domain. Either way, the
				// node has already been added as a member of its cluster.
				if (serialNumber != null && !serialNumber.equals (""))
					clusterNode.setCustomAttribute ("biosSerial", serialNumber);
				else {
					if (name == null || name.equals ("")) {
						log.debug ("The ClusterNode " + name + " did not have SerialNumber or Name and could not be mapped with a ComputerSystem");
						continue;
					}
					String computerSystemName = null;
					if (cs != null) {
						computerSystemName = cs.getName ();
					}
					String computerSystemDomain = null;
					if (cs != null && cs.getCustomAttribute ("domain") instanceof String)
						computerSystemDomain = (String) cs.getCustomAttribute ("domain");

					// Both name and domain must equal the ComputerSystem's, ignoring case, so
					// NODE1 in CORP.LOCAL matches node1 in corp.local.
					if (computerSystemName != null && computerSystemName.equalsIgnoreCase (name) && computerSystemDomain != null && computerSystemDomain.equalsIgnoreCase (domain)) {
						cs.assocAddConcreteIdentitySameElement (clusterNode);
					}
					continue;
				}
				String computerSystemSerialNumber = null;
				// The serial comparison also ignores case. A ComputerSystem whose biosSerialNumber
				// attribute is not a String is never linked by serial.
				if (cs != null && cs.getCustomAttribute ("biosSerialNumber") instanceof String)
					computerSystemSerialNumber = (String) cs.getCustomAttribute ("biosSerialNumber");

				if (computerSystemSerialNumber != null) {
					if (computerSystemSerialNumber.equalsIgnoreCase (serialNumber))
						cs.assocAddConcreteIdentitySameElement (clusterNode);
				}
			}
		}
	}

	/**
	 * use powerShell to extract data about ClusterResources for this host
	 *
	 * @param values
	 * @param model
	 */
	private void parseClusterResources (Set<MSXmlObject> values, CachingModelInstanceImpl model) {
		if (values == null)
			return;

		for (MSXmlObject xmlObj : values) {
			NodeList nodeList = (NodeList) xmlObj.evaluateXPath ("./Object/Property[@Type='Microsoft.FailoverClusters.PowerShell.ClusterResource']", XPathConstants.NODESET);
			for (int i = 0; i < nodeList.getLength (); i++) {
				Node node = nodeList.item (i).cloneNode (true);
				MSXmlClusterResource xmlObject = new MSXmlClusterResource (node);
				String clusterResourceId = xmlObject.getId ();
				String clusterId = xmlObject.getClusterId ();
				String name = xmlObject.getName ();

				// A resource needs its own id and also a cluster id that parseClusters put in the
				// map; otherwise it is skipped.
				if (clusterResourceId == null || clusterResourceId.equals ("") || clusterId == null || clusterId.equals ("") || !clusterMap.containsKey (clusterId)) {
					log.debug ("Could not find a valid clusterId for the clusterNode " + name);
					continue;
				}
				RedundancySet mergedSolutionSystem = clusterMap.get (clusterId);
				String domain = (String) mergedSolutionSystem.getCustomAttribute ("domain");
				ConcreteCollection clusterNode = new ConcreteCollection (model);
				// The resource id is MSClusterResource.<domain>.<resource id>, so resources are
				// keyed by their id rather than their name.
				String collectionId = "MSClusterResource." + domain + "." + clusterResourceId;
				clusterNode.setInstanceID (collectionId);
				clusterNode.setElementName ("MSClusterResource");
				clusterNode.setCustomAttribute ("name", name);
				clusterNode.setCustomAttribute ("state", xmlObject.getState ());
				clusterNode.setCustomAttribute ("ownerGroup", xmlObject.getOwnerGroupName ());
				clusterNode.setCustomAttribute ("resourceType", xmlObject.getResourceTypeName ());
				clusterNode.setCustomAttribute ("domain", domain);

				if (clusterNode != null && mergedSolutionSystem != null) {
					mergedSolutionSystem.assocAddMemberOfCollectionMember (clusterNode);
				} else
					log.debug ("Could not find a Cluster for the ClusterResource " + name);
			}
		}
	}

	@Override
	public void process (CachingModelInstanceImpl model, WmiCache cache, ProbeLogger logger) {
		try {

			// clusterMap is rebuilt on every call and must be filled by parseClusters before nodes
			// and resources are parsed, because both of those parsers look their cluster up in it.
			clusterMap = new HashMap<String, RedundancySet> ();
			// The result of each identifier lookup is used directly. Any exception in this block
			// ends the whole method in the outer catch, which logs it as an error.
			Set<MSXmlObject> params = cache.getObjectsForPowerShellCommand (getPowerShellCommand (powerShellCommandClusters).getIdentifier ());
			parseClusters (params, model);

			params = cache.getObjectsForPowerShellCommand (getPowerShellCommand (powerShellCommandClusterNodes).getIdentifier ());
			parseClusterNodes (params, model);

			// Resource parsing has its own catch, so a failure there is logged as a warning and
			// the clusters and nodes already added stay in the model.
			try {
				params = cache.getObjectsForPowerShellCommand (getPowerShellCommand (powerShellCommandClusterResources).getIdentifier ());
				parseClusterResources (params, model);
			} catch (Exception e) {
				log.warn ("Failed to parse ClusterResources", e);
			}
		} catch (Exception e) {
			log.error ("Failed to parse clusters", e);
		}

	}

	@Override
	public List<PowerShellCommand> getPowerShellCommands () {
		List<PowerShellCommand> psc = new ArrayList<PowerShellCommand> ();
		// The list is rebuilt on each call, and getPowerShellCommand in the parent class searches
		// it to resolve an identifier.
		psc.add (new PowerShellCommand (powerShellCommandClusters, true, false, false, scriptCluster));
		psc.add (new PowerShellCommand (powerShellCommandClusterNodes, true, false, false, scriptClusterNode));
		psc.add (new PowerShellCommand (powerShellCommandClusterResources, true, false, false, scriptClusterResource));
		return psc;
	}

}
