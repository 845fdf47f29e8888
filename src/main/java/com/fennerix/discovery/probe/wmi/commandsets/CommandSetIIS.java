/*
 * Builds a model of a Windows host's IIS web server from the XML that a set of PowerShell scripts
 * leave in the WmiCache, under keys taken from the command identifiers listed by
 * getPowerShellCommands. process creates the IIS service element and reads its name and version,
 * then runs the parse steps in a fixed order. Bindings come first, then sites, which take the
 * bindings that match them, then certificates, which link to those bindings by hash, then
 * application pools, applications and virtual directories. The pool map filled in one step is read
 * in the next. The four instance maps are reset at the start of each process call and dedupe
 * elements within that run.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.core.collection.ConcreteCollection;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.core.service.ProtocolService;
import com.fennerix.cim.core.settings.ConfigurationData;
import com.fennerix.cim.network.protocolendpoints.IPProtocolEndpoint;
import com.fennerix.cim.network.protocolendpoints.TCPProtocolEndpoint;
import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.cim.system.operatingsystem.RunningOS;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.cim.user.publickey.X509Certificate;
import com.fennerix.cim.user.securityservices.CredentialManagementService;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.WmiUtil;
import com.fennerix.discovery.probe.wmi.commands.PowerShellCommand;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.discovery.probe.wmi.powershell.MSXmlAppPool;
import com.fennerix.discovery.probe.wmi.powershell.MSXmlObject;
import com.fennerix.discovery.probe.wmi.powershell.MSXmlX509Cert;
import com.fennerix.logging.LogBuilder;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;
import com.fennerix.validation.ip.IPAddressValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An implementation of the MS Windows Server Internet Information Service (IIS)
 * probe.
 */
public class CommandSetIIS extends AbstractPSEnabledCommandSet {
	/** Map of X509Certificates SN -> Certificate Object. */
	private Map<String, X509Certificate> certMap = null;
	/**
	 * Pool collections keyed by their instance ID; filled by parseApplicationPools and read by
	 * parseApplications to link applications to their pool, so pools must be parsed first.
	 */
	private Map<String, ConcreteCollection> appPoolMap = null;
	/**
	 * Application elements keyed by the application path with every slash removed; a repeated name
	 * within one run is skipped.
	 */
	private Map<String, ConfigurationData> appMap = null;
	/**
	 * Virtual directory elements keyed by physical path, so a second directory with the same
	 * physical path is skipped even if its name differs.
	 */
	private Map<String, ConfigurationData> virDirMap = null;
	/**
	 * Set only when the version script yields a second space-separated token, e.g. "Version 10.0"
	 * gives 10.0.
	 */
	private Double iisVersion;

	private XPathFactory xPathfactory = XPathFactory.newInstance();
	/**
	 * Shared by parseBindings and every property getter; each caller compiles its expression on
	 * each use rather than caching it.
	 */
	private XPath xpath = xPathfactory.newXPath();

	/**
	 * Also used by the nested Binding class to report unparsable ports.
	 */
	protected static transient Logger log = LoggerFactory.getLogger(CommandSetIIS.class);

	/**
	 * Identifiers register the scripts below; process looks each one up through
	 * getPowerShellCommand and uses the returned identifier as the WmiCache key for that script's
	 * output.
	 */
	private final String powerShellCommandIdentifierGetSites = "CommandSetIISGetSites";
	private final String powerShellCommandIdentifierGetBindings = "CommandSetIISGetBindings";
	private final String powerShellCommandIdentifierGetSSLBindings = "CommandSetIISGetSSLBindings";
	private final String powerShellCommandIdentifierGetCertificates = "CommandSetIISGetCertificates";
	private final String powerShellCommandIdentifierGetIISService = "CommandSetIISGetService";
	private final String powerShellCommandIdentifierGetIISApplications = "CommandSetIISApplications";
	private final String powerShellCommandIdentifierGetIISApplicationPools = "CommandSetIISApplicationPools";
	private final String powerShellCommandIdentifierGetIISVirtualDirs = "CommandSetIISVirtualDirs";
	private final String powerShellCommandIdentifierGetIISVersion = "CommandSetIISVersion";

	/**
	 * Selects every service whose name matches *IIS* and returns it as an XML string; process
	 * reads only the Name property from it.
	 */
	private String scriptService = "$iisService = Get-Service -Name *IIS* | select Name, Status, ServiceType, MachineName\r\n\r\n" + "return (ConvertTo-Xml $iisService -As String)";

	private String scriptSSLBindings = "Import-Module -Name WebAdministration\r\n" + "$objectArr = @()\r\n" + "$bindings = (Get-ChildItem -Path IIS:SSLBindings)\r\n" + "foreach($binding in $bindings) { $objectArr += $binding }\r\n" + "return (ConvertTo-Xml $objectArr -As String -Depth 2)";

	/**
	 * Builds one custom PowerShell object per certificate in the LocalMachine My store with only
	 * the listed properties; parseCertificates selects these as PSCustomObject properties and
	 * hands each one to MSXmlX509Cert.
	 */
	private String scriptCertificates = "Import-Module -Name WebAdministration\r\n" + "$objectArr = @()\r\n" + "$certificates = Get-ChildItem -Path CERT:LocalMachine/My\r\n\r\n" + "foreach($certificate in $certificates) {\r\n" + "$object = New-Object -TypeName PSObject\r\n" + "$object | Add-Member -MemberType NoteProperty -Name Name -Value $certificate.FriendlyName\r\n" + "$object | Add-Member -MemberType NoteProperty -Name Subject -Value $certificate.Subject\r\n" + "$object | Add-Member -MemberType NoteProperty -Name DnsNameList -Value $certificate.DnsNameList\r\n" + "$object | Add-Member -MemberType NoteProperty -Name NotAfter -Value $certificate.NotAfter\r\n" + "$object | Add-Member -MemberType NoteProperty -Name Issuer -Value $certificate.Issuer\r\n" + "$object | Add-Member -MemberType NoteProperty -Name Thumbprint -Value $certificate.Thumbprint\r\n" + "$object | Add-Member -MemberType NoteProperty -Name SerialNumber -Value $certificate.SerialNumber\r\n" + "$object | Add-Member -MemberType NoteProperty -Name Issued -Value $certificate.NotBefore\r\n" + "$object | Add-Member -MemberType NoteProperty -Name PublicKeySize -Value $certificate.PublicKey.Key.KeySize\r\n" + "$object | Add-Member -MemberType NoteProperty -Name PublicKeySignatureAlgorithm -Value $certificate.PublicKey.Key.SignatureAlgorithm\r\n" + "$objectArr += $object\r\n" + "}\r\n" + "return (ConvertTo-Xml $objectArr -As String)\r\n";

	/**
	 * Depth 1 makes the binding's own properties (protocol, bindingInformation, certificateHash,
	 * sslFlags, ItemXPath) appear as Property children that parseBindings reads.
	 */
	private String scriptBindings = "Import-Module -Name WebAdministration\r\n" + "$objectArr = @()\r\n" + "$bindings = Get-WebBinding\r\n" + "foreach($binding in $bindings) {\r\n" + "$objectArr += $binding\r\n" + "}\r\n" + "return (ConvertTo-Xml $objectArr -As String -Depth 1)\r\n";

	/**
	 * The calculated MaxBandwidth and MaxConnections columns lift the nested limits values to flat
	 * properties, so getMaxBandwidth and getMaxConnections can read them with a single child step.
	 */
	private String scriptSites = "Import-Module -Name WebAdministration\r\n" + "$objectArr = @()\r\n" + "$sites = Get-website | select Name,State,PhysicalPath,ApplicationPool,Id,@{L=\"MaxBandwidth\";E={$_.limits.maxBandwidth}},@{L=\"MaxConnections\";E={$_.limits.maxConnections}}\r\n\r\n" + "foreach($site in $sites){\r\n" + "        $objectArr += $site\r\n" + "}\r\n" + "return (ConvertTo-Xml $objectArr -As String -Depth 1)";

	/**
	 * Returns one object per web application with its path, physical path and pool;
	 * parseApplications uses the path as the application name and the pool to link it to sites and
	 * pool collections.
	 */
	private String scriptApps = "Import-Module -Name WebAdministration\r\n" + "$objectArr = @()\r\n" + "$apps = Get-webapplication | select Path,PhysicalPath,ApplicationPool\r\n\r\n" + "foreach($app in $apps){\r\n" + "        $objectArr += $app\r\n" + "}\r\n" + "return (ConvertTo-Xml $objectArr -As String)";

	/**
	 * Lists each application pool with the selected properties; MSXmlAppPool reads them back in
	 * parseApplicationPools.
	 */
	private String scriptApplicationPools = "Import-Module -Name WebAdministration\r\n" + "$objectArr = @()\r\n" + "$bindings = (Get-ChildItem -Path IIS:apppools | select name,applicationPoolSid,state,autostart,startMode,managedPipelineMode,managedRuntimeVersion)\r\n" + "foreach($binding in $bindings) { $objectArr += $binding }\r\n" + "return (ConvertTo-Xml $objectArr -As String -Depth 1)\r\n";

	/**
	 * Each directory's ItemXPath carries the owning site's name, which parseVirtualDirectories
	 * extracts to link the directory to a site.
	 */
	private String scriptVirtualDirs = "Import-Module -Name WebAdministration\r\n" + "$objectArr = @()\r\n" + "$virtualDirs = Get-WebVirtualDirectory\r\n\r\n" + "foreach($virtualDir in $virtualDirs){\r\n" + "        $objectArr += $virtualDir\r\n" + "}\r\n" + "return (ConvertTo-Xml $objectArr -As String)";

	/**
	 * Reads the VersionString value from the InetStp registry key; process keeps only the text
	 * after its first space.
	 */
	private String scriptVersion = "$iisVersion = get-itemproperty HKLM:\\SOFTWARE\\Microsoft\\InetStp\\  | select versionstring\r\n" + "return (ConvertTo-Xml $iisVersion -As String)";

	@Override
	public List<PowerShellCommand> getPowerShellCommands() {
		// All nine scripts are registered with the same flag values; only the identifier ties each
		// result back to its parser.
		List<PowerShellCommand> psCommands = new ArrayList<>();
		psCommands.add(new PowerShellCommand(powerShellCommandIdentifierGetIISService, true, false, false, scriptService));
		psCommands.add(new PowerShellCommand(powerShellCommandIdentifierGetSites, true, false, false, scriptSites));
		psCommands.add(new PowerShellCommand(powerShellCommandIdentifierGetBindings, true, false, false, scriptBindings));
		psCommands.add(new PowerShellCommand(powerShellCommandIdentifierGetCertificates, true, false, false, scriptCertificates));
		psCommands.add(new PowerShellCommand(powerShellCommandIdentifierGetSSLBindings, true, false, false, scriptSSLBindings));
		psCommands.add(new PowerShellCommand(powerShellCommandIdentifierGetIISApplications, true, false, false, scriptApps));
		psCommands.add(new PowerShellCommand(powerShellCommandIdentifierGetIISApplicationPools, true, false, false, scriptApplicationPools));
		psCommands.add(new PowerShellCommand(powerShellCommandIdentifierGetIISVirtualDirs, true, false, false, scriptVirtualDirs));
		psCommands.add(new PowerShellCommand(powerShellCommandIdentifierGetIISVersion, true, false, false, scriptVersion));
		return psCommands;
	}

	/**
	 * This command set issues no WMI queries; all of its data comes from the PowerShell scripts.
	 */
	@Override
	public Collection<WMICommand> getCommands(WmiProcessor requestor) {
		return new ArrayList<>();
	}

	/**
	 * Selects every ConfigurationElement property whose ElementTagName child has the text binding
	 * and turns each into a Binding holding the raw XML values. Null input yields an empty list.
	 * An XPath error stops the loop and returns the bindings collected so far, and the count is
	 * written to the log builder either way.
	 */
	private List<Binding> parseBindings(LogBuilder builder, Set<MSXmlObject> objects, ProtocolService iisService, CachingModelInstanceImpl inst) {
		List<Binding> cBindings = new ArrayList<>();
		if (objects == null) {
			return cBindings;
		}

		try {
			for (MSXmlObject msXmlBinding : objects) {
				NodeList nList = (NodeList) msXmlBinding.evaluateXPath("./Object/Property[@Type='Microsoft.IIs.PowerShell.Framework.ConfigurationElement' and Property[@Name='ElementTagName' and text()='binding']]", XPathConstants.NODESET);
				for (int j = 0; j < nList.getLength(); j++) {
					// The relative expressions below are evaluated against a deep copy of the
					// binding element.
					Node xmlBinding = nList.item(j).cloneNode(true);

					// Get Binding values from XML
					String itemXPath = (String) xpath.compile("./Property[@Name='ItemXPath']").evaluate(xmlBinding, XPathConstants.STRING);
					String protocol = (String) xpath.compile("./Property[@Name='protocol']").evaluate(xmlBinding, XPathConstants.STRING);
					String bindingInformation = (String) xpath.compile("./Property[@Name='bindingInformation']").evaluate(xmlBinding, XPathConstants.STRING);
					String certificateHash = (String) xpath.compile("./Property[@Name='certificateHash']").evaluate(xmlBinding, XPathConstants.STRING);
					// A NUMBER evaluation returns a Double, which is NaN when sslFlags is absent;
					// longValue turns NaN into 0, so a missing flag is stored as 0.
					Number number = (Number) xpath.compile("./Property[@Name='sslFlags']").evaluate(xmlBinding, XPathConstants.NUMBER);
					// Only the raw bindingInformation is kept here; IP, port and host are split
					// out lazily by Binding on first use.
					Binding binding = new Binding(itemXPath, protocol, bindingInformation, number != null ? Long.valueOf(number.longValue()) : null, certificateHash);
					cBindings.add(binding);
				}
			}
		} catch (XPathExpressionException e) {
			log.debug("Could not get bindings from XML: ", e);
		}
		builder.p("iisBindings", cBindings.size());
		return cBindings;
	}

	/**
	 * Walks the children of each top-level node of the sites XML. Each child with an id becomes an
	 * IISSite ConfigurationData that is part of iisService. Each binding whose ItemXPath names
	 * this site is then turned into an IISBinding element, or an existing one is reused, with a
	 * TCP endpoint for concrete addresses. Returns Site wrappers that the certificate, pool,
	 * application and directory steps link against.
	 */
	private List<Site> parseSites(LogBuilder builder, Set<MSXmlObject> objects, ProtocolService iisService, CachingModelInstanceImpl inst, List<Binding> cBindings) {

		List<Site> sites = new ArrayList<>();
		if (objects != null) {
			for (MSXmlObject msXMLSite : objects) {
				// The top-level nodes are the containers; the inner loop treats each of their
				// children as one site object.
				NodeList nList = (NodeList) msXMLSite.evaluateXPath("./*", XPathConstants.NODESET);
				if (nList != null) {
					for (int v = 0; v < nList.getLength(); v++) {
						Node xmlSite = nList.item(v).cloneNode(true);
						if (xmlSite != null && xmlSite.getChildNodes() != null) {
							for (int i = 0; i < xmlSite.getChildNodes().getLength(); i++) {
								Node xmlObject = xmlSite.getChildNodes().item(i).cloneNode(true);
								String idSite = getSiteId(xmlObject);
								// Children without an id property, such as whitespace text nodes,
								// evaluate to an empty string and are skipped.
								if (idSite != null && !idSite.isEmpty()) {
									ConfigurationData site = new ConfigurationData(inst);
									// A non-numeric id throws NumberFormatException here; nothing
									// in this method catches it, so it reaches process, which logs
									// it and runs no further parse step.
									Long iisSiteID = Long.parseLong(idSite);
									String siteName = getSiteName(xmlObject);
									Site internalSite = new Site(idSite, siteName, site);
									site.setElementName("IISSite");
									// For example, a service ID of IISService.CS1 and a site id of
									// 2 give IISSite.IISService.CS1.2.
									site.setInstanceID("IISSite." + iisService.getInstanceID() + "." + iisSiteID);
									if (siteName != null) {
										site.setCustomAttribute("name", siteName);
									}
									// A STRING evaluation returns an empty string rather than null
									// for a missing property, so such attributes are then set to
									// an empty string.
									if (getPhysicalPath(xmlObject) != null) {
										site.setCustomAttribute("physicalPath", getPhysicalPath(xmlObject));
									}
									if (getSiteState(xmlObject) != null) {
										site.setCustomAttribute("state", getSiteState(xmlObject));
									}
									if (getAppPool(xmlObject) != null) {
										site.setCustomAttribute("applicationPool", getAppPool(xmlObject));
									}

									if (iisSiteID != null) {
										site.setCustomAttribute("siteId", iisSiteID);
									}

									String maxBandwidth = getMaxBandwidth(xmlObject);
									String maxConnections = getMaxConnections(xmlObject);
									// For example, a MaxBandwidth of 1048576 is stored as the Long
									// 1048576, while the unlimited value or an empty string leaves
									// the attribute unset.
									String noLimit = "4294967295";
									// default is : Unspecified==4294967295
									if (!maxBandwidth.equals(noLimit) && maxBandwidth != null && !maxBandwidth.isEmpty()) {
										site.setCustomAttribute("maxBandwidth", Long.parseLong(maxBandwidth));
									}
									if (!maxConnections.equals(noLimit) && maxConnections != null && !maxConnections.isEmpty()) {
										site.setCustomAttribute("maxConnections", Long.parseLong(maxConnections));
									}

									iisService.assocAddConcreteComponentPartComponent(site);

									// Collects this site's matching bindings; the bindings
									// attribute is rewritten after each addition, so it ends up
									// listing all of them.
									List<Binding> siteBindings = new ArrayList<>();
									for (Binding currentBinding : cBindings) {
										// getPort returns 0 rather than null when no port was
										// parsed, so in practice this filters out bindings whose
										// first field was neither * nor an address the validator
										// accepts.
										if (currentBinding.getIp() == null || currentBinding.getPort() == null) {
											continue;
										}
										// Requires both the name and the id in the binding's
										// ItemXPath to equal those of this site.
										if (!currentBinding.matchesSite(internalSite)) {
											continue;
										}
										try {// Create a binding for each
												// previously created site
											String sBindingName = currentBinding.toString();
											siteBindings.add(currentBinding);
											site.setCustomAttribute("bindings", siteBindings.toString());
											// Site name, service ID and binding name together
											// identify the binding, so when the model already
											// holds it, it is found and reused instead of
											// duplicated.
											String bindingInstID = "IISBinding." + siteName + "." + iisService.getInstanceID() + "." + sBindingName;
											ConfigurationData existingBinding = inst.getElement(ConfigurationData.class, bindingInstID);
											if (existingBinding != null) {
												// A reused binding is only registered on the Site
												// wrapper, so certificates can still find it; its
												// attributes and endpoint links are left as they
												// are.
												internalSite.addBinding(existingBinding);
											}
											if (existingBinding == null) {
												ConfigurationData cBinding = new ConfigurationData(inst);
												internalSite.addBinding(cBinding);
												cBinding.setInstanceID(bindingInstID);
												cBinding.setElementName("IISBinding");
												cBinding.setCustomAttribute("binding", sBindingName);
												// The binding becomes a part component of the site.
												site.assocAddConcreteComponentPartComponent(cBinding);
												cBinding.setCustomAttribute("protocol", currentBinding.getProtocol());
												if (currentBinding.getHost() != null) {
													cBinding.setCustomAttribute("host", currentBinding.getHost());
												}
												if (currentBinding.getSslFlags() != null) {
													cBinding.setCustomAttribute("sslFlags", currentBinding.getSslFlags());
												}

												if (currentBinding.getIp() != null) {
													cBinding.setCustomAttribute("ip", currentBinding.getIp());
												}
												if (currentBinding.getPort() != null) {
													cBinding.setCustomAttribute("port", currentBinding.getPort());
												}
												if (currentBinding.getSslFlags() != null) {
													cBinding.setCustomAttribute("sslFlags", currentBinding.getSslFlags());
												}
												if (currentBinding.getCertificateHash() != null) {
													cBinding.setCustomAttribute("certificateHash", currentBinding.getCertificateHash());
												}
												if (currentBinding.getUrl() != null) {
													cBinding.setCustomAttribute("url", currentBinding.getUrl());
												}

												// Associate the binding with an
												// existing IPProtocolEndpoint
												// object
												if (!Objects.equals(currentBinding.getIp(), "*") && currentBinding.getPort() > 0) {
													// The endpoint ID extends the binding's instance ID
													// with the IP and port, e.g.
													// "IISProtocolEndpoint.<binding ID>.10.0.0.5.443".
													String protEPInstID = "IISProtocolEndpoint." + cBinding.getInstanceID() + "." + currentBinding.getIp() + "." + currentBinding.getPort();
													TCPProtocolEndpoint bindsToAntecedentIPEndpoint = inst.getElement(TCPProtocolEndpoint.class, protEPInstID);
													if (bindsToAntecedentIPEndpoint == null) {
														bindsToAntecedentIPEndpoint = new TCPProtocolEndpoint(inst);
														bindsToAntecedentIPEndpoint.setInstanceID(protEPInstID);
														bindsToAntecedentIPEndpoint.setElementName("IISProtocolEndpoint");
														bindsToAntecedentIPEndpoint.setPortNumber(currentBinding.getPort());
														bindsToAntecedentIPEndpoint.setCustomAttribute("ipNumber", currentBinding.getIp());
														// A new endpoint is provided by the IIS service and
														// contained in the binding; these links are made
														// only when the endpoint is created here.
														iisService.assocAddProvidesEndpointDependent(bindsToAntecedentIPEndpoint);
														cBinding.assocAddConcreteComponentPartComponent(bindsToAntecedentIPEndpoint);
													}

													// Scans every IP endpoint in the model and links
													// those whose IPv4 or IPv6 address equals the
													// binding IP. WmiUtil.doesAssocExist is checked
													// first so a repeated run adds no duplicate link.
													Set<IPProtocolEndpoint> ipEndpoints = inst.getElements(IPProtocolEndpoint.class);

													// Link new protocol endpoint
													// to generated IP endpoint
													for (IPProtocolEndpoint endPoint : ipEndpoints) {
														if ((Objects.equals(endPoint.getIPv4Address(), currentBinding.getIp()) || Objects.equals(endPoint.getIPv6Address(), currentBinding.getIp()))
																&& !WmiUtil.doesAssocExist(endPoint, bindsToAntecedentIPEndpoint, null)) {
															bindsToAntecedentIPEndpoint.assocAddBindsToAntecedent(endPoint);
														}
													}
												}
											}
										} catch (Exception e) {
											// A failure in one binding is logged and the loop
											// moves on to the next binding of the same site.
											log.warn("Could not parse bindings data: ", e);
										}
									}
									// The site is returned even when no binding matched it.
									sites.add(internalSite);
								}
							}
						}
					}
				}
			}
		}

		builder.p("iisSites", sites.size());

		return sites;
	}

	/**
	 * Needs the main ComputerSystem and a non-null certMap, which process creates. It creates or
	 * reuses one certificate store service per cache, then builds an X509Certificate for each
	 * certificate with a new serial number. Each certificate is linked to the store, to every
	 * binding whose certificateHash equals its thumbprint, and to the sites holding those
	 * bindings, so parseSites must run first.
	 */
	private void parseCertificates(LogBuilder builder, Set<MSXmlObject> objects, CachingModelInstanceImpl inst, List<Site> sites, WmiCache powershellCache) {
		if (objects == null) {
			return;
		}

		ManagedElement me = inst.getElementByContextId(ComputerSystem.class, "main", false);
		if (!(me instanceof ComputerSystem)) {
			return;
		}
		ComputerSystem computerSystem = (ComputerSystem) me;

		// Create object for the windows Host X509 certificate store
		String storeId = powershellCache.getUniqueID() + ".LocalCertificateStore";
		CredentialManagementService certStore = inst.getElement(CredentialManagementService.class, storeId);
		if (certStore == null) {
			certStore = new CredentialManagementService(inst);
			certStore.setInstanceID(storeId);
			certStore.setElementName("CertificateStore");
			computerSystem.assocAddServiceAvailableToElementServiceProvided(certStore);
		}

		for (MSXmlObject msXMLCert : objects) {
			NodeList nList = (NodeList) msXMLCert.evaluateXPath("./Object/Property[@Type='System.Management.Automation.PSCustomObject']", XPathConstants.NODESET);

			for (int idx = 0; idx < nList.getLength(); idx++) {
				// parse the values for each certificate object of each host
				Node xmlCert = nList.item(idx).cloneNode(true);
				MSXmlX509Cert iisCert = new MSXmlX509Cert(xmlCert);
				String id = iisCert.getSerialNumber();
				String fingerPrint = iisCert.getThumbprint();
				String shaFingerPrint = iisCert.getSha1Thumbprint();

				/* does SN of same certificate exist? */
				if (certMap.containsKey(id) || (id == null) || (id.isEmpty())) {
					continue;
				}

				// Create an X509Certificate object for each host certificate
				X509Certificate myCert = new X509Certificate(inst);
				String friendlyName = iisCert.getName();
				String issuerName = iisCert.getIssuer();

				// Get issued and expiry attributes (custom metrics, not
				// available by default in the X509Certificate object)
				Date issued = (iisCert.getIssued() != null) ? new Date((iisCert.getIssued()).longValue()) : null;

				Date expiry = (iisCert.getNotAfter() != null) ? new Date((iisCert.getNotAfter()).longValue()) : null;

				String subjectName = iisCert.getSubject();
				// A missing key size becomes 0, which later leaves setPublicKeySize uncalled.
				int publicKeySize = (iisCert.getPublicKeySize() != null) ? iisCert.getPublicKeySize().intValue() : 0;
				String publicKeySignatureAlgoritm = iisCert.getPublicKeySignatureAlgorithm();

				// For example, issuer "CN=My CA" and serial "0A1B" give "cn=myca.0a1b"; a null
				// issuer contributes the text null.
				myCert.setInstanceID((issuerName + "." + id).replace(" ", "").toLowerCase());
				myCert.setElementName("IISCertificate");
				myCert.setProperty("elementLabel", "IISCertificate");

				if (friendlyName != null && !friendlyName.isEmpty()) {
					myCert.setCustomAttribute("friendlyName", friendlyName);
				}

				// ID is the SerialNumber of the certificate
				myCert.addSerialNumber(id.toLowerCase());

				// The thumbprint is compared as returned, not lowercased, with the certificateHash
				// attribute that parseSites stored on each new binding; each matching binding
				// becomes an antecedent of the certificate, and any site with at least one match
				// contains it.
				if (fingerPrint != null) {
					myCert.addFingerprints(fingerPrint.toLowerCase());
					if (shaFingerPrint != null) {
						myCert.addSHA1Fingerprint(shaFingerPrint);
					}
					for (Site site : sites) {
						boolean associated = false;
						for (ConfigurationData binding : site.getBindings()) {
							if (Objects.equals(fingerPrint, binding.getCustomAttribute("certificateHash"))) {
								associated = true;
								myCert.assocAddConcreteDependencyAntecedent(binding);
							}
						}
						if (associated) {
							site.getSite().assocAddConcreteComponentPartComponent(myCert);
						}
					}
				}

				// Containment
				if (certStore != null) {
					myCert.assocAddCredentialContextElementProvidingContext(certStore);
				}

				if (issuerName != null && !issuerName.isEmpty()) {
					myCert.setIssuerName(issuerName);
				}

				if (subjectName != null && !subjectName.isEmpty()) {
					myCert.setSubject(subjectName);
				}

				// Get the time for check the validity of the certificate
				Date currentTime = new Date();
				// Validity is set only when both dates are known; isValid treats both ends of the
				// range as valid.
				if (issued != null && expiry != null) {
					myCert.setCustomAttribute("issuedDate", issued);
					myCert.setCustomAttribute("expiryDate", expiry);
					myCert.setIsValid(isValid(currentTime, expiry, issued));
				}

				// Parse RDN from subject name
				if (myCert.getSubject() != null) {
					LdapName ldapDN;
					try {
						ldapDN = new LdapName(myCert.getSubject());
						if (ldapDN != null) {
							for (Rdn rdn : ldapDN.getRdns()) {
								Object attrVal = rdn.getValue();
								if (attrVal instanceof String) {
									if ("L".compareToIgnoreCase(rdn.getType()) == 0) {
										myCert.setCustomAttribute("locality", rdn.getValue());
									} else if ("O".compareToIgnoreCase(rdn.getType()) == 0) {
										myCert.setCustomAttribute("organization", rdn.getValue());
									} else if ("ST".compareToIgnoreCase(rdn.getType()) == 0) {
										myCert.setCustomAttribute("state", rdn.getValue());
									} else if ("C".compareToIgnoreCase(rdn.getType()) == 0) {
										myCert.setCustomAttribute("country", rdn.getValue());
									} else if ("CN".compareToIgnoreCase(rdn.getType()) == 0) {
										myCert.setCustomAttribute("commonName", rdn.getValue());
									} else if ("OU".compareToIgnoreCase(rdn.getType()) == 0) {
										List<String> ous;
										if (myCert.getCustomAttribute("ou") instanceof List) {
											ous = (List<String>) myCert.getCustomAttribute("ou");
										} else {
											ous = new ArrayList<>();
										}
										ous.add(rdn.toString());
										myCert.setCustomAttribute("ou", ous);
									}
								}
							}
						}
					} catch (Exception e) {
						log.debug("Failed translating RDN data for certificates");
					}

					myCert.setOtherSignatureAlgorithm(publicKeySignatureAlgoritm);
					if (publicKeySize != 0) {
						myCert.setPublicKeySize(publicKeySize);
					}
					certMap.put(id, myCert);
				}
			}
		}

		// Logs the number of distinct serial numbers recorded in this run.
		builder.p("iisCerts", certMap.size());
	}

	/**
	 * Needs the main ComputerSystem. Creates a ConcreteCollection for each named pool with ID
	 * "<service ID>.ApplicationPool.<name>", hosted by the computer system and contained by each
	 * site whose applicationPool attribute equals the pool name. Collections are not looked up in
	 * the model first, and each one is stored in appPoolMap for parseApplications.
	 */
	private void parseApplicationPools(LogBuilder builder, Set<MSXmlObject> objects, ProtocolService iisService, CachingModelInstanceImpl inst, List<Site> sites) {
		if (objects == null) {
			return;
		}

		ManagedElement me = inst.getElementByContextId(ComputerSystem.class, "main", false);
		if (!(me instanceof ComputerSystem)) {
			return;
		}
		ComputerSystem computerSystem = (ComputerSystem) me;

		for (MSXmlObject msXMLappPool : objects) {
			NodeList nList = (NodeList) msXMLappPool.evaluateXPath("./Object/Property[@Type='System.Management.Automation.PSCustomObject']", XPathConstants.NODESET);

			for (int idx = 0; idx < nList.getLength(); idx++) {
				// parse the values for each IIS App Pools
				Node xmlIISAppPool = nList.item(idx).cloneNode(true);
				MSXmlAppPool iisAppPoolItem = new MSXmlAppPool(xmlIISAppPool);

				String name = iisAppPoolItem.getName();
				String managedPipeMode = iisAppPoolItem.getManagedPipelineMode();
				Boolean autoStart = iisAppPoolItem.getAutoStart();
				String managedRuntimeVersion = iisAppPoolItem.getManagedRuntimeVersion();
				String startMode = iisAppPoolItem.getStartMode();
				String state = iisAppPoolItem.getState();
				String sid = iisAppPoolItem.getApplicationPoolSid();

				// Create a ConcreteCollection object for each IIS App Pool
				if (name != null && !name.isEmpty()) {
					ConcreteCollection coll = new ConcreteCollection(inst);
					String collInstID = iisService.getInstanceID() + ".ApplicationPool." + name;
					coll.setInstanceID(collInstID);
					coll.setElementName("IISAppPool");
					coll.setCustomAttribute("name", name);

					computerSystem.assocAddHostedDependencyDependent(coll);

					if (managedPipeMode != null) {
						coll.setCustomAttribute("managedPipeMode", managedPipeMode);
					}
					if (sid != null) {
						coll.setCustomAttribute("sid", sid);
					}
					if (state != null) {
						coll.setCustomAttribute("state", state);
					}
					if (autoStart != null) {
						coll.setCustomAttribute("autoStart", autoStart);
					}
					if (managedRuntimeVersion != null) {
						coll.setCustomAttribute("managedRuntimeVersion", managedRuntimeVersion);
					}
					if (startMode != null) {
						coll.setCustomAttribute("startMode", startMode);
					}

					for (Site site : sites) {
						// Compares against the applicationPool attribute that parseSites set on
						// each site.
						if (site.getSite().getCustomAttribute("applicationPool").equals(name)) {
							site.getSite().assocAddConcreteComponentPartComponent(coll);
						}
					}

					appPoolMap.put(coll.getInstanceID(), coll);
				}
			}
		}

		builder.p("iisAppPools", appPoolMap.size());
	}

	/**
	 * Uses the same two-level walk as parseSites. The application name is its path with every
	 * slash removed, e.g. "/shop/api" becomes "shopapi", and names already in appMap are skipped.
	 * Each application, with ID "<service ID>.IISApplication.<name>", is attached to sites by
	 * shared application pool rather than by site name, and joins the pool collection of the same
	 * name.
	 */
	private void parseApplications(LogBuilder builder, Set<MSXmlObject> objects, ProtocolService iisService, CachingModelInstanceImpl inst, List<Site> sites) {
		if (objects != null) {
			for (MSXmlObject msXMLapp : objects) {
				NodeList nList = (NodeList) msXMLapp.evaluateXPath("./*", XPathConstants.NODESET);
				if (nList != null) {
					for (int v = 0; v < nList.getLength(); v++) {
						Node xmlApp = nList.item(v).cloneNode(true);
						if (xmlApp == null || xmlApp.getChildNodes().getLength() == 0) {
							continue;
						}
						for (int i = 0; i < xmlApp.getChildNodes().getLength(); i++) {
							Node xmlObject = xmlApp.getChildNodes().item(i).cloneNode(true);
							String idApp = getAppName(xmlObject);
							if (idApp != null && !idApp.isEmpty() && !appMap.containsKey(idApp)) {
								// Create a ConfigurationData object for each IIS
								// Application
								ConfigurationData app = new ConfigurationData(inst);

								String appApplicationPool = getAppAppPool(xmlObject);
								String appID = iisService.getInstanceID() + ".IISApplication." + idApp;
								app.setInstanceID(appID);
								app.setElementName("IISApplication");
								app.setCustomAttribute("name", idApp);
								app.setCustomAttribute("appPool", appApplicationPool);

								// Matching is by pool, so an application is attached to every site
								// that uses the same pool.
								for (Site site : sites) {
									Object appPool = site.getSite().getCustomAttribute("applicationPool");
									if (appPool != null && appPool.equals(appApplicationPool)) {
										site.getSite().assocAddConcreteComponentPartComponent(app);
									}
								}
								if (appApplicationPool != null) {
									// Only pools recorded in appPoolMap by the preceding step can
									// be found here.
									for (Map.Entry<String, ConcreteCollection> entry : appPoolMap.entrySet()) {
										Object name = entry.getValue().getCustomAttribute("name");
										if (name != null && name.equals(appApplicationPool)) {
											app.assocAddMemberOfCollectionCollection(entry.getValue());
										}
									}
								}
								appMap.put(idApp, app);
							}
						}
					}
				}
			}
		}
		builder.p("iisApps", appMap.size());
	}

	// Get virtual directory properties
	private void parseVirtualDirectories(LogBuilder builder, Set<MSXmlObject> objects, ProtocolService iisService, CachingModelInstanceImpl inst, List<Site> sites) {
		if (objects != null) {
			for (MSXmlObject msXMLVir : objects) {
				NodeList nList1 = (NodeList) msXMLVir.evaluateXPath("./*", XPathConstants.NODESET);
				if (nList1 != null) {

					for (int j = 0; j < nList1.getLength(); j++) {
						Node xmlVirDir = nList1.item(j).cloneNode(true);
						if (xmlVirDir == null || xmlVirDir.getChildNodes().getLength() == 0) {
							continue;
						}

						for (int i = 0; i < xmlVirDir.getChildNodes().getLength(); i++) {
							Node xmlObject = xmlVirDir.getChildNodes().item(i).cloneNode(true);
							String idVirDir = getVirDirName(xmlObject);
							String physicalPath = getVirDirPhysicalPath(xmlObject);

							String item = getVirDirItemXPath(xmlObject);
							// For example, "/system.applicationHost/sites/site[@name='Default Web
							// Site' and @id='1']/application" splits after "@name=", is cut at the
							// first "and", then loses its quotes and outer spaces, giving "Default
							// Web Site".
							String itemXPathSplit[] = item.split("@name=");
							String site = null;
							if (itemXPathSplit.length >= 2) {
								site = itemXPathSplit[1].split("and")[0].replaceAll("'", "").trim();
							}

							if (idVirDir != null && !idVirDir.isEmpty()) {
								// Create a ConfigurationData object for each IIS
								// Virtual Directory
								if (!virDirMap.containsKey(physicalPath)) {
									ConfigurationData virDir = new ConfigurationData(inst);
									// For example, service IISService.CS1, name "images" and path
									// "D:\img" give
									// "IISVirtualDirectory.IISService.CS1.images.D:\img".
									String virDirID = "IISVirtualDirectory." + iisService.getInstanceID() + "." + idVirDir + "." + physicalPath;
									virDir.setInstanceID(virDirID);
									virDir.setElementName("IISVirtualDirectory");
									virDir.setCustomAttribute("name", idVirDir);
									virDir.setCustomAttribute("physicalPath", physicalPath);
									if (site != null) {
										virDir.setCustomAttribute("site", site);
									}

									for (Site s : sites) {
										// Site names come from the name attribute stored in
										// parseSites.
										if (s.getSite().getCustomAttribute("name").equals(site)) {
											s.getSite().assocAddConcreteComponentPartComponent(virDir);
										}
									}

									virDirMap.put(physicalPath, virDir);
								}
							}
						}
					}
				}
			}
		}
		builder.p("iisVirtualDirs", virDirMap.size());
	}

	@Override
	public void process(CachingModelInstanceImpl inst, WmiCache powershellCache, ProbeLogger probeLogger) {
		LogBuilder builder = log.debugp("IIS");
		try {
			// Fresh maps per run keep elements deduplicated within this run only.
			certMap = new HashMap<>();
			appPoolMap = new HashMap<>();
			appMap = new HashMap<>();
			virDirMap = new HashMap<>();

			// Obtain the computer system from the model
			ManagedElement me = inst.getElementByContextId(ComputerSystem.class, "main", false);
			if (!(me instanceof ComputerSystem)) {
				return;
			}
			ComputerSystem computerSystem;
			computerSystem = (ComputerSystem) me;

			// Get the computer system operating system
			OperatingSystem os = null;
			// Only the first RunningOS association is read; the operating system serves solely as
			// a precondition.
			Iterator<RunningOS> itRunningOSs = me.getAssociations(RunningOS.class).iterator();
			if (itRunningOSs.hasNext()) {
				os = itRunningOSs.next().getAntecedent();
			}
			if (os == null) {
				return;
			}

			// Creating the IIS service
			ProtocolService iisService = new ProtocolService(inst);
			String serviceID = "IISService." + computerSystem.getInstanceID();
			iisService.setInstanceID(serviceID);
			iisService.setElementName("IISService");
			iisService.setCustomAttribute("installedOn", computerSystem.getCaption());

			// Containment
			computerSystem.assocAddServiceAvailableToElementServiceProvided(iisService);

			// Get the service IIS properties
			String serviceCommand = getPowerShellCommand(powerShellCommandIdentifierGetIISService).getIdentifier();
			Set<MSXmlObject> serviceObjects = powershellCache.getObjectsForPowerShellCommand(serviceCommand);
			if (serviceObjects != null) {
				for (MSXmlObject msXMLService : serviceObjects) {
					NodeList nList = (NodeList) msXMLService.evaluateXPath("./*", XPathConstants.NODESET);
					if (nList != null) {
						for (int v = 0; v < nList.getLength(); v++) {
							Node xmlService = nList.item(v).cloneNode(true);
							// Every qualifying node overwrites the name, so when several services
							// match *IIS* the last one wins.
							if (xmlService != null && xmlService.getFirstChild() != null && xmlService.getFirstChild().getTextContent() != null) {
								iisService.setName(getServiceName(xmlService));
							}
						}
					}
				}
			}

			// Get the service IIS version
			String versionCommand = getPowerShellCommand(powerShellCommandIdentifierGetIISVersion).getIdentifier();
			Set<MSXmlObject> versionObjects = powershellCache.getObjectsForPowerShellCommand(versionCommand);
			if (versionObjects != null) {
				for (MSXmlObject msXMLVer : versionObjects) {
					NodeList nList1 = (NodeList) msXMLVer.evaluateXPath("./*", XPathConstants.NODESET);
					if (nList1 != null) {
						for (int v = 0; v < nList1.getLength(); v++) {
							Node xmlVer = nList1.item(v).cloneNode(true);
							if (xmlVer != null && xmlVer.getFirstChild() != null && xmlVer.getFirstChild().getTextContent() != null) {
								// The token after the first space is parsed, e.g. "Version 10.0"
								// gives 10.0. A value without a space throws
								// ArrayIndexOutOfBoundsException, which the outer catch logs
								// before any parse step runs.
								String version = getVersion(xmlVer).split(" ")[1];
								if (version != null && !version.isEmpty()) {
									iisVersion = Double.parseDouble(version);
									iisService.setCustomAttribute("version", iisVersion);
									builder.p("iisVersion", iisVersion);
								}
							}
						}
					}
				}
			}

			// Order matters: sites consume the bindings, certificates and pools link to sites, and
			// applications need the pool map filled by the pool step.
			List<Binding> cBindings = parseBindings(builder, powershellCache.getObjectsForPowerShellCommand(getPowerShellCommand(powerShellCommandIdentifierGetBindings).getIdentifier()), iisService, inst);
			List<Site> sites = parseSites(builder, powershellCache.getObjectsForPowerShellCommand(getPowerShellCommand(powerShellCommandIdentifierGetSites).getIdentifier()), iisService, inst, cBindings);
			parseCertificates(builder, powershellCache.getObjectsForPowerShellCommand(getPowerShellCommand(powerShellCommandIdentifierGetCertificates).getIdentifier()), inst, sites, powershellCache);
			parseApplicationPools(builder, powershellCache.getObjectsForPowerShellCommand(getPowerShellCommand(powerShellCommandIdentifierGetIISApplicationPools).getIdentifier()), iisService, inst, sites);
			parseApplications(builder, powershellCache.getObjectsForPowerShellCommand(getPowerShellCommand(powerShellCommandIdentifierGetIISApplications).getIdentifier()), iisService, inst, sites);
			parseVirtualDirectories(builder, powershellCache.getObjectsForPowerShellCommand(getPowerShellCommand(powerShellCommandIdentifierGetIISVirtualDirs).getIdentifier()), iisService, inst, sites);

		} catch (Exception e) {
			log.error("Failed to parse IIS data", e);
		} finally {
			builder.log();
		}

	}

	/**
	 * Both bounds are inclusive: a current time equal to the issue or expiry instant counts as
	 * valid.
	 */
	private Boolean isValid(Date current, Date expireDate, Date inceptionDate) {

		return (!current.before(inceptionDate) && !current.after(expireDate));

	}

	/**
	 * Like the getters below, compiles a one-step child expression per call. It returns an empty
	 * string when the property is missing and null only when the expression fails.
	 */
	private String getAppPool(Node xmlSite) {
		String appPoolName;
		try {
			XPathExpression appPool = xpath.compile("./Property[@Name='applicationPool']");
			appPoolName = appPool.evaluate(xmlSite, XPathConstants.STRING).toString();
		} catch (XPathExpressionException e) {
			appPoolName = null;
			log.debug("could not get app pool from XML: ", e);
		}
		return appPoolName;
	}

	/**
	 * Reads the site's name property; the value is used for the site attribute, binding instance
	 * IDs and binding matching.
	 */
	private String getSiteName(Node xmlSite) {
		String name;
		try {
			XPathExpression siteName = xpath.compile("./Property[@Name='name']");
			name = siteName.evaluate(xmlSite, XPathConstants.STRING).toString();
		} catch (XPathExpressionException e) {
			name = null;
			log.debug("could not get site name from XML: ", e);
		}
		return name;
	}

	/**
	 * Reads the state property stored on the site.
	 */
	private String getSiteState(Node xmlSite) {
		String state;
		try {
			XPathExpression siteState = xpath.compile("./Property[@Name='state']");
			state = siteState.evaluate(xmlSite, XPathConstants.STRING).toString();
		} catch (XPathExpressionException e) {
			state = null;
			log.debug("could not get state from XML: ", e);
		}
		return state;
	}

	/**
	 * Reads the physicalPath property stored on the site.
	 */
	private String getPhysicalPath(Node xmlSite) {
		String physPath;
		try {
			XPathExpression physicalPath = xpath.compile("./Property[@Name='physicalPath']");
			physPath = physicalPath.evaluate(xmlSite, XPathConstants.STRING).toString();
		} catch (XPathExpressionException e) {
			physPath = null;
			log.debug("could not get physical path from XML: ", e);
		}
		return physPath;
	}

	/**
	 * Reads the id property; parseSites skips nodes where this is empty.
	 */
	private String getSiteId(Node xmlSite) {
		String id;
		try {
			XPathExpression idExp = xpath.compile("./Property[@Name='id']");
			id = idExp.evaluate(xmlSite, XPathConstants.STRING).toString();
		} catch (XPathExpressionException e) {
			id = null;
			log.debug("could not get physical path from XML: ", e);
		}
		return id;
	}

	/**
	 * Returns the value as text so parseSites can compare it with the unlimited value before
	 * parsing it.
	 */
	private String getMaxBandwidth(Node xmlSite) {
		String bandwidth;
		try {
			XPathExpression maxBandwidth = xpath.compile("./Property[@Name='MaxBandwidth']");
			bandwidth = maxBandwidth.evaluate(xmlSite, XPathConstants.STRING).toString();
		} catch (XPathExpressionException e) {
			bandwidth = null;
			log.debug("could not get physical path from XML: ", e);
		}
		return bandwidth;
	}

	private String getMaxConnections(Node xmlSite) {
		String maxConnections;
		try {
			XPathExpression maxConn = xpath.compile("./Property[@Name='MaxConnections']");
			maxConnections = maxConn.evaluate(xmlSite, XPathConstants.STRING).toString();
		} catch (XPathExpressionException e) {
			maxConnections = null;
			log.debug("could not get physical path from XML: ", e);
		}
		return maxConnections;
	}

	/**
	 * Every slash is removed, not only the leading one.
	 */
	private String getAppName(Node xmlApp) {
		String name;
		try {
			XPathExpression path = xpath.compile("./Property[@Name='path']");
			name = path.evaluate(xmlApp, XPathConstants.STRING).toString().replace("/", "");
		} catch (XPathExpressionException e) {
			name = null;
			log.debug("could not get app name from XML: ", e);
		}
		return name;
	}

	private String getAppAppPool(Node xmlApp) {
		String name;
		try {
			XPathExpression pool = xpath.compile("./Property[@Name='applicationPool']");
			name = pool.evaluate(xmlApp, XPathConstants.STRING).toString();
		} catch (XPathExpressionException e) {
			name = null;
			log.debug("could not get Application ApplicationPool name from XML: ", e);
		}
		return name;
	}

	/**
	 * Same rule as getAppName: the path with every slash removed.
	 */
	private String getVirDirName(Node xmlVirDir) {
		String name;
		try {
			XPathExpression path = xpath.compile("./Property[@Name='path']");
			name = path.evaluate(xmlVirDir, XPathConstants.STRING).toString().replace("/", "");
		} catch (XPathExpressionException e) {
			name = null;
			log.debug("could not get Virtual Directory name from XML: ", e);
		}
		return name;
	}

	/**
	 * The result is the virtual directory's map key and part of its instance ID.
	 */
	private String getVirDirPhysicalPath(Node xmlVirDir) {
		String physicalPath;
		try {
			XPathExpression pp = xpath.compile("./Property[@Name='physicalPath']");
			physicalPath = pp.evaluate(xmlVirDir, XPathConstants.STRING).toString();
		} catch (XPathExpressionException e) {
			physicalPath = null;
			log.debug("could not get Virtual Directory physicalPath from XML: ", e);
		}
		return physicalPath;
	}

	/**
	 * Returns the ItemXPath text that parseVirtualDirectories splits to find the site name.
	 */
	private String getVirDirItemXPath(Node xmlVirDir) {
		String itemXPath;
		try {
			XPathExpression IXP = xpath.compile("./Property[@Name='ItemXPath']");
			itemXPath = IXP.evaluate(xmlVirDir, XPathConstants.STRING).toString();
		} catch (XPathExpressionException e) {
			itemXPath = null;
			log.debug("could not get Virtual Directory ItemXPath from XML: ", e);
		}
		return itemXPath;
	}

	/**
	 * Returns the full version text; process keeps only the part after the first space.
	 */
	private String getVersion(Node xmlVer) {
		String version;
		try {
			XPathExpression ver = xpath.compile("./Property[@Name='VersionString']");
			version = ver.evaluate(xmlVer, XPathConstants.STRING).toString();
		} catch (XPathExpressionException e) {
			version = null;
			log.debug("could not get VersionString from XML: ", e);
		}
		return version;
	}

	/**
	 * Reads the Name property used as the IIS service name.
	 */
	private String getServiceName(Node xmlService) {
		String serviceName;
		try {
			XPathExpression serName = xpath.compile("./Property[@Name='Name']");
			serviceName = serName.evaluate(xmlService, XPathConstants.STRING).toString();
		} catch (XPathExpressionException e) {
			serviceName = null;
			log.debug("could not get Service Name from XML: ", e);
		}
		return serviceName;
	}

	/**
	 * Pairs a site's model element with the id and name used to match Binding objects, and
	 * collects the binding elements that certificates later search.
	 */
	private static class Site {

		private String siteId;
		private String siteName;
		private ConfigurationData site;
		private List<ConfigurationData> bindings;

		public Site(String siteId, String siteName, ConfigurationData site) {
			this.siteId = siteId;
			this.siteName = siteName;
			this.site = site;
		}

		public void addBinding(ConfigurationData binding) {
			if (bindings == null) {
				bindings = new ArrayList<>();
			}
			bindings.add(binding);
		}

		public ConfigurationData getSite() {
			return site;
		}

		public List<ConfigurationData> getBindings() {
			// When no binding was added, a fresh empty list is returned, so additions to it are
			// not kept.
			return (bindings != null) ? bindings : new ArrayList<ConfigurationData>();
		}

		public String getSiteId() {
			return siteId;
		}

		public String getSiteName() {
			return siteName;
		}
	}

	/**
	 * Raw binding values from the XML. IP, port and host are split from bindingInformation on the
	 * first accessor call, and the site name and id are extracted from ItemXPath and cached.
	 */
	private static class Binding {

		private final String itemXPath;
		private final String protocol;
		private final String bindingInformation;
		private final Long sslFlags;
		private final String certificateHash;

		private String ip;
		private Long port;
		private String host;

		private String siteId;
		private String siteName;

		/**
		 * Both patterns capture the single-quoted value of an attribute test in ItemXPath,
		 * ignoring case.
		 */
		private final Pattern namePattern = Pattern.compile("@name='([^']+)'", Pattern.CASE_INSENSITIVE);
		private final Pattern idPattern = Pattern.compile("@id='([^']+)'", Pattern.CASE_INSENSITIVE);

		public Binding(String itemXPath, String protocol, String bindingInformation, Long sslFlags, String certificateHash) {
			this.itemXPath = itemXPath;
			this.protocol = protocol;
			this.bindingInformation = bindingInformation;
			this.sslFlags = sslFlags;
			this.certificateHash = certificateHash;
		}

		public String getProtocol() {
			return protocol;
		}

		public String getCertificateHash() {
			return certificateHash;
		}

		public String getUrl() {
			String url = null;

			if (getPort() > 0) {
				url = getProtocol() + "://";

				if ((getHost() != null) && !Objects.equals(getHost(), "*")) {
					url = url + getHost();
				} else if (IPAddressValidator.get().isValidAddressIP(getIp())) {
					url = url + (getIp().contains(":") ? "[" + getIp() + "]" : getIp());
				} else {
					url = null;
				}

				if (url != null) {
					url = url + ":" + getPort();
				}
			}

			return url;
		}

		public Long getSslFlags() {
			return sslFlags;
		}

		@Override
		public String toString() {
			// Calling toString parses the binding info, so it can be used before any accessor.
			if (ip == null) {
				parseBindingInfo();
			}
			String bindingName = protocol + " " + ip + ":" + port;
			if (host != null) {
				bindingName += ":" + host;
			}
			return bindingName;
		}

		/**
		 * For example, "*:80:" gives ip *, port 80 and no host, because StringTokenizer drops
		 * empty tokens. "[::1]:443:web" takes ::1 from the brackets and then starts counting at 1,
		 * giving port 443 and host web. When the first token is neither * nor a valid address, ip
		 * stays null but the count still advances.
		 */
		private void parseBindingInfo() {
			// Format is <ip>:<port>:<host>
			String info = bindingInformation;
			int cnt = 0;
			// An IPv6 address is enclosed in brackets: [<ip>]:<port>:<host>
			if (info.startsWith("[") && info.indexOf("]") > 0) {
				String address = info.substring(1, info.indexOf("]"));
				if (IPAddressValidator.get().isValidAddressIP(address)) {
					ip = address;
				}
				info = info.substring(info.indexOf("]") + 1);
				cnt = 1;
			}
			StringTokenizer tokenizer = new StringTokenizer(info, ":");
			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken();
				if ((cnt == 0) && (Objects.equals(token, "*") || IPAddressValidator.get().isValidAddressIP(token))) {
					ip = token;
				} else if ((cnt == 1)) {
					try {
						// A * port is stored as 0; an unparsable port is logged and stays null,
						// which getPort reports as 0.
						port = Objects.equals(token, "*") ? 0 : Long.parseLong(token);
					} catch (Exception e) {
						log.error("Failed to parse port from '" + token + "'");
					}
				} else if (cnt == 2) {
					host = token;
				}
				cnt++;
			}
		}

		/**
		 * Parsing repeats on each call while ip is still null; it rewrites the same values, so
		 * results do not change.
		 */
		public String getIp() {
			if (ip == null) {
				parseBindingInfo();
			}
			return ip;
		}

		public String getHost() {
			if (ip == null) {
				parseBindingInfo();
			}
			return host;
		}

		public Long getPort() {
			if (ip == null) {
				parseBindingInfo();
			}
			// Never returns null: an unparsed port becomes 0.
			return port != null ? port.longValue() : 0;
		}

		public String getSiteName() {

			if (siteName != null) {
				return siteName;
			}

			if (itemXPath == null) {
				return null;
			}

			Matcher m = namePattern.matcher(itemXPath);
			if (m.find()) {
				siteName = m.group(1);
			}

			return siteName;
		}

		public String getSiteId() {
			if (siteId != null) {
				return siteId;
			}

			if (itemXPath == null) {
				return null;
			}

			Matcher m = idPattern.matcher(itemXPath);
			if (m.find()) {
				siteId = m.group(1);
			}
			return siteId;
		}

		public boolean matchesSite(Site site) {
			if (site == null) {
				return false;
			}

			if (!Objects.equals(site.getSiteName(), getSiteName())) {
				return false;
			} else if (!Objects.equals(site.getSiteId(), getSiteId())) {
				return false;
			}
			return true;
		}
	}
}
