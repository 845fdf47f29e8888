/*
 * Runs a discovery probe against one Windows target over WMI or WinRM. It logs in with the stored
 * user credentials and runs a list of command sets whose results fill a WmiCache. It then saves
 * that cache and builds a model by replaying every command set against it; when a saved cache
 * already exists, the remote connection is skipped and the model is rebuilt from that cache alone.
 * Namespaces found in the cache decide which extra sets join the default list (HyperV, MSSQL,
 * cluster, IIS and others), and chained sets are expanded from cache contents both while querying
 * and while building the model. A static map keyed by system name stops two probes of the same
 * machine through different addresses from starting within four minutes of each other, and
 * testCredential checks a single credential through the same processors.
 */
package com.fennerix.discovery.probe.wmi;

import com.fennerix.discovery.AbstractProbe;
import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.CredentialTester;
import com.fennerix.discovery.Option;
import com.fennerix.discovery.OptionDef;
import com.fennerix.discovery.PlatformTargetSpec;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.UserCredential;
import com.fennerix.discovery.probe.wmi.commands.Command;
import com.fennerix.discovery.probe.wmi.commands.MultiCommand;
import com.fennerix.discovery.probe.wmi.commandsets.AbstractPSEnabledCommandSet;
import com.fennerix.discovery.probe.wmi.commandsets.AbstractScriptCommandSet;
import com.fennerix.discovery.probe.wmi.commandsets.ChainedCommandSet;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSet;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetActiveUserProfilesRSOP;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetBasic;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetCluster;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetFeatures;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetFibreChannel;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetFirst;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetHotFixes;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetIIS;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetISCSI;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetLocalPersonalCerts;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetMSSQL;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetMonitor;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetNTLogEvent;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetNamespacesChained;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetPageFile;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetPowerSaving;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetPowershellConsoleSettings;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetProcesses;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetRSOPComputer;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetRegionalSettings;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetRegistryCryptography;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetRegistryFirewall;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetRegistryIE;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetRegistryLanMan;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetRegistryLogonUI;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetRegistryMSDTC;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetRegistryMitigations;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetRegistryNTLMSettings;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetRegistryPatches;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetRegistryRDP;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetRegistryUEFISecureBoot;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetRegistryUninstallKeys;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetRegistryUserAssistChained;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetRegistryWindowsAutoUpdate;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetRegistryWindowsInformationKeys;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetRoutingTable;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetScriptIdentityIntegrationServer;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetScriptSharesList;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetSecurity;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetServerFeatures;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetServices;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetSpeculationConfigurationBTI;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetSpeculationConfigurationKVA;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetStartupCommands;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetSubclassesOf;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetSystemCenterSMS;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetTaskServiceEnumeration;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetUSBDevices;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetUserAccounts;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetUserProfiles;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetVirtualMachineInfo;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSetWindowsDefender;
import com.fennerix.discovery.probe.wmi.commandsets.OptimizedCommandSet;
import com.fennerix.discovery.probe.wmi.commandsets.RequiredCommandSet;
import com.fennerix.discovery.probe.wmi.commandsets.SingleCommandSet;
import com.fennerix.discovery.probe.wmi.commandsets.VCommandSetCleanUpStep;
import com.fennerix.discovery.probe.wmi.commandsets.VCommandSetHost;
import com.fennerix.discovery.probe.wmi.commandsets.VCommandSetHostRegistryKeys;
import com.fennerix.discovery.probe.wmi.commandsets.VCommandSetHyperVClasses;
import com.fennerix.discovery.probe.wmi.commandsets.VCommandSetHyperVTest;
import com.fennerix.discovery.probe.wmi.commandsets.VCommandSetSnapShots;
import com.fennerix.discovery.probe.wmi.commandsets.VCommandSetVirtualMachines;
import com.fennerix.discovery.probe.wmi.commandsets.VCommandSetVirtualSwitches;
import com.fennerix.discovery.probe.wmi.processor.jinterop.WmiProcessorJInterop;
import com.fennerix.discovery.probe.wmi.processor.vbscript.WmiProcessorVBScript;
import com.fennerix.discovery.probe.wmi.processor.winrm.WmiProcessorWinRM;
import com.fennerix.logging.LogBuilder;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;
import com.fennerix.model.ClassifyUtil;
import com.fennerix.setting.ProgramSettings;
import com.fennerix.validation.ip.IPAddressValidator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * This is the Probe for getting data from systems using WMI.
 * See {@link com.fennerix.discovery.probe.wmi.commands.Command} for
 * references to how the commands are implemented.
 */
public class ProbeWMI extends AbstractProbe implements CredentialTester {
	/**
	 * Maps a system's reported name to the time in milliseconds its live scan began, and is shared
	 * by every probe instance. call() checks and inserts under a lock on this map, so the test and
	 * the insert cannot interleave between threads. The window is 4*60*1000 = 240000 ms.
	 */
	private static Map<String, Long> currentlyScanned = Collections.synchronizedMap(new HashMap<String, Long>());
	
	protected static transient Logger log = LoggerFactory.getLogger(ProbeWMI.class);

	/**
	 * Model built in the last stage of call() by replaying the command sets against the cache;
	 * freeMemory is called on it before the result is returned.
	 */
	private CachingModelInstanceImpl mInst = null;
	/**
	 * Results of the current target: set by loadCache at the start of call(), or created fresh
	 * after a successful login, then filled by processCommandSet and saved in the finally block of
	 * the live path.
	 */
	private WmiCache cache = null;
	private boolean doNameSpaceProbing = false;
	
	public static boolean debugDiscovery;

	static {
		// True only when the system property debugDiscovery is present and equals true ignoring
		// case, for example TRUE; any other value, or no property, leaves it false.
		if(System.getProperty("debugDiscovery")!=null && System.getProperty("debugDiscovery").equalsIgnoreCase("true")) {
			debugDiscovery = true;
		} else {
			debugDiscovery = false;
		}
	}
	
	
	/**
	 * Find the credentials that are WinRM enabled
	 */
	public List<UserCredential> getWinRMCredentials(List<UserCredential> credentials) {
		// Keeps input order, and a null list gives an empty list. Each credential's WINRM_ENABLED
		// option value is cast to Boolean, so this method and getWMICredentials split the input
		// into two disjoint lists that together hold every credential.
		List<UserCredential> winRMCredentials = new ArrayList<UserCredential>();
		if(credentials != null) {
			for(UserCredential uc : credentials) {
				Boolean winRMCreds =  (Boolean) getOption(uc, OptionDef.WINRM_ENABLED).getValue();
				if(winRMCreds) {
					winRMCredentials.add(uc);
				}
			}
			return winRMCredentials;
		}
		return winRMCredentials;
	}

		
	/**
	 * Return the list of credentials that are not WinRM enabled. This list is
	 * typically used to get WMI credentials
	 */	
	public List<UserCredential> getWMICredentials(List<UserCredential> credentials) {
		// Same walk as getWinRMCredentials with the test inverted; order is kept and null input
		// gives an empty list.
		List<UserCredential> wmiCredentials = new ArrayList<UserCredential>();
		if(credentials != null) {
			for(UserCredential uc : credentials) {
				Boolean winRMCreds =  (Boolean) getOption(uc, OptionDef.WINRM_ENABLED).getValue();
				if(!winRMCreds) {
					wmiCredentials.add(uc);
				}
			}
			return wmiCredentials;
		}
		return wmiCredentials;
	}
		
	
	/**
	 * call() uses this twice. The first call comes right after the cache is loaded, with a null
	 * processor, logger and listener; a null cache then gives an empty list. The second comes on a
	 * live target after the namespaces are queried, with doHyperVConnectionTest true. Only the
	 * second call can run the HyperV connection test, so the first never touches the remote
	 * system. What is found is gathered into one debug log entry.
	 */
	private List<CommandSet> getAdditionalCommandSets(WmiProcessor processor, DelayedLogger log, RelayListener rl, WmiCache cache, boolean doHyperVConnectionTest) throws Exception {
		List<CommandSet> commandSets = new ArrayList<CommandSet>();
		if(cache == null) return commandSets;
		
		// Decides whether that entry is written. Defender and volume-encryption matches do not set
		// it, so when only those match, no entry is logged.
		boolean didSomething = false;
		LogBuilder builder = ProbeWMI.log.debugp("Additional data");
		
		// VERSION_2 wins when both HyperV namespaces exist. If the cache holds no
		// Msvm_ComputerSystem object under the preferred namespace, the other version present is
		// used instead. For example, with VERSION_2 preferred but objects only under
		// \root\virtualization, the sets are built for VERSION_1. With no other version present,
		// the preferred one is kept.
		HyperVNameSpaceVersion version = getHyperVNamespaceVersion(cache);
		if(version!=null) {
			didSomething = true;
			
			// Needs the live processor and listener, so it only runs on the second call, where
			// both are set.
			if(doHyperVConnectionTest) {
				// Test if we can connect to the HyperV host with the right credentials/protocol
				processCommandSet(processor, log, new VCommandSetHyperVTest(version), null, rl);
			}
			
			builder.p("wmiNsHvLatest", version.toString());
			
			if(doesCacheContainHyperVData(cache, version)) {
				builder.p("wmiNsHvLatestData", true);
			} else {
				builder.p("wmiNsHvLatestData", false);
				Set<HyperVNameSpaceVersion> versions = getHyperVNamespaceVersions(cache);
				versions.remove(version);
				if(!versions.isEmpty()) {
					version = versions.iterator().next();
					builder.p("wmiNsHvFallback", version.toString());
				}
			}
			// getHyperVCommandSets keeps the list from its first call, so the version chosen the
			// first time this probe object asks is the one used by every later call.
			commandSets.addAll(getHyperVCommandSets(version));
		}
		if(hasWindowsDefenderNamespace(cache)) {
			builder.p("wmiNsDefender", true);
			commandSets.add(new CommandSetWindowsDefender());
		}
		if(hasMicrosoftIdentityIntegrationServerNamespace(cache)) {
			didSomething = true;
			builder.p("wmiNsAdSync", true);
			commandSets.addAll(getMicrosoftIdentityIntegrationServerCommandSets());
		}
		// Every matching namespace path counts as one instance; two computermanagement namespaces
		// give a count of 2, and the whole set is handed to CommandSetMSSQL.
		Set<String> instances = getSQLInstances(cache);
		if(!instances.isEmpty()) {
			didSomething = true;
			builder.p("wmiNsMsSql", instances.size());
			builder.p("wmiNsMsSqlInstances", instances.toString());
			commandSets.addAll(getMSSQLCommandSets(instances));
		}
		// Starts from the option's default. The logged-in credential's value replaces it only when
		// a processor exists, so on the first call from call() the default decides.
		Boolean ignoreIIS = (Boolean) OptionDef.WINRM_IGNORE_IIS.getDefaultValue();
		if(processor != null) {
			Option iiSOption = getOption(processor.getLoggedInCredential(), OptionDef.WINRM_IGNORE_IIS);
			if(iiSOption != null) {
				ignoreIIS = (Boolean) iiSOption.getValue();
			}
		}
		if(!ignoreIIS && cache.hasInstalledServerFeature("2", null)) {
			didSomething = true;
			builder.p("wmiNsIIS", true);
			commandSets.add(new CommandSetIIS());
		}
		
		// When a processor is present, the credential's choice is written into the cache, and the
		// decision is then read back from the cache. On the call without a processor, the flag the
		// cache already holds decides, not the option default.
		Boolean ignoreLocalCertificates = (Boolean) OptionDef.WINRM_IGNORE_CERTIFICATES_PERSONAL_STORE.getDefaultValue();
		if(processor != null) {
			Option ignoreCertificateOption = getOption(processor.getLoggedInCredential(), OptionDef.WINRM_IGNORE_CERTIFICATES_PERSONAL_STORE);
			if(ignoreCertificateOption != null) {
				ignoreLocalCertificates = (Boolean) ignoreCertificateOption.getValue();
				cache.setIgnoreCertificatesPersonalStore(ignoreLocalCertificates);
			}
		}
		if(!cache.getIgnoreCertificatesPersonalStore()) {
			didSomething = true;
			builder.p("wmiLocalCertificates", true);
			commandSets.add(new CommandSetLocalPersonalCerts());
		}

		if(hasNameSpaceMicrosoftVolumeEncryption(cache)) {
			builder.p("wmiNsVolEncryption", true);
			commandSets.add(new CommandSetSecurity());
		}
		if(hasNameSpaceSMS(cache)) {
			didSomething = true;
			builder.p("wmiNsSCSMS", true);
			commandSets.add(new CommandSetSystemCenterSMS());
		}
		if(hasNameSpaceMSCluster(cache)) {
			didSomething = true;
			builder.p("wmiNsMsCluster", true);
			commandSets.add(new CommandSetCluster());
		}
		
		if(didSomething) {
			builder.log();
		}
		return commandSets;
	}

	/**
	 * Progress reaches 1 after the credential check and 10 after login, moves through 10 to 70
	 * while command sets are queried, and goes from there to 100 while the model is built. With a
	 * loaded cache, the whole login and query block is skipped and the model is rebuilt from that
	 * cache, with progress starting from 1.
	 */
	@Override
	public ProbeResult call() throws Exception {
		// Declared outside the try so the interrupt handler can read how far querying got.
		boolean requiredSetsDone = false;
		boolean interupted = false;
		long start = System.currentTimeMillis();

		int pos = 0;
		
		// Only UserCredential entries registered for WMI are used; an empty list ends the probe
		// before any cache or network work.
		List<UserCredential> credentials =  getCredentials("WMI", UserCredential.class);
		if (credentials.size() <= 0) {
			return new ProbeResult(ProbeResult.Status.NO_CREDENTIALS, "No credentials");
		}
		
		progress(++pos);
		
		// Load cache
		cache = (WmiCache) loadCache(WmiCache.class, null);

		WmiProcessor processor = null;
		// The default list plus any extras implied by a loaded cache. When no cache was loaded,
		// the extras call returns nothing here and the extras are appended later, once the
		// namespaces are in the new cache.
		List<CommandSet> commandSets = getDefaultCommandSets();
		commandSets.addAll(getAdditionalCommandSets(null, null, null, cache, false));
		if(cache != null) {
			List<SystemRole> systemRoles = getSystemRoles(cache);
			if(!systemRoles.isEmpty()) {
				log.debug("System Roles: " + systemRoles);
			}
		}
		String systemName = null;
		
		// Live path. The finally block of this try flushes the delayed log, saves whatever cache
		// exists and cleans up the processor, also on every early return inside it.
		if (cache == null) {
			DelayedLogger delayedLogger = new DelayedLogger();
			try {
				RelayListener rl = null;
				
				// WinRM is tried first, with the WinRM-enabled credentials only; status stays null
				// when there are none, and the next test treats null as a failure.
				List<UserCredential> winRMCredentials = getWinRMCredentials(credentials);
				ProbeResult.Status status = null;
				if(!winRMCredentials.isEmpty()) {
					processor = new WmiProcessorWinRM(getTarget().getAddress(), this);
					status = processor.login(winRMCredentials);
				}
				
				// Fallback login through the VBScript or JInterop processor using the full
				// credential list, WinRM-enabled entries included; any WinRM processor is cleaned
				// up before it is replaced. The list is never empty here because of the check at
				// the top.
				if(status!=ProbeResult.Status.OK && !credentials.isEmpty()) {
					if(processor != null) {
						processor.cleanUp();
					}
					processor = getWmiProcessor(getTarget().getAddress());
					if(processor instanceof WmiProcessorJInterop) {
						// Don't probe namespaces
						doNameSpaceProbing = false;
					}
					status = processor.login(credentials);
					if(status != ProbeResult.Status.OK) {
						// Holds the target address followed by the processor's last error, as in
						// address: message; it stays null when the processor gave no message.
						String reason = null;
						if(processor.getLastErrorMsg()!=null) {
							reason = getTarget().getAddress() + ": " + processor.getLastErrorMsg();
						}

						// No fallback if access denied
						if(reason!=null && reason.toLowerCase().contains("access is denied")) {
							return new ProbeResult(status, reason);
						} else if((processor instanceof WmiProcessorVBScript) && IPAddressValidator.get().isValidNonLoopbackIPv4(getTarget().getAddress())){
							// Attempt to log in fully qualified
							String src = getTarget().getAddress() +".";
							// Retry with the address plus a trailing dot. The new error is
							// appended only when reason does not already contain it, giving for
							// example address: first, address.: second; a repeat of the same text
							// is not added twice.
							processor.cleanUp();
							processor = getWmiProcessor(src);
							status = processor.login(credentials);

							if(processor.getLastErrorMsg() != null && (reason == null || !reason.contains(processor.getLastErrorMsg()))) {
								reason = (reason != null ? reason + ", " : "") + src + ": " + processor.getLastErrorMsg();
							}							
							if(status != ProbeResult.Status.OK) {
								return new ProbeResult(status, reason);
							}
						} else {
							return new ProbeResult(status, reason);
						}
					}
				}				
				if(status != ProbeResult.Status.OK) {
					return new ProbeResult(status);
				}
				
				progress(pos = 10);
			
				// The resolved host address is optional: any exception from the resolver is
				// swallowed, and the cache is then created with a null host address.
				String hostAddress = null;
				try {
					if(getAddressResolver() != null && getTarget() != null) {
						hostAddress = getAddressResolver().getHostAddress(getTarget().getAddress());
					}
				} catch(Exception ex) {}
				
				// The fresh cache records which technology logged in; the result built at the end
				// reports any technology other than WMI.
				cache = new WmiCache(hostAddress, getTarget().getAddress());
				if(processor instanceof WmiProcessorWinRM) {
					cache.setFoundByTech("WinRM");
				} else {
					cache.setFoundByTech("WMI");
				}
				// The query phase spans progress 10 to 70. The listener is sized to the current
				// list here and resized to the final list before the main loop.
				rl = new RelayListener(commandSets.size(), pos, 70);
				pos = 70;
					
				// The cache was just created empty and is read for Win32_ComputerSystem right
				// after this, so the system name can only come from this set's results.
				processCommandSet(processor, null, new CommandSetFirst(), null, rl);	
					
				String objectName = null;
				String domainName = null;
				
				// FSCSV_ComputerSystem objects are used when no Win32_ComputerSystem objects came
				// back. With several objects, the last one's Name and Domain win, and each
				// non-null name is passed to setNbHostName.
				Collection<WmiObject> win32_ComputerSystem = cache.getObjectsOfType("Win32_ComputerSystem");
				if(win32_ComputerSystem.isEmpty()) {
					win32_ComputerSystem = cache.getObjectsOfType("FSCSV_ComputerSystem");
				}
				for(WmiObject wo : win32_ComputerSystem) {					
					objectName = wo.getPropertyValue("Name");
					systemName = objectName;
					domainName = wo.getPropertyValue("Domain");
					if(objectName != null) {
						processor.setNbHostName(objectName);
					}
				}
			
				// Skipped when no name was found, so unnamed systems are never held back. For
				// example, a scan of the same name that started 90 s earlier gives 90000 < 240000
				// and returns BUSY. One that started 5 minutes earlier is overwritten with the
				// current time, and the scan goes on.
				if(objectName != null) {
					// Make sure the same system is not scanned several times at once on different interfaces
					synchronized(currentlyScanned) {
						Long time = currentlyScanned.get(objectName);
						if(time != null && System.currentTimeMillis()-time < 4*60*1000) {
							log.debug("WMI scan of system '" + objectName + "' started " + (System.currentTimeMillis()-time)/1000 + " seconds ago. Delaying.");
							return new ProbeResult(ProbeResult.Status.BUSY, "Recently scanned by WMI through another IP. Delaying scan."); 
						}
						currentlyScanned.put(objectName, System.currentTimeMillis());
					}
				}
			
		
				String osName = null;
				// The last Win32_OperatingSystem object's Name becomes osName; it stays null when
				// none came back, and a null name turns off both OS-type skips below.
				Collection<WmiObject> win32_OperatingSystem = cache.getObjectsOfType("Win32_OperatingSystem");
				for(WmiObject wo : win32_OperatingSystem) {
					osName = wo.getPropertyValue("Name");
				}
				
				LogBuilder clientServerCheckBuilder = ProbeWMI.log.debugp("Info");
				Map<String, Object> props = new LinkedHashMap<String, Object>();
				props.put("domain", domainName);
				props.put("systemName", objectName);
				props.put("osName", osName);
				if(Objects.equals("WinRM", cache.getFoundByTech())) {
					props.put("winRM", true);
				}
				clientServerCheckBuilder.p("wmi", props);
				clientServerCheckBuilder.log();
								
				// Server features are queried only for server OS names, and before the extra sets
				// are chosen, because the IIS test there reads installed server features from the
				// cache.
				if(ClassifyUtil.isServerOS(osName)) {
					processCommandSet(processor, null, new CommandSetServerFeatures(), null, rl);
				}
								
				// Each flag starts at its program-setting default and is replaced by the logged-in
				// credential's option when present. It is then resolved through ProgramSettings
				// using a copy of the setting that carries that value.
				boolean ignoreClient = (Boolean) ProgramSettings.DISCOVERY_PROBE_WMI_IGNORE_CLIENT.getDefaultValue();
				boolean ignoreServer = (Boolean) ProgramSettings.DISCOVERY_PROBE_WMI_IGNORE_SERVER.getDefaultValue();

				Option ignoreWinClientOption = getOption(processor.getLoggedInCredential(), OptionDef.IGNORE_WIN_CLIENT);
				if(ignoreWinClientOption != null) {
					ignoreClient = (Boolean) ignoreWinClientOption.getValue();
				}
				
				Option ignoreWinServerOption = getOption(processor.getLoggedInCredential(), OptionDef.IGNORE_WIN_SERVER);
				if(ignoreWinServerOption != null) {
					ignoreServer = (Boolean) ignoreWinServerOption.getValue();
				}

				ignoreClient = (Boolean) ProgramSettings.instance().get(ProgramSettings.DISCOVERY_PROBE_WMI_IGNORE_CLIENT.copy(ignoreClient));
				ignoreServer = (Boolean) ProgramSettings.instance().get(ProgramSettings.DISCOVERY_PROBE_WMI_IGNORE_SERVER.copy(ignoreServer));
				
				// Returning here still runs the finally block, so the partial cache with the
				// system and OS data is saved.
				if(ignoreClient && osName != null && ClassifyUtil.isClientOS(osName)) {
					LogBuilder clientSkip = ProbeWMI.log.debugp("Skip client");
								
					Map<String, Object> clientParams = new LinkedHashMap<String, Object>();
					clientParams.put("systemName", objectName);
					clientParams.put("osName", osName);
					clientSkip.p("wmi", clientParams);
					clientSkip.log();
					
					return new ProbeResult(ProbeResult.Status.SYSTEM_NOT_SUPPORTED, "Client OS scanning disabled (" + osName + ")");
				}
				
				if(ignoreServer && osName != null && ClassifyUtil.isServerOS(osName)) {
					LogBuilder clientSkip = ProbeWMI.log.debugp("Skip server");
								
					Map<String, Object> serverParams = new LinkedHashMap<String, Object>();
					serverParams.put("systemName", objectName);
					serverParams.put("osName", osName);
					clientSkip.p("wmi", serverParams);
					clientSkip.log();
						
					return new ProbeResult(ProbeResult.Status.SYSTEM_NOT_SUPPORTED, "Server OS scanning disabled (" + osName + ")");
				}
								
				// Namespaces must be in the cache before roles and extra sets are chosen, because
				// both are derived from the __NAMESPACE objects.
				processCommandSet(processor, delayedLogger, new CommandSetNamespacesChained(), null, rl);	
				
				List<SystemRole> systemRoles = getSystemRoles(cache);
				processor.setSystemRoles(systemRoles);
				
				// Additional commands
				commandSets.addAll(getAdditionalCommandSets(processor, delayedLogger, rl, cache, true));
				
				// Win32_UserAccount is blacklisted only when the setting is on and the OS name
				// contains windows server 2003, compared in lower case.
				if(cache != null && hasActiveDirectoryNamespace(cache)) {
					processor.setHasActiveDirectoryNamespace(true);
					if((Boolean) ProgramSettings.instance().get(ProgramSettings.DISCOVERY_PROBE_WMI_WIN2003DC_SKIP_USERS)) {
						if(osName != null && osName.toLowerCase().contains("windows server 2003")) {
							// Skip user accounts on Windows Server 2003 domain controllers
							processor.addBlackListedClass("Win32_UserAccount");
						}
					}
				}
				
				OptimizedCommandSet optimizedCommandSet = null;
				// Keeps a reference to the list as it stands before optimization. In the optimized
				// branch it is the same list object, so the replacement below is seen through it
				// too. In the split branch commandSets becomes a new list, and this reference
				// later restores the unsplit sets for model building.
				List<CommandSet> defaultCommandSetsOriginal = commandSets;
				
				boolean disableAutomaticOptimization = false;
				// Lenient mode on the Citrix role: run the command sets as single commands
				if(systemRoles.contains(SystemRole.CITRIX)) {
					disableAutomaticOptimization = true;
					log.debug("System role CITRIX. Lenient mode.");
				}
				if(disableAutomaticOptimization) {
					List<CommandSet> split = processor.splitCommandSets(commandSets);
					log.debug("Splitting " + commandSets.size() + " commandsets into " + split.size() + " single commands");
					commandSets = split;
				} else {
					// The default list holds one OptimizedCommandSet placeholder, and only the
					// first one found is replaced by the processor's optimized set. If the
					// processor returns null, the placeholder stays in the list and is run as it
					// is.
					optimizedCommandSet = processor.getOptimizedCommands(commandSets);
					if(optimizedCommandSet != null) {
						for(int i=0;i<commandSets.size(); i++) {
							if(commandSets.get(i) instanceof OptimizedCommandSet) {
								commandSets.set(i, optimizedCommandSet);
								break;
							}
						}
					}
				}
				
				// Counts RequiredCommandSets. requiredSetsDone becomes true once the last of them
				// has run. The interrupt handler reads true as meaning basic data was extracted,
				// and then keeps the partial result instead of rethrowing.
				int requiredLeft = 0;
				for(CommandSet commandSet : commandSets) {
					if(commandSet instanceof RequiredCommandSet) {
						requiredLeft++;
					}
				}								
								
				LogBuilder scanInfoLogBuilder = ProbeWMI.log.debugp("Querying");
				Map<String, Object> scanStartParams = new LinkedHashMap<String, Object>();
				scanStartParams.put("sets", commandSets.size());
				if(optimizedCommandSet != null) {
					scanStartParams.put("setsOptimized", optimizedCommandSet.size());
				}
				scanStartParams.put("setsRequired", requiredLeft);
				scanInfoLogBuilder.p("wmi", scanStartParams);
				scanInfoLogBuilder.log();
								
				// Execute all command sets
				long start2 = System.currentTimeMillis();
				// Example with 50 sets: at set 25, with the processor reporting iteration 1 of 2,
				// progress is 10 + 60*25*1/(50*2) = 25.
				rl.setMaxPos(commandSets.size());
				int i = 0;
				for(CommandSet commandSet : commandSets) {
					rl.setPos(++i);
					processCommandSet(processor, delayedLogger, commandSet, optimizedCommandSet, rl);
					// With no required sets, requiredLeft starts at 0 and is never decremented, so
					// the flag stays false and an interrupt always rethrows.
					if(commandSet instanceof RequiredCommandSet) {
						if(--requiredLeft<=0) {
							requiredSetsDone = true;
						}
					}
				}
				// Flushed here so the buffered query lines come before the summary; the later
				// flush in finally then finds an empty buffer and writes nothing.
				if(delayedLogger!=null) {
					delayedLogger.toLog(ProbeWMI.log);
				}
				long stop2 = System.currentTimeMillis();

				LogBuilder scanInfoBuilder2 = log.debugp("Querying done");
				Map<String, Object> scanFinishParams = new LinkedHashMap<String, Object>();				
				scanInfoBuilder2.p("time", stop2 - start2);
				scanFinishParams.put("elements", cache.getNumberOfObjects());
				scanFinishParams.put("processor", processor.getClass().getSimpleName());
				scanInfoBuilder2.p("wmi", scanFinishParams);
				scanInfoBuilder2.log();
			
				if(defaultCommandSetsOriginal != null) {
					// Use this list from now on
					commandSets = defaultCommandSetsOriginal;
				}
			
				if(doNameSpaceProbing) {
					// Try to probe Name Spaces
					List<CommandSet> scanNSCmds = new ArrayList<CommandSet>();
					Collection<WmiObject> nsObjects = cache.getObjectsOfType("__NAMESPACE");
					for(WmiObject o : nsObjects) {
						String name = o.getPropertyValue("Name");
						if(name!=null) {
							scanNSCmds.add(new CommandSetSubclassesOf("root\\"+name));
						}
					}
										
					int x = 0;
					rl = new RelayListener(scanNSCmds.size(), pos, 90);
					int totalClasses = 0;
					for(CommandSet commandSet : scanNSCmds) {
						log.debug("Probing namespace: " + commandSet.getCommands(processor) + " ...");
						
						// Do progress calculations
						rl.setPos(x++);
						
						Map<Command, Collection<SWbemObject>> map = processor.process(commandSet, null, rl);
						for(Map.Entry<Command, Collection<SWbemObject>> ent : map.entrySet()) {
							if(ent.getValue()!=null) {
								totalClasses += ent.getValue().size();
							}
						}
					}
					log.debug("Probed " + scanNSCmds.size() + " namespaces. Found " + totalClasses + " classes.");
				}
			
			} catch(InterruptedException ex) {
				// An interrupt during login or querying lands here, and the processor is told
				// first. If not all required sets have run, the exception is rethrown after the
				// finally block has saved the cache and cleaned up. Otherwise the probe goes on to
				// build a model from the partial cache and warns about the duration at the end.
				if(processor != null) {
					processor.interrupted();
				}
				long stop = System.currentTimeMillis();
				// Whole seconds since call() began, truncated; 125400 ms becomes 125.
				int duration = (int)((stop - start)/1000.0);
				interupted = true;
				String msg = "Probe interrupted after " + duration + " seconds. Probing of '" + getTarget().getAddress() + "' took too long.";
				if(!requiredSetsDone) {
					msg += " Basic information was not extracted so will fail completely on '" + getTarget().getAddress() + "'. ";
					msg += " Investigate why the probe was interrupted.";
					log.error(msg, ex);
					log().error(msg, ex);
					log.debug("Probe returned after " + (int)((System.currentTimeMillis() - start)/1000.0) + " seconds");
					throw ex;
				} else {
					msg += " Basic information was extracted so will not fail completely on '" + getTarget().getAddress() + "'. ";
					msg += "Other data might be missing so investigate why the probe was interrupted.";
					log.warn(msg, ex);
					log().warn(msg, ex);
				}
			} finally {				
				if(delayedLogger!=null) {
					delayedLogger.toLog(ProbeWMI.log);
				}

				// Saved even after failed or early-returning scans, as long as a cache object was
				// created after login.
				if(cache != null) {
					saveCache(cache, null);
				}

				if(processor != null) {
					processor.cleanUp();
				}
			}
		}
		
		if(systemName != null) {
			// Frees the name so another address of the same system can be scanned at once, instead
			// of after the four-minute window.
			currentlyScanned.remove(systemName);
		}
		
		// Build the model from the cache
		{
			// Built from the cache in every case that gets here, whether it was loaded or just
			// filled. Progress runs from pos to 100: with pos 70 and 40 sets, finishing set 20
			// reports 70 + 30*20/40 = 85. With a loaded cache pos is 1, so the range is 1 to 100,
			// and an empty list skips the loop without dividing by zero.
			mInst = new CachingModelInstanceImpl(true);
			
			int i = 0;
			int startOfCleanup = pos;
			int endOfCleanup = 100;
			int lenOfCleanup = endOfCleanup - startOfCleanup;
			for(CommandSet commandSet : commandSets) {
				processCommandSetFromCache(mInst, cache, commandSet);
				progress(startOfCleanup + lenOfCleanup * ++i / commandSets.size());
			}
			progress(100);
		}
		
		// Every IP address the cache collected becomes a new discovery target; the addresses
		// themselves are logged only when there are at most 10.
		if(cache != null && (cache.getFoundIPAddresses() != null && !cache.getFoundIPAddresses().isEmpty())) {
			log.debug("Found " + cache.getFoundIPAddresses().size() + (cache.getFoundIPAddresses().size()<=10?" IP: " + cache.getFoundIPAddresses():"") );
			for(String str : cache.getFoundIPAddresses()) {
				foundTarget(new Target(str), null);
			}
		}
		// Each SQL port found becomes a FOUND_MSSQL target on the same address, carrying the port
		// as its MSSQL_PORT option.
		if(cache != null && (cache.getFoundSQLPorts() != null && !cache.getFoundSQLPorts().isEmpty())) {
			log.debug("Found " + cache.getFoundSQLPorts().size() + " SQL instances. Ports: " + cache.getFoundSQLPorts() );
			for(Integer port : cache.getFoundSQLPorts()) {
				foundTarget(getTarget(), PlatformTargetSpec.FOUND_MSSQL, OptionDef.MSSQL_PORT.option(port));
			}
		}
		
		if(mInst!=null) {
			mInst.freeMemory();
		}
		
		if (interupted) {
            long stop = System.currentTimeMillis();
            int duration = (int)((stop - start)/1000.0);
			log.warn("Probe returned after " + duration + " seconds");
		}
		
		// An aborted probe returns the model with the flag set and gets neither the technology tag
		// nor the FQDN property.
		if(aborted()) {
			return new ProbeResult(mInst, true);
		}
		
		ProbeResult ret = null;
		// A technology other than WMI, such as WinRM from the live path, is passed into the
		// result; WMI or no value gives the plain result.
		if(cache!=null && cache.getFoundByTech()!=null && !Objects.equals(cache.getFoundByTech(), "WMI")) {
			ret = new ProbeResult(mInst, ProbeResult.Status.OK, cache.getFoundByTech());
		} else {
			ret = new ProbeResult(mInst);
		}
		
		// For a client OS the TARGET_FQDN property is set to null; any exception here is logged,
		// and the result is still returned.
		try {
			if(cache!=null && cache.isClientOS()) {
				ret.setAdditionalProperties(Collections.singletonMap(ProbeResult.ProbeResultProperty.TARGET_FQDN, null));
			}
		} catch(Exception ex) {
			log.error("Failed to set additional property TARGET_FQDN", ex);
		}
		
		return ret;
	}
	

	private List<CommandSet> getDebugCommandSets() {
		List<CommandSet> commandSets = new ArrayList<CommandSet>();
		commandSets.add(new CommandSetBasic());
		commandSets.add(new CommandSetUSBDevices());
		return commandSets;
	}
	
	/**
	 * This is the commandsets that are used by default.
	 * 
	 * @return List with default CommandSets
	 */
	private List<CommandSet> getDefaultCommandSets() {
		// List order is the order of querying and of model building. The OptimizedCommandSet entry
		// is a placeholder that call() swaps for the processor's optimized set, and a fresh list
		// is built on each call, so callers can append to it.
		List<CommandSet> defaultCommandSets = new ArrayList<CommandSet>();
		defaultCommandSets.add(new CommandSetBasic());
		defaultCommandSets.add(new CommandSetRegistryCryptography());
		defaultCommandSets.add(new CommandSetRegistryWindowsInformationKeys());
		defaultCommandSets.add(new CommandSetStartupCommands());
		defaultCommandSets.add(new CommandSetUserAccounts());
		defaultCommandSets.add(new CommandSetRegionalSettings());
		defaultCommandSets.add(new CommandSetScriptSharesList());
		defaultCommandSets.add(new CommandSetProcesses());
		defaultCommandSets.add(new CommandSetServices());
		defaultCommandSets.add(new CommandSetUSBDevices()); 
		defaultCommandSets.add(new CommandSetISCSI());
		defaultCommandSets.add(new CommandSetFibreChannel());
		defaultCommandSets.add(new CommandSetMonitor());
		defaultCommandSets.add(new CommandSetPageFile());
		defaultCommandSets.add(new CommandSetHotFixes());
		defaultCommandSets.add(new OptimizedCommandSet());
		defaultCommandSets.add(new CommandSetRegistryWindowsAutoUpdate());
		defaultCommandSets.add(new CommandSetRegistryRDP());
		defaultCommandSets.add(new CommandSetRegistryFirewall());
		defaultCommandSets.add(new CommandSetRegistryLogonUI());
		defaultCommandSets.add(new CommandSetRegistryUninstallKeys());
		defaultCommandSets.add(new CommandSetRegistryPatches());
		defaultCommandSets.add(new CommandSetRSOPComputer());
		defaultCommandSets.add(new CommandSetActiveUserProfilesRSOP());
		defaultCommandSets.add(new CommandSetNTLogEvent());
		defaultCommandSets.add(new CommandSetPowershellConsoleSettings());
		defaultCommandSets.add(new CommandSetSpeculationConfigurationBTI());
		defaultCommandSets.add(new CommandSetSpeculationConfigurationKVA());
		
		defaultCommandSets.add(new CommandSetVirtualMachineInfo());
		defaultCommandSets.add(new CommandSetRegistryUserAssistChained());
		
		defaultCommandSets.add(new CommandSetRoutingTable());
		defaultCommandSets.add(new CommandSetUserProfiles());
		
		defaultCommandSets.add(new CommandSetPowerSaving());
		
		defaultCommandSets.add(new CommandSetRegistryMSDTC());
		defaultCommandSets.add(new CommandSetRegistryIE());

		defaultCommandSets.add(new CommandSetRegistryNTLMSettings());
		defaultCommandSets.add(new CommandSetRegistryLanMan());
		defaultCommandSets.add(new CommandSetRegistryMitigations());
		defaultCommandSets.add(new CommandSetRegistryUEFISecureBoot());
		
		defaultCommandSets.add(new CommandSetFeatures());
		
		defaultCommandSets.add(new CommandSetTaskServiceEnumeration());

		return defaultCommandSets;
	}

	/**
	 * Built on the first request and reused after that; the instance set given on later calls is
	 * ignored, so the first call's instances stay in effect for this probe object.
	 */
	private List<CommandSet> mssqlCommandSets;
	private List<CommandSet> getMSSQLCommandSets(Set<String> instances) {
		if(mssqlCommandSets!=null) {
			return mssqlCommandSets;
		}
		
		mssqlCommandSets = new ArrayList<CommandSet>();
		mssqlCommandSets.add(new CommandSetMSSQL(instances));
		return mssqlCommandSets;		
	}
	
	/**
	 * Kept from the first request in the same way as the MSSQL list; it holds a single script
	 * command set.
	 */
	private List<CommandSet> microosftIdentityIntegrationServerCommandSets;
	private List<CommandSet> getMicrosoftIdentityIntegrationServerCommandSets() {
		if(microosftIdentityIntegrationServerCommandSets!=null) {
			return microosftIdentityIntegrationServerCommandSets;
		}
		
		microosftIdentityIntegrationServerCommandSets = new ArrayList<CommandSet>();
		microosftIdentityIntegrationServerCommandSets.add(new CommandSetScriptIdentityIntegrationServer());
		return microosftIdentityIntegrationServerCommandSets;		
	}
	
	/**
	 * Kept from the first request, so a namespace version passed on later calls is ignored. The
	 * seven sets run in the order listed, ending with the clean-up step.
	 */
	private List<CommandSet> hyperVCommandSets;
	private List<CommandSet> getHyperVCommandSets(HyperVNameSpaceVersion nameSpaceVersion) {
		if(hyperVCommandSets!=null) {
			return hyperVCommandSets;
		}
		
		hyperVCommandSets = new ArrayList<CommandSet>();
		hyperVCommandSets.add(new VCommandSetHyperVClasses(nameSpaceVersion));
		hyperVCommandSets.add(new VCommandSetHost(nameSpaceVersion));
		hyperVCommandSets.add(new VCommandSetHostRegistryKeys(nameSpaceVersion));
		hyperVCommandSets.add(new VCommandSetVirtualMachines(nameSpaceVersion));
		hyperVCommandSets.add(new VCommandSetSnapShots(nameSpaceVersion));
		hyperVCommandSets.add(new VCommandSetVirtualSwitches(nameSpaceVersion));
		hyperVCommandSets.add(new VCommandSetCleanUpStep(nameSpaceVersion));
		return hyperVCommandSets;		
	}

	/**
	 * Looks for an Msvm_ComputerSystem object whose lowercased path contains the namespace of the
	 * given version. A path ending in \root\virtualization\v2:Msvm_ComputerSystem matches only
	 * VERSION_2, because VERSION_1 needs the colon directly after \root\virtualization. A null
	 * version, or no such objects, gives false.
	 */
	private boolean doesCacheContainHyperVData(WmiCache cache2, HyperVNameSpaceVersion nameSpaceVersion) {
		if(nameSpaceVersion==null) return false;
		
		Collection<WmiObject> cl = cache2.getObjectsOfType("Msvm_ComputerSystem");
		for(WmiObject object : cl) {
			if(nameSpaceVersion.equals(HyperVNameSpaceVersion.VERSION_1)) {
				if(object.getPath().toLowerCase().contains("\\root\\virtualization:msvm_computersystem")) {
					return true;
				}
			} else if(nameSpaceVersion.equals(HyperVNameSpaceVersion.VERSION_2)){
				if(object.getPath().toLowerCase().contains("\\root\\virtualization\\v2:msvm_computersystem")) {
					return true;
				}				
			}
		}
		
		return false;
	}

	/**
	 * Check if the namespace is found in the cached data
	 */
	private boolean hasNameSpaceSMS(WmiCache cache) {
		// Exact, case-insensitive match on the full path, so namespaces nested below \root\sms do
		// not count, unlike the prefix tests in the methods below.
		for(String ns : getAllNameSpaces(cache)) {
			if(ns.equalsIgnoreCase("\\root\\sms")) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Check if the namespace is found in the cached data
	 */
	private boolean hasNameSpaceMSCluster(WmiCache cache) {
		// Exact match as well; the paths from getAllNameSpaces are already lowercase, so only the
		// literal's case matters.
		for(String ns : getAllNameSpaces(cache)) {
			if(ns.equalsIgnoreCase("\\root\\mscluster")) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Check if the namespace is found in the cached data
	 */
	private boolean hasNameSpaceMicrosoftVolumeEncryption(WmiCache cache) {
		// Prefix test: the namespace itself or anything nested below it counts, and the lowercase
		// paths match the lowercase literal whatever the target's casing.
		for(String ns : getAllNameSpaces(cache)) {
			if(ns.startsWith("\\root\\cimv2\\security\\microsoftvolumeencryption")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Check if the namespace is found in the cached data
	 */
	private boolean hasWindowsDefenderNamespace(WmiCache cache) {
		for(String ns : getAllNameSpaces(cache)) {
			// Prefix test, so any namespace nested under this path also matches.
			if(ns.startsWith("\\root\\microsoft\\windows\\defender")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Check if the namespace is found in the cached data
	 */
	private boolean hasMicrosoftIdentityIntegrationServerNamespace(WmiCache cache) {
		for(String ns : getAllNameSpaces(cache)) {
			// Prefix test on the lowercase namespace paths.
			if(ns.startsWith("\\root\\microsoftidentityintegrationserver")) {
				return true;
			}
		}

		return false;
	}
		
	/**
	 * Determine the system roles from the namespaces in the cached data
	 */
	private List<SystemRole> getSystemRoles(WmiCache cache) {
		// A null cache gives an empty list. Each namespace adds at most one role, and the
		// LinkedHashSet keeps roles in sorted namespace order without repeats; \root\citrix and a
		// namespace nested under it give one CITRIX.
		if(cache == null) return new ArrayList<SystemRole>();
		Set<SystemRole> set = new LinkedHashSet<SystemRole>();
		for(String ns : getAllNameSpaces(cache)) {
			if(ns.startsWith("\\root\\citrix")) {
				set.add(SystemRole.CITRIX);
			} else if(ns.startsWith("\\root\\microsoftactivedirectory")) {
				set.add(SystemRole.ACTIVE_DIRECTORY);
			} else if(ns.startsWith("\\root\\microsoft\\sqlserver\\computermanagement")) {
				set.add(SystemRole.MSSQL);
			}
		}
		return new ArrayList<SystemRole>(set);
	}	

	/**
	 * Check if the namespace is found in the cached data
	 */
	private boolean hasActiveDirectoryNamespace(WmiCache cache) {
		// Uses the same prefix as the ACTIVE_DIRECTORY role in getSystemRoles, so it is true
		// exactly when that role is present.
		for(String ns : getAllNameSpaces(cache)) {
			if(ns.startsWith("\\root\\microsoftactivedirectory")) {
				return true;
			}
		}
		return false;
	}
		
	/**
	 * Search for SQL instances that are found in the cached data
	 */
	private Set<String> getSQLInstances(WmiCache cache) {
		// Each namespace starting with the computermanagement prefix is kept whole, nested ones
		// included, so one prefix can yield several entries; the set is empty when none match.
		Set<String> ins = new HashSet<String>();
		
		for(String ns : getAllNameSpaces(cache)) {
			if(ns.startsWith("\\root\\microsoft\\sqlserver\\computermanagement")) {
				ins.add(ns);
			}
		}
		return ins;
	}
	
	/**
	 * Check what HyperV Namespace or if there is any HyperV Namespace we can use
	 */
	private HyperVNameSpaceVersion getHyperVNamespaceVersion(WmiCache cache) {
		// VERSION_2 is preferred over VERSION_1; null when neither namespace is present.
		Set<HyperVNameSpaceVersion> versions =  getHyperVNamespaceVersions(cache);
		if(versions.contains(HyperVNameSpaceVersion.VERSION_2)) {
			return HyperVNameSpaceVersion.VERSION_2;
		} else if(versions.contains(HyperVNameSpaceVersion.VERSION_1)) {
			return HyperVNameSpaceVersion.VERSION_1;
		}
		
		return null;
	}
	
	/**
	 * Get all namespaces known to the cache instance
	 */
	private Set<String> getAllNameSpaces(WmiCache cache) {
		// Builds lowercase full paths from the __NAMESPACE objects. The parent namespace from each
		// object's split path is cut to start at \root, dropping any text before it, and joined
		// with the Name: a parent ending in \root\cimv2 with Name Security gives
		// \root\cimv2\security. With a null parent only the bare name is kept, which none of the
		// \root prefix tests match. The TreeSet sorts the paths and drops duplicates.
		Set<String> ret = new TreeSet<String>();
				
		Collection<WmiObject> sy = cache.getObjectsOfType("__NAMESPACE");
		for(WmiObject nsObject : sy) {
			String ns = nsObject.getPropertyValue("Name");
			
			String parent = nsObject.getSplitPath().getNameSpace();
			
			if(parent != null) {
				int offset = parent.indexOf("\\root");
				if(offset >= 0) {
					parent = parent.substring(offset);
				}
				ns = parent + "\\" + ns;
			}			
			
			ret.add(ns.toLowerCase());
		}		
		return ret;
	}
	
	/**
	 * Find the HyperV namespace versions present in the cached data
	 */
	private Set<HyperVNameSpaceVersion> getHyperVNamespaceVersions(WmiCache cache) {
		// Exact matches only: \root\virtualization\v2 adds VERSION_2 and \root\virtualization adds
		// VERSION_1, so a host with both yields both.
		Set<HyperVNameSpaceVersion> ret = new HashSet<HyperVNameSpaceVersion>();
		Set<String> ns = getAllNameSpaces(cache);
		
		if(ns.contains("\\root\\virtualization\\v2")) {
			ret.add(HyperVNameSpaceVersion.VERSION_2);
		} 
		if(ns.contains("\\root\\virtualization")) {
			ret.add(HyperVNameSpaceVersion.VERSION_1);
		}
		
		return ret;
	}

	/**
	 * Create an instance of the used processor. JInterop will be used
	 * if VBScript is not supported.
	 */
	private WmiProcessor getWmiProcessor(String system) {
		// VBScript is chosen whenever WmiProcessorVBScript reports support; otherwise JInterop is
		// used, and call() then turns namespace probing off.
		if(WmiProcessorVBScript.supported()) {
			return new WmiProcessorVBScript(system, this);
		} else {
			return new WmiProcessorJInterop(system, this);
		}
	}
	
	/**
	 * Process the commandset and return the number of objects given back
	 */
	private int processCommandSet(WmiProcessor processor, DelayedLogger dl, CommandSet commandSet, OptimizedCommandSet optimizedCommandSet, RelayListener rl) throws Exception {
		// Stores results in the cache field. Script sets return 0 and store only line lists. The
		// count returned covers this set's own objects; objects from chained sets are not added to
		// it.
		long startTime = System.currentTimeMillis();

		if(commandSet instanceof SingleCommandSet) {	
			if((Boolean) ProgramSettings.instance().get(ProgramSettings.DISCOVERY_PROBE_WMI_DEBUGGING)) {
				log.debug("S:" + commandSet.getCommands(processor));
			}
		}
		
		// Script results are stored per command as lines. A result with fewer than 3 lines is
		// logged when WMI debugging is on, into the delayed logger when one is given. The method
		// returns before the chained-set step, so chained sets of a script set are not run here.
		if(commandSet instanceof AbstractScriptCommandSet) {
			// Special case
			Map<Command, List<String>> map = processor.process((AbstractScriptCommandSet) commandSet, rl);
			for(Map.Entry<Command, List<String>> entry : map.entrySet()) {
				Integer trimmedListSize = null;
				if(entry.getValue()!=null) {
					trimmedListSize = entry.getValue().size();
					cache.addScriptResult(entry.getKey(), entry.getValue());
				}
				if(trimmedListSize!=null && trimmedListSize<3) {
					if((Boolean) ProgramSettings.instance().get(ProgramSettings.DISCOVERY_PROBE_WMI_DEBUGGING)) {
						String debugMessage = commandSet.getClass().getSimpleName() + ":" + map.size() + ":" + trimmedListSize + " lines";
						if(dl != null) {
							dl.log(debugMessage);
						} else {
							log.debug(debugMessage);
						}
					}
				}
			}
			return 0;
		}
		
		Map<Command, Collection<SWbemObject>> map = null;
		// PowerShell-enabled sets get the WinRM-specific call, which also receives the cache, only
		// when the processor is WinRM; with VBScript or JInterop they go through the generic call.
		if((commandSet instanceof AbstractPSEnabledCommandSet) && (processor instanceof WmiProcessorWinRM)) {
			WmiProcessorWinRM winRMProcessor = (WmiProcessorWinRM) processor;
			map = winRMProcessor.process(cache, (AbstractPSEnabledCommandSet) commandSet, optimizedCommandSet, rl);
		} else {
			map = processor.process(commandSet, optimizedCommandSet, rl);
		}
		long endTime2 = System.currentTimeMillis();	
		
		if(commandSet instanceof SingleCommandSet) {	
			if((Boolean) ProgramSettings.instance().get(ProgramSettings.DISCOVERY_PROBE_WMI_DEBUGGING)) {
				log.debug("F:" + commandSet.getCommands(processor));
			}
		}
		
		// Counts objects per shortened class name for the debug line: Win32_Service becomes
		// Service and RegistryKey_Run becomes RK_Run. Null result lists are skipped and not
		// stored.
		int totalSize = 0;
		Map<String, Integer> classMap = new TreeMap<String, Integer>();		
		for(Map.Entry<Command, Collection<SWbemObject>> entry : map.entrySet()) {
			if(entry.getValue()!=null) {
				cache.addQueryResult(entry.getKey(), entry.getValue());
				totalSize += entry.getValue().size();
				for(SWbemObject cc : entry.getValue()) {
					String className = cc.getClassName();
					className = className.replaceAll("^Win32_", "");
					className = className.replaceAll("^RegistryKey_", "RK_");
					
					if(className != null) {
						Integer i = classMap.get(className);
						if(i == null) { i = 0; }
						classMap.put(className, i+1);
					}
				}
			}
		}
		
		// With debugging on, every set with results is logged. Otherwise a line is written only
		// for sets that returned no objects or took at least 30000 ms, leaving out the listed
		// types; a set returning 0 objects from 1 command in 800 ms logs Name:1:0:800ms.
		if(map.size() > 0) {
			long time = (endTime2 - startTime);
			
			if((Boolean) ProgramSettings.instance().get(ProgramSettings.DISCOVERY_PROBE_WMI_DEBUGGING)) {
				String debugMessage = commandSet.getClass().getSimpleName() + " (" + map.size() + " cmd) -> " + totalSize + " obj (" + time + "ms) - " + classMap;
				if(dl != null) {
					dl.log(debugMessage);
				} else {
					log.debug(debugMessage);
				}
			} else if(totalSize <= 0 || time >= 30000) {
				// Skip some command sets
				if(!(commandSet instanceof AbstractScriptCommandSet)
						&& !(commandSet instanceof AbstractPSEnabledCommandSet)
						&& !(commandSet instanceof CommandSetISCSI)
						&& !(commandSet instanceof CommandSetNTLogEvent)
						&& !(commandSet instanceof CommandSetUserAccounts.CommandSetGroupUsers)) {
					String debugMessage = commandSet.getClass().getSimpleName() + ":" + map.size() + ":" + totalSize + ":" + time + "ms";
					if(dl != null) {
						dl.log(debugMessage);
					} else {
						log.debug(debugMessage);
					}
				}
			}
		}		

		// Chained sets are derived from the cache after this set's results are stored, so they can
		// depend on those results. They run without the optimized set, and their objects are not
		// counted in the return value.
		if(commandSet instanceof ChainedCommandSet) {
			ChainedCommandSet ccs = (ChainedCommandSet) commandSet;
			for(CommandSet c : ccs.getChainedCommandSets(cache)) {
				processCommandSet(processor, dl, c, null, rl);
			}
		}			
		
		return totalSize;
	}
	
	/**
	 * Follows the same recursion as processCommandSet: the parent is processed into the model
	 * first, then each chained set the cache yields, depth first.
	 */
	private void processCommandSetFromCache(CachingModelInstanceImpl model, WmiCache cache, CommandSet commandSet) {
		commandSet.process(model, cache, log());
		if(commandSet instanceof ChainedCommandSet) {
			ChainedCommandSet ccs = (ChainedCommandSet) commandSet;
			for(CommandSet c : ccs.getChainedCommandSets(cache)) {
				processCommandSetFromCache(model, cache, c);
			}
		}			
	}
	
	/**
	 * Save the object to a separate file with the given extra id.
	 */
	public boolean saveFile(Object object, String extraId) {
		// Any exception from saveCache is logged and turned into false, so callers see only the
		// boolean.
		try {
			return saveCache(object, extraId);
		} catch (Exception e) {
			log.error("Failed to save file with extra id '" + extraId + "'", e);
			return false;
		}
	}

	
	/**
	 * Print all commands of the command sets
	 */
	@SuppressWarnings("unused")
	private void dumpCommandsrun() {
		List<CommandSet> commandSets = getDefaultCommandSets();
		List<CommandSet> msSQLCommands = getMSSQLCommandSets(new HashSet<String>(Arrays.asList("Hej")));
		List<CommandSet> hyper1Comands = getHyperVCommandSets(HyperVNameSpaceVersion.VERSION_1);
		List<CommandSet> hyper2Comands = getHyperVCommandSets(HyperVNameSpaceVersion.VERSION_2);
		WmiProcessorVBScript wv = new WmiProcessorVBScript("HOST", this);
		
		System.out.println("\n---- DEFAULT ----");
		for(CommandSet cs : commandSets) {
			Collection<? extends Command> ccs = cs.getCommands(wv);
			for(Command c : ccs) {
				if(c instanceof MultiCommand) {
					MultiCommand mc = (MultiCommand) c;
					for(Command c2 : mc.getCommands().values()) {
						System.out.println("CMD: " + c2);
					}
				} else {
					System.out.println("CMD: " + c);
				}
			}
		}		

		System.out.println("\n---- SQL ----");
		for(CommandSet cs : msSQLCommands) {
			Collection<? extends Command> ccs = cs.getCommands(wv);
			for(Command c : ccs) {
				if(c instanceof MultiCommand) {
					MultiCommand mc = (MultiCommand) c;
					for(Command c2 : mc.getCommands().values()) {
						System.out.println("CMD: " + c2);
					}
				} else {
					System.out.println("CMD: " + c);
				}
			}
		}		

		System.out.println("\n---- HyperV1 ----");
		for(CommandSet cs : hyper1Comands) {
			Collection<? extends Command> ccs = cs.getCommands(wv);
			for(Command c : ccs) {
				if(c instanceof MultiCommand) {
					MultiCommand mc = (MultiCommand) c;
					for(Command c2 : mc.getCommands().values()) {
						System.out.println("CMD: " + c2);
					}
				} else {
					System.out.println("CMD: " + c);
				}
			}
		}		

		System.out.println("\n---- HyperV2 ----");
		for(CommandSet cs : hyper2Comands) {
			Collection<? extends Command> ccs = cs.getCommands(wv);
			for(Command c : ccs) {
				if(c instanceof MultiCommand) {
					MultiCommand mc = (MultiCommand) c;
					for(Command c2 : mc.getCommands().values()) {
						System.out.println("CMD: " + c2);
					}
				} else {
					System.out.println("CMD: " + c);
				}
			}
		}		
	}

	/**
	 * Maps a processor's per-set progress into a slice of the probe's overall progress. pos is the
	 * number of the set being run and maxPos the number of sets, so
	 * progLen*pos*iteration/(maxPos*maxIt) grows to progLen*pos/maxPos as a set finishes. Only
	 * values above the last one reported are forwarded, so the bar never moves back when a new set
	 * starts at iteration 0.
	 */
	private class RelayListener implements WmiProgressListener {
		private int maxPos;
		private int pos = 0; 
		private int lastVal = 0;
		private int progOfs, progLen;
		
		public RelayListener(int maxPos, int progOfs, int progPosMax) {
			this.maxPos = maxPos;
			this.progOfs = progOfs;
			// Width of the slice; offset 10 and maximum 70 give 60.
			this.progLen = progPosMax - progOfs;
		}
		
		@Override
		public void progress(int iteration, int maxIt) {
			// Zero totals are ignored, which avoids dividing by zero.
			if(maxIt>0 && maxPos>0) {				
				int curProg = (progLen * pos * iteration) / (maxPos * maxIt);				
				if(curProg > lastVal) {
					ProbeWMI.this.progress(progOfs + curProg);
					lastVal = curProg;
				}
			}
		}
		
		public void setPos(int pos) {
			this.pos = pos;
		}
		
		private void setMaxPos(int maxPos) {
			this.maxPos = maxPos;
		}
		
	}
	
	/**
	 * Buffers debug lines with an [HH:mm:ss] prefix and writes them as one debug entry, the list's
	 * toString, then clears the buffer. Both methods lock the instance, so adding and flushing
	 * cannot overlap. Null lines are dropped, and an empty buffer or a null logger writes nothing.
	 */
	private class DelayedLogger {
		private List<String> ll = new ArrayList<String>(); 
		
		public synchronized void log(String str) {
			if(str==null) return;
			String timeStamp = new SimpleDateFormat("[HH:mm:ss]").format(new Date());
			ll.add(timeStamp + " " + str);
		}
		
		public synchronized void toLog(Logger logger) {
			if(ll!=null && !ll.isEmpty() && logger != null) {
				logger.debug(ll.toString());
				ll.clear();
			}
		}
	}


	/**
	 * The list holds a WinRM processor first when the credential's WINRM_ENABLED option is true,
	 * then the VBScript or JInterop one. The first successful login returns OK with the first
	 * earlier failure message appended. With one processor, a failure returns a specific result at
	 * once. With two, failure messages are collected and the next processor is tried; when both
	 * fail, the messages are joined into a FAILED result.
	 */
	public CredentialTestResult testCredential(Credential cred, Target target) {
		// Other credential types are rejected before any connection is made.
		if(!(cred instanceof UserCredential)) {
			return new CredentialTestResult(CredentialTestResult.Result.WRONG_TYPE, 
					"Unsupported credential type: " + cred);
		}
		UserCredential userCredential = (UserCredential) cred;

		List<WmiProcessor> processors = new ArrayList<>();
		Boolean winRMCreds =  (Boolean) getOption(cred, OptionDef.WINRM_ENABLED).getValue();
		if(winRMCreds) {
			processors.add(new WmiProcessorWinRM(getTarget().getAddress(), this));
		}
		processors.add(getWmiProcessor(target.getAddress()));
		List<String> messages = new ArrayList<>();

		for(WmiProcessor processor : processors) {
			String prefix = "WMI";			
			if(processor instanceof WmiProcessorWinRM) {
				prefix = "WinRM";
			}
			try {
				ProbeResult.Status status = processor.login(Arrays.asList(userCredential), true);
				String message = null;
				if (status == ProbeResult.Status.OK) {
					message = "(" + prefix + ") " + "Login successful";
					
					if(processor.getConnectionResult() != null) {
						message += ": " + processor.getConnectionResult();
					}
					
					if(!messages.isEmpty()) {
						message += "\n" + messages.get(0);
					}
					
					return new CredentialTestResult(CredentialTestResult.Result.OK, message);
				} else {
					String reason = null;
					if(processor.getLastErrorMsg() != null) {
						reason = getTarget().getAddress() + ": " + processor.getLastErrorMsg();
					}
					
					switch (status) {
						// Maps to ACCESS_DENIED only when there is a single processor; otherwise
						// the message is kept and the loop moves on.
						case NO_VALID_CREDENTIALS:
							message = "(" + prefix + ") " + "Login failed" + (reason != null ? ": " + reason : "");
							if(processors.size() <= 1) {
								return new CredentialTestResult(CredentialTestResult.Result.ACCESS_DENIED, message);
							}
							break;
						
						case NO_RESPONSE:
							// A VBScript processor on a non-loopback IPv4 address gets one retry
							// with a trailing dot. The first processor is cleaned up here, and the
							// loop variable then points at the retry processor, so the finally
							// block cleans up that one.
							if((processor instanceof WmiProcessorVBScript) && IPAddressValidator.get().isValidNonLoopbackIPv4(getTarget().getAddress())){
								// Attempt to log in fully qualified
								String src = getTarget().getAddress() + ".";
								processor.cleanUp();
								processor = getWmiProcessor(src); 
								status = processor.login(Arrays.asList(userCredential), true);								
								if(status == ProbeResult.Status.OK) {
									message = "(" + prefix + ") " + "Login successful";
									if(processor.getConnectionResult() != null) {
										message += ": " + processor.getConnectionResult();
									}
									if(!messages.isEmpty()) {
										message += "\n" + messages.get(0);
									}
									return new CredentialTestResult(CredentialTestResult.Result.OK, message);
								}

								reason = getTarget().getAddress() + ": " + processor.getLastErrorMsg();
								if(status == ProbeResult.Status.NO_VALID_CREDENTIALS) {
									message = "(" + prefix + ") " + "Login failed" + (reason != null ? ": " + reason : "");
									if(processors.size() <= 1) {
										return new CredentialTestResult(CredentialTestResult.Result.ACCESS_DENIED, message);
									}					
								}
							}
							
							// Reached whenever no retry returned; a single processor yields
							// NO_ANSWER.
							message = "(" + prefix + ") " + "Target not answering" + (reason != null ? ":" + reason : "");
							if(processors.size() <= 1) {
								return new CredentialTestResult(CredentialTestResult.Result.NO_ANSWER, message);
							}							
							break;
							
						default:
							// Any other status is reported by its name; a single processor yields
							// ERROR.
							message = "(" + prefix + ") " + status.toString() + (reason != null ? ": " + reason : "");
							if(processors.size() <= 1) {
								return new CredentialTestResult(CredentialTestResult.Result.ERROR, message);
							}			
							break;
					}
					
					if(message != null) {
						messages.add(message);
					}
				}
			} finally {
				processor.cleanUp();
			}
		}
		
		// Reached only when every processor failed without an early return; each collected message
		// ends with a newline, for example (WinRM) Login failed followed by (WMI) Target not
		// answering.
		String message = "";
		for(String s : messages) {
			message += s + "\n";
		}
		return new CredentialTestResult(CredentialTestResult.Result.FAILED, message);
	}
	
}
