/*
 * Turns the machine's personal certificate store into model objects. The PowerShell script lists
 * every non-container item under Cert:\LocalMachine\My and returns it as XML. process later reads
 * that cached XML back under the same identifier and passes it to parseLocalCerts. parseLocalCerts
 * makes sure there is a credential management service on the main computer system. It then adds
 * one X509Certificate per new serial number, linked to that service. Serials already handled are
 * kept in certMap, so the same certificate is never added twice by this command set instance.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.cim.user.publickey.X509Certificate;
import com.fennerix.cim.user.securityservices.CredentialManagementService;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.commands.PowerShellCommand;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.discovery.probe.wmi.powershell.MSXmlObject;
import com.fennerix.discovery.probe.wmi.powershell.MSXmlX509Cert;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;
import com.fennerix.model.ModelUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CommandSetLocalPersonalCerts extends AbstractPSEnabledCommandSet {

	protected static transient Logger log = LoggerFactory.getLogger(CommandSetLocalPersonalCerts.class);
	
	/**
	 * getPowerShellCommands registers the script under this identifier, and process looks up the
	 * cached XML results under it, so both must use the same value.
	 */
	private final String powerShellCommandIdentifierGetLocalCerts = "CommandSetGetLocalCertificates";
	
	// Get-ChildItem -Path Cert:\LocalMachine\My -Recurse | Where-Object {$_.PSISContainer -eq $false}
	private String scriptLocalCertificates = "$objectArr = @()\r\n" + 
			"$certificates = Get-ChildItem -Path Cert:\\LocalMachine\\My -Recurse | Where-Object {$_.PSISContainer -eq $false}\r\n" + 
			"\r\n" + 
			"foreach($certificate in $certificates) {\r\n" + 
			"$object = New-Object -TypeName PSObject\r\n" + 
			"$object | Add-Member -MemberType NoteProperty -Name Name -Value $certificate.FriendlyName\r\n" + 
			"$object | Add-Member -MemberType NoteProperty -Name Subject -Value $certificate.Subject\r\n" + 
			"$object | Add-Member -MemberType NoteProperty -Name DnsNameList -Value $certificate.DnsNameList\r\n" +
			"$object | Add-Member -MemberType NoteProperty -Name NotAfter -Value $certificate.NotAfter\r\n" +
			"$object | Add-Member -MemberType NoteProperty -Name Issuer -Value $certificate.Issuer\r\n" +
			"$object | Add-Member -MemberType NoteProperty -Name Thumbprint -Value $certificate.Thumbprint\r\n" +
			"$object | Add-Member -MemberType NoteProperty -Name SerialNumber -Value $certificate.SerialNumber\r\n" +
			"$object | Add-Member -MemberType NoteProperty -Name Issued -Value $certificate.NotBefore\r\n" +
			"$object | Add-Member -MemberType NoteProperty -Name PublicKeySize -Value $certificate.PublicKey.Key.KeySize\r\n" +
			"$object | Add-Member -MemberType NoteProperty -Name PublicKeySignatureAlgorithm -Value $certificate.PublicKey.Key.SignatureAlgorithm\r\n" +
			"$objectArr += $object\r\n" + 
			"}\r\n" + 
			"return (ConvertTo-Xml $objectArr -As String)\r\n";
	
	/**
	 * Serial numbers this instance has already turned into certificates. The map is never cleared,
	 * so a serial seen once is skipped on every later parse by the same object.
	 */
	private Map<String,X509Certificate> certMap = new HashMap<String,X509Certificate>();
	
	@Override
	public Collection<WMICommand> getCommands(WmiProcessor modelUpdater) {
		// No plain WMI queries are issued, because all certificate data comes from the PowerShell
		// script.
		Collection<WMICommand> commands = new ArrayList<WMICommand>();
		
		return commands;
	}

	private void parseLocalCerts(Set<MSXmlObject> objects, CachingModelInstanceImpl model, WmiCache cache) {
		// Ensure we have something to work with...
		if (objects == null) return;
		
		ManagedElement rootElem = model.getElementByContextId(ComputerSystem.class, "main", false);
		// Certificates hang off the main computer system; when there is none, nothing at all is
		// added.
		if (!(rootElem instanceof ComputerSystem)) return;
		
		// Add a CredentialManagementService if one isn't there already
		String certificateServiceInstanceId = cache.getUniqueID() + "." + "LocalCertificateStore";
		// The store service ID is the cache's unique ID plus a fixed suffix, so later parses
		// against the same cache find and reuse the one service instead of creating another.
		CredentialManagementService certService = (CredentialManagementService) model.getElement(CredentialManagementService.class, certificateServiceInstanceId);
        if(certService == null) {
        	certService = new CredentialManagementService(model);
        	certService.setInstanceID(certificateServiceInstanceId);
        	certService.setElementName("CertificateStore");
        	rootElem.assocAddServiceAvailableToElementServiceProvided(certService);
		}
        
        for (MSXmlObject obj : objects) {
        	final String xpathExpr = "./Object/Property[@Type='System.Management.Automation.PSCustomObject']";
        	
			// Selects each Property node typed PSCustomObject under an Object element, which gives
			// one node per certificate object built by the script.
			final NodeList nodeList = (NodeList) obj.evaluateXPath(xpathExpr, XPathConstants.NODESET);
				
			for (int i = 0; i < nodeList.getLength(); i++) {
				// Works on a deep copy, so the wrapper reads one certificate's subtree apart from
				// the larger result document.
				final Node node = nodeList.item(i).cloneNode(true);
				// Process the node and discard.
				MSXmlX509Cert msCert = new MSXmlX509Cert(node);
				
				String serialNum = msCert.getSerialNumber();
				
				// Skips serials this instance already cached, and also missing or empty ones,
				// since without a serial there is no usable instance ID.
				if (certMap.containsKey(serialNum) || serialNum == null || serialNum.isEmpty()) continue; 
				
				String issuer = msCert.getIssuer();
				// Builds the ID from issuer and serial without spaces, then lowercases it; for
				// example issuer "CN=Example CA, O=Org" with serial "0A1B" gives
				// "cn=exampleca,o=org.0a1b".
				String instanceId = (issuer + "." + serialNum).replace(" ", "");
				instanceId = instanceId.toLowerCase();
				
				// Does it exist in the model?
				X509Certificate cert = (X509Certificate)model.getElement(X509Certificate.class, instanceId);
				// A certificate already in the model is left as it is, and its serial is not added
				// to certMap.
				if (cert != null) continue;
				
				cert = new X509Certificate(model);
				
				String name = msCert.getName();
				String subject = msCert.getSubject();
				Date issuedDate = null;
				if (msCert.getIssued() != null) {
					// The numeric value is passed to Date(long), which reads it as milliseconds
					// since the epoch.
					issuedDate = new Date(msCert.getIssued().longValue());
				}
				Date expiryDate = null;
				if (msCert.getNotAfter() != null) {
					expiryDate = new Date(msCert.getNotAfter().longValue());
				}
				String sigAlg = msCert.getPublicKeySignatureAlgorithm();
				// Zero stands for an unknown size, and the size is then not set further down.
				int publicKeySize = 0;
				if (msCert.getPublicKeySize() != null) {
					publicKeySize = msCert.getPublicKeySize().intValue();
				}
				
				cert.setInstanceID(instanceId);
				cert.setElementName("LocalCertificate");
				cert.assocAddCredentialContextElementProvidingContext(certService);
				
				// The lowercased serial number is recorded on the certificate only when a friendly
				// name is present.
				if (name != null && !name.isEmpty()) {
					cert.setCustomAttribute("friendlyName", name);
					cert.addSerialNumber(serialNum.toLowerCase());
				}
				
				if (serialNum != null && !serialNum.isEmpty()) {
					cert.setIssuerName(issuer);
				}
				
				if (subject != null && !subject.isEmpty()) {
					cert.setSubject(subject);
				}
				
				// One timestamp is taken here so that the validity check uses a single "now".
				Date nowDate = new Date();
				
				// Record when it was issued, and when it expires.
				if (issuedDate != null && expiryDate != null) {
					cert.setIssued(ModelUtil.getDateFormat().format(issuedDate));
					cert.setExpires(ModelUtil.getDateFormat().format(expiryDate));
					cert.setCustomAttribute("issuedDate", issuedDate);
					cert.setCustomAttribute("expiryDate", expiryDate);
					// Dates and validity are set only when both ends of the validity window are
					// known.
					cert.setIsValid(isValid(nowDate, expiryDate, issuedDate));
				}
				
				// Signature algorithm, key size and the certMap entry are all set only when a
				// subject was set; a certificate without a subject stays in the model, but its
				// serial is not cached.
				if (cert.getSubject() != null) {
					// Try extract some RDN data from the subject line...
					try {
						// A subject that is not a valid distinguished name makes LdapName throw,
						// which ends the RDN loop at the catch below.
						LdapName ldapName = new LdapName(cert.getSubject());
						if (ldapName != null) {
							// getRdns lists the RDNs from rightmost to leftmost, so several OU
							// values are collected in reverse subject order.
							for (Rdn rdn : ldapName.getRdns()) {
								if (rdn.getValue() instanceof String) {
									if ("CN".compareToIgnoreCase(rdn.getType()) == 0) {
										cert.setCustomAttribute("commonName", rdn.getValue());
									} else if ("O".compareToIgnoreCase(rdn.getType()) == 0) {
										cert.setCustomAttribute("organization", rdn.getValue());
									} else if ("L".compareToIgnoreCase(rdn.getType()) == 0) {
										cert.setCustomAttribute("locality", rdn.getValue());
									} else if ("S".compareToIgnoreCase(rdn.getType()) == 0) {
										cert.setCustomAttribute("state", rdn.getValue());
									} else if ("C".compareToIgnoreCase(rdn.getType()) == 0) {
										cert.setCustomAttribute("county", rdn.getValue());
									} else if ("OU".compareToIgnoreCase(rdn.getType()) == 0) {
										// OU may appear several times, so values are added to any
										// list already stored, and each entry keeps its full
										// "OU=value" text rather than the bare value.
										List<String> ouList = cert.getCustomAttribute("ou") instanceof List ? 
																(List)cert.getCustomAttribute("ou") : 
																new ArrayList<String>();
										ouList.add(rdn.toString());
										cert.setCustomAttribute("ou", ouList);
									}
								}
							}
						}
					} catch (Exception e) {
						// A parse failure is only logged; the signature algorithm, key size and
						// serial caching below still run.
						log.debug("Failed translating RDN data for certificates");
					}
					
					cert.setOtherSignatureAlgorithm(sigAlg);
					
					if (publicKeySize != 0) {
						cert.setPublicKeySize(publicKeySize);
					}
					
					// Cache the serial number, thus avoiding duplicates.
					certMap.put(serialNum, cert);
				}
			}
		}
	}

	/**
	 * The check includes both ends: with issued on 1 Jan and expiry on 31 Dec, a "now" of 1 Jan or
	 * of 31 Dec counts as valid, and anything before or after them does not.
	 */
	private Boolean isValid(Date now, Date expiry, Date issued) {
		if (now.before(issued)) return false;
		if (now.after(expiry)) return false;
		return true;
	}
	
	@Override
	public void process(CachingModelInstanceImpl modelImplIn, WmiCache cacheIn, ProbeLogger probeLog) {
		// Get the data...
		try {
			// Any failure, including a missing registered command, is logged, and no certificates
			// are added.
			Set<MSXmlObject> wmiObjects = cacheIn.getObjectsForPowerShellCommand(getPowerShellCommand(powerShellCommandIdentifierGetLocalCerts).getIdentifier());
			parseLocalCerts(wmiObjects, modelImplIn, cacheIn);
		} catch (Exception e) {
			log.error("Failed to parse Local Certificates", e);
		}
	}

	@Override
	public List<PowerShellCommand> getPowerShellCommands() {
		List<PowerShellCommand> commands = new ArrayList<PowerShellCommand>();
		
		// Retrieve local certificates
		commands.add(new PowerShellCommand(powerShellCommandIdentifierGetLocalCerts, true, false , false, scriptLocalCertificates));
		
		return commands;
	}

}
