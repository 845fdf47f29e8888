/*
 * Connects to a host's WMI service over DCOM through j-Interop and runs WMI queries and registry
 * subtree enumerations, turning their results into SWbemObject collections. login tries each
 * credential in turn through connect, which replaces any earlier DCOM session and keeps an
 * SWbemLocator dispatch in a field. process then relies on that locator: it opens one
 * SWbemServices per namespace for the length of the call and maps every command to its objects.
 * cleanUp destroys the session, and script-based command sets are answered with an empty map.
 */
package com.fennerix.discovery.probe.wmi.processor.jinterop;

import com.fennerix.discovery.Option;
import com.fennerix.discovery.OptionDef;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.cred.UserCredential;
import com.fennerix.discovery.probe.wmi.ProbeWMI;
import com.fennerix.discovery.probe.wmi.SWbemObject;
import com.fennerix.discovery.probe.wmi.WmiObject;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.WmiProgressListener;
import com.fennerix.discovery.probe.wmi.commands.Command;
import com.fennerix.discovery.probe.wmi.commands.RegistryEnumerateSubTree;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.discovery.probe.wmi.commandsets.AbstractScriptCommandSet;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSet;
import com.fennerix.discovery.probe.wmi.commandsets.OptimizedCommandSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.common.JISystem;
import org.jinterop.dcom.core.IJIComObject;
import org.jinterop.dcom.core.JIComServer;
import org.jinterop.dcom.core.JIProgId;
import org.jinterop.dcom.core.JISession;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIVariant;
import org.jinterop.dcom.impls.JIObjectFactory;
import org.jinterop.dcom.impls.automation.IJIDispatch;

public class WmiProcessorJInterop extends WmiProcessor{

	private static transient Logger log = Logger.getLogger(WmiProcessorJInterop.class);
	/**
	 * Set only when a credential connects; until then getOption returns null.
	 */
	private UserCredential loggedInCred = null;
	/**
	 * The one DCOM session held at a time; connect destroys the previous one before making a new
	 * one.
	 */
	private JISession dComSession = null;
	/**
	 * IDispatch of the remote SWbemLocator; every SWbemServices connection in this class is opened
	 * through it.
	 */
	private IJIDispatch sWbemLocator = null;
	private ProbeWMI probe = null;
	

	public WmiProcessorJInterop(String host, ProbeWMI probe) {
		super(host);
		this.probe = probe;
	}

	@Override
	public void cleanUp() {
		// A failed destroy is only logged at debug level, so cleanUp never throws.
		if(dComSession != null) {
			try {
				JISession.destroySession(dComSession);
			} catch (JIException e) {
				log.debug("processWmi JIException: " + e);
			}
		}
		log.debug("Cleanup complete: DCOM session destroyed.");
		
	};

	@Override
	public ProbeResult.Status login(List<UserCredential> creds) {
		return login(creds, false);
	}
	
	@Override
	public ProbeResult.Status login(List<UserCredential> creds, boolean forceLogin) {
		
		//Try each credential until one connects.
		for(UserCredential cred : creds) {
			try {
				if(connect(cred.getUsername(), cred.getPassword())) {
					log.debug("Connected");
					loggedInCred = cred;
					return ProbeResult.Status.OK;
				}
			} catch (Exception e) {
				log.debug(host + ": Failed to connect to " + host + " (Error: " + e.getMessage() + ")", e);
			}
		}
		return ProbeResult.Status.NO_VALID_CREDENTIALS;
	}

	@Override
	public UserCredential getLoggedInCredential() {
		return loggedInCred;
	}

	@Override
	public <T> Option<T> getOption(OptionDef<T> option) {
		// Options are looked up per logged-in credential, so there is nothing to return before a
		// successful login or without a probe.
		if(probe == null || loggedInCred == null) {
			return null;
		} else {
			return probe.getOption(loggedInCred, option);
		}
	}

	@Override
	public Map<Command, List<String>> process(AbstractScriptCommandSet commandSet, WmiProgressListener listener) throws Exception {
		log.debug("AbstractScriptCommandSet not supported with JInterop. Skipping.");
		return new HashMap<Command,List<String>>();
	}

	@Override
	public Map<Command, Collection<SWbemObject>> process(CommandSet commands, OptimizedCommandSet optimizedCommands, WmiProgressListener listener)
			throws Exception {
		// Holds one entry per command, keyed by the command itself.
		Map<Command, Collection<SWbemObject>> tempCache = new HashMap<Command, Collection<SWbemObject>>();
		
		Collection<WMICommand> allCommands = commands.getCommands(this);
		log.debug("Running "+allCommands.size() + " commands...");
			
		int pos = 0;
		// One SWbemServices dispatch per namespace, created lazily and reused by later commands in
		// this call only.
		Map<String, IJIDispatch> wmiServices = new HashMap<String, IJIDispatch>();
		
		for (WMICommand cmd : allCommands) {
			Collection<SWbemObject> instances = null;
			// Registry subtree commands return text that is parsed into objects; all other
			// commands run as WMI queries returning live objects.
			if (cmd instanceof RegistryEnumerateSubTree) {
				instances = executeRegistryCommand(wmiServices, cmd);
			} else {
				instances = executeWmiCommand(wmiServices, cmd);
			}
			
			// A null result becomes an empty list, so every command has an entry in the returned
			// map.
			if(instances == null) {
				instances = new ArrayList<SWbemObject>();
			}
			
			// Add to cache
			tempCache.put(cmd, instances);
			
			if(listener != null) {
				// Progress is reported before pos is incremented, so three commands report 0/3,
				// 1/3 and 2/3.
				listener.progress(pos, allCommands.size());
			}
			
			pos++;
		}
		log.debug("Commands run.");
		
		return tempCache;
	}

	private JISession configAndConnectDCom(String clientDomain, String clientUsername, String clientPassword) throws SecurityException, IOException {
		// Turns off j-Interop's java.util.logging output and enables its auto-registration before
		// the session is created.
		JISystem.getLogger().setLevel(Level.OFF);

		JISystem.setAutoRegisteration(true);

		JISession dComSession = JISession.createSession(clientDomain, clientUsername, clientPassword);
		if (dComSession != null) {
			// Session-level security is applied only when a session was created.
			dComSession.useSessionSecurity(true);
		}

		return dComSession;
	}
	
	private boolean connect(String username, String password) {
		// The domain is taken from the user name and then stripped, so the session gets domain and
		// bare user name separately.
		String domain = getDomain(username);
		username = stripDomain(username);
		
		try {
			// A destroy failure is only logged and the field is cleared anyway, so a new session
			// is still attempted.
			if (this.dComSession != null) {
				try {
					JISession.destroySession(this.dComSession);
				} catch (JIException e) {
					log.debug("connect JIException: " + e);
				}
				this.dComSession = null;
			}
			this.dComSession = configAndConnectDCom(domain, username, password);	
			sWbemLocator = getSWbemLocator(dComSession);
			// The connection counts as made only once a locator dispatch exists; any exception
			// instead stores its message in lastErrorMsg and yields false.
			if (sWbemLocator == null) {
				return false;
			}else {
				isConnected = true;
				return true;
			}
		} catch (Exception e) {
			log.debug(host + ": Failed to connect to " + host + " (Error: " + e.getMessage() + ")", e);
			lastErrorMsg = e.getMessage();
			return false;
		} 
	}
	
	private Collection<SWbemObject> executeRegistryCommand(
			Map<String, IJIDispatch> wmiServices, WMICommand cmd) {

		Collection<SWbemObject> instances = new ArrayList<SWbemObject>();
		// process routes only RegistryEnumerateSubTree commands here, which is what makes the
		// casts below hold.
		IJIDispatch servicesDispatch = wmiServices.get(cmd.getNamespace());
		if (servicesDispatch == null) {
			try {
				servicesDispatch = getSWbemServices(sWbemLocator, host,
						cmd.getNamespace());
			} catch (Exception e) {
				log.warn("Exception occured: " + e);
				// A services connection that fails is not cached, so the next command for this
				// namespace tries again.
				return instances;
			}
			wmiServices.put(cmd.getNamespace(), servicesDispatch);
		}

		try {
			// The enumeration starts at depth 0 and goes down to the command's maximum depth; its
			// text output is split on newlines into Path blocks for parseSWbemObjects.
			List<String> commandResult = Arrays
					.asList(WmiFunctions
							.enumerateRegistrySubTree(
									servicesDispatch,
									((RegistryEnumerateSubTree) cmd).getHive(),
									((RegistryEnumerateSubTree) cmd)
											.getRegistryKey(),
									((RegistryEnumerateSubTree) cmd)
											.getRegistryKeyClassName(), 0,
									((RegistryEnumerateSubTree) cmd)
											.getMaxDepth()).split("\n"));
			instances.addAll(parseSWbemObjects(commandResult));
		} catch (IOException e) {
			// On an IOException the command yields the empty list built above.
			log.warn("Exception Accessing Registry: " + e);
		}

		return instances;
	}

	private Collection<SWbemObject> executeWmiCommand(
			Map<String, IJIDispatch> wmiServices, WMICommand cmd) throws JIException {
		
		IJIDispatch servicesDispatch = wmiServices.get(cmd.getNamespace());
		if (servicesDispatch == null) {
			try {
				servicesDispatch = getSWbemServices(sWbemLocator, host,
						cmd.getNamespace());
				wmiServices.put(cmd.getNamespace(), servicesDispatch);
			} catch (Exception e) {
				log.warn("Exception occured: " + e);
				// A failed services connection gives an empty set, while a JIException from
				// running the command itself propagates out of process.
				return new HashSet<SWbemObject>();
			} 
		}
		
		// Result variants that cannot be turned into an IDispatch are dropped before conversion.
		return getSWbemObjects(narrowReferences(WmiFunctions.runCommand(
				servicesDispatch, cmd)));
	}
	
	private IJIDispatch getSWbemLocator(JISession session) throws Exception {
		// Without a session there is no locator, which connect reports as a failed login.
		if (session == null)
			return null;

		// Creates the SWbemLocator COM object on the remote host by its ProgID over the given
		// session.
		JIComServer wbemLocator = new JIComServer(
				JIProgId.valueOf("WbemScripting.SWbemLocator"), host, session);
		IJIComObject com = wbemLocator.createInstance();
		// Query the IDispatch interface
		IJIComObject interfacePointer = com
				.queryInterface("00020400-0000-0000-c000-000000000046");
		return (IJIDispatch) JIObjectFactory.narrowObject(interfacePointer);
	}
	
	private Collection<SWbemObject> getSWbemObjects(Collection<IJIDispatch> objects) {
		List<SWbemObject> cache = new ArrayList<SWbemObject>();

		log.debug("Processing and adding " + objects.size()
				+ " objects to cache...");
		// Each object's path and text are read from the remote dispatch; only results that are
		// WmiObject instances are kept, so nulls and other kinds are dropped.
		for (IJIDispatch dispatch : objects) {
			SWbemObject object = toSWbemObject(WmiFunctions.getObjectPath(dispatch),
					WmiFunctions.getObjectAsText(dispatch));
			if (object instanceof WmiObject) {
				cache.add((WmiObject) object);
			}
		}
		log.debug("Processing done.");
		return cache;
	}
	
	private IJIDispatch getSWbemServices(IJIDispatch locator, String host, String namespace) throws JIException {
		if (locator == null)
			return null;

		// Arguments follow SWbemLocator.ConnectServer: server and namespace are set, user,
		// password, locale and authority are omitted, security flags are 0 and no named value set
		// is passed.
		Object[] params = new Object[8];
		params[0] = new JIString(host);
		params[1] = new JIString(namespace);
		params[2] = JIVariant.OPTIONAL_PARAM();
		params[3] = JIVariant.OPTIONAL_PARAM();
		params[4] = JIVariant.OPTIONAL_PARAM();
		params[5] = JIVariant.OPTIONAL_PARAM();
		params[6] = new Integer(0);
		params[7] = JIVariant.OPTIONAL_PARAM();

		// The first returned value is the SWbemServices object, converted to an IDispatch.
		return WmiFunctions.toIDispatch(locator.callMethodA("ConnectServer", params)[0]);
	}
	
	private Collection<IJIDispatch> narrowReferences(Collection<JIVariant> input) {
		List<IJIDispatch> result = new ArrayList<IJIDispatch>();
		for (JIVariant variant : input) {
			IJIDispatch dispatch = WmiFunctions.toIDispatch(variant);
			if (dispatch != null) {
				result.add(dispatch);
			}
		}
		return result;
	}
	
	/**
	 * Reads blocks of the form "Path: <path>" followed by text lines up to and including a line
	 * "};"; lines outside a block are skipped.
	 */
	private Collection<SWbemObject> parseSWbemObjects(List<String> lines) {
		Collection<SWbemObject> objects = new ArrayList<SWbemObject>();
		Iterator<String> iter = lines.iterator();

		while (iter.hasNext()) {
			String line = iter.next();

			if (!line.matches("^Path: .+"))
				continue;

			String objPath = line.substring("Path: ".length());
			String objText = "";

			// Each line keeps its trailing newline; if input ends before "};" the partial text is
			// used. For "Path: A", "x", "};" the object gets path "A" and text "x\n};\n".
			while (iter.hasNext()) {
				line = iter.next();
				objText += line + "\n";
				if (line.equals("};"))
					break;
			}

			SWbemObject object = toSWbemObject(objPath, objText);
			// Lines that toSWbemObject cannot turn into an object are dropped.
			if (object != null) {
				objects.add(object);
			}
		}

		return objects;
	}

	@Override
	public void interrupted() {}

	@Override
	public OptimizedCommandSet getOptimizedCommands(List<CommandSet> commandSets) {
		return null;
	}
}
