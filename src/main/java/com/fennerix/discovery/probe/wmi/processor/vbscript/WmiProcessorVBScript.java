/*
 * Runs WMI queries against a host by generating VBScript, running it through VBScript and parsing
 * what it prints. login must succeed first: it tries credentials in queue order with a connect
 * script, sets isConnected and keeps the winning username and password in fields that both process
 * overloads reuse. The process methods fan commands out through executeCommands, where
 * WMICommandTask jobs run on the command-set pool and each hands the script pool to VBScript.run.
 * getOptimizedCommands groups queries into per-namespace MultiCommands that executeCommands then
 * skips. cleanUp shuts both pools down, and interrupted stops them at once.
 */
package com.fennerix.discovery.probe.wmi.processor.vbscript;

import com.fennerix.discovery.CredentialResult;
import com.fennerix.discovery.Option;
import com.fennerix.discovery.OptionDef;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.cred.UserCredential;
import com.fennerix.discovery.probe.wmi.EndLogger;
import com.fennerix.discovery.probe.wmi.ProbeWMI;
import com.fennerix.discovery.probe.wmi.SWbemObject;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.WmiProgressListener;
import com.fennerix.discovery.probe.wmi.commands.Command;
import com.fennerix.discovery.probe.wmi.commands.ExecQuery;
import com.fennerix.discovery.probe.wmi.commands.InstancesOf;
import com.fennerix.discovery.probe.wmi.commands.MultiCommand;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.discovery.probe.wmi.commandsets.AbstractScriptCommandSet;
import com.fennerix.discovery.probe.wmi.commandsets.ChainedCommandSet;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSet;
import com.fennerix.discovery.probe.wmi.commandsets.OptimizedCommandSet;
import com.fennerix.discovery.probe.wmi.commandsets.RequiredCommandSet;
import com.fennerix.logging.LogBuilder;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.setting.ProgramSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * WmiProcessorVBScript uses VBScript to query WMI information.
 */
public class WmiProcessorVBScript extends WmiProcessor {
	
	private static transient Logger log = LoggerFactory.getLogger(WmiProcessorVBScript.class);
	private String username = null;
	private String password = null;
	private UserCredential loggedInCred = null;
	private ExecutorService commandSetExecutor;
	private ExecutorService scriptExecutor;
	private ProbeWMI probe;
	/**
	 * Sets the size of both fixed thread pools, so at most this many command tasks run at the same
	 * time.
	 */
	private int numThreads = (Integer) ProgramSettings.instance().get(ProgramSettings.DISCOVERY_PROBE_WMI_SHELLS);
	/**
	 * Timeout passed to VBScript.run for every command script; the connect script uses its own
	 * 30-second value instead.
	 */
	private int scriptTimeOut = (Integer) ProgramSettings.instance().get(ProgramSettings.DISCOVERY_PROBE_WMI_TIMEOUT_SCRIPT);
	/**
	 * Shared by every connect and command run; cleanUp writes it to the log and then resets it.
	 */
	private EndLogger summaryLog = new EndLogger();

	
	/** Indicates if VBScript WMI is supported on this system */
	private static Boolean vbsSupported = null;
	
	/**
	 * Constructor
	 * @param address Address or hostname for machine to make wmi connection.
	 * @param probe The probeWMI. Used to report credential results, look up options and save raw output.
	 */
	public WmiProcessorVBScript(String address, ProbeWMI probe) {
		super(address);
		this.probe = probe;
		// The creating thread's name is captured once, so workers get names such as
		// "probe-1-ScriptThread-3", made from the parent name, the pool tag and the default
		// "Thread-N" name.
		final String parentThreadName = Thread.currentThread() != null ? Thread.currentThread().getName() : "";
		
		ThreadFactory scriptFactory = new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				t.setName(parentThreadName + "-Script" + t.getName());
				return t;
			}
		};
		
		ThreadFactory commandSetFactory = new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				t.setName(parentThreadName + "-CommandSet" + t.getName());
				return t;
			}
		};
		
		// Command tasks run on commandSetExecutor and pass scriptExecutor on to VBScript.run, so
		// the two kinds of work use separate pools of the same size.
		scriptExecutor = Executors.newFixedThreadPool(numThreads, scriptFactory);
		commandSetExecutor = Executors.newFixedThreadPool(numThreads, commandSetFactory);
	}

	/**
	 * Strict variant; it delegates with allowLaxCheck false.
	 */
	@Override
	public ProbeResult.Status login(List<UserCredential> credentials) {
		return this.login(credentials,false);
	}


	/**
	 * Tries credentials one at a time until one connects, returning OK; it returns NO_RESPONSE at
	 * once when the RPC server is unavailable and NO_VALID_CREDENTIALS when the queue runs dry.
	 */
	@Override
	public ProbeResult.Status login(List<UserCredential> credentials, boolean allowLaxCheck) {
		Queue<UserCredential> credentialsQueue = new LinkedList<>(credentials);
		// For a local host the given list is discarded and exactly one null/null credential is
		// tried.
		if (host.equals(".") || host.equals("localhost") || host.equals("127.0.0.1")) {
			log.debug("Using localhost");
			credentialsQueue = new LinkedList<>(Arrays.asList(new UserCredential(null, null)));
		}

		UserCredential credentialAttempt;
		String lastError = null;
		CredentialResult lastResult = null;
		long start = 0L;
		long end = 0L;

		// The queue can grow inside the loop when a host-qualified retry is queued, so polling
		// continues until it is truly empty.
		while ((credentialAttempt = credentialsQueue.poll()) != null) {
			username = credentialAttempt.getUsername();
			password = credentialAttempt.getPassword();

			// The connect timeout is 30 seconds whatever allowLaxCheck is.
			int timeoutSeconds = 30;

			start = System.currentTimeMillis();
			
			// connect returns an empty string on success and the error text otherwise.
			String error = connect(host, username, password, timeoutSeconds);
			
			if (error.contains("User credentials cannot be used for local connections")) {
				// This can happen if you try to connect to localhost with domain credentials, so use null creds and try again. 
				username = null;
				password = null;
				log.debug("Trying without credentials since local connection, "+host);
				error = connect(host, username, password,timeoutSeconds);
			}
			
			if (error.isEmpty()) {
				// These fields (isConnected, username, password, loggedInCred) are what the
				// process methods and getOption read later; after the local-connection retry,
				// username and password stay null.
				isConnected = true;
				end = System.currentTimeMillis();
				LogBuilder lb = log.debugp("OK");
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("cred", credentialAttempt.toString());
				m.put("shells", numThreads);
				lb.p("wmi", m);
				lb.p("time", (end-start));
				lb.log();
				loggedInCred = credentialAttempt;
				probe.credentialResult(credentialAttempt, new CredentialResult(CredentialResult.Status.OK));
				return ProbeResult.Status.OK;
			} else {
				lastResult = null;
				if (error.contains("SWbemLocator: ")) {
					// Skips the 13 characters of "SWbemLocator:" and trims, so "SWbemLocator:
					// Access is denied." becomes "Access is denied.".
					lastError = error.substring(error.indexOf("SWbemLocator:") + 13).trim();
					lastErrorMsg = lastError;
					// An unreachable RPC server ends login at once, and no remaining credential is
					// tried.
					if (lastError.contains("The RPC server is unavailable")) {
						lastResult = new CredentialResult(CredentialResult.Status.NO_RESPONSE, "The RPC server is unavailable");
						probe.credentialResult(credentialAttempt, lastResult);
						return ProbeResult.Status.NO_RESPONSE;
					}
					if (lastError.contains("Access is denied")) {
						lastResult = new CredentialResult(CredentialResult.Status.ACCESS_DENIED, lastError);
						if (host != null) {
							// Queues one local-account retry, so "admin" on host "srv1" becomes
							// "srv1\admin"; because the new name contains a backslash, it can
							// never be requeued, which bounds the retries.
							if (username != null && !username.contains("\\")) {
								String transformedCredential = host + "\\" + username;
								UserCredential newCred = new UserCredential(transformedCredential, password);
								credentialsQueue.add(newCred);
								log.debug("Got '"+ lastError +"', will try to local login next: " + newCred);
							}
						}
					}
					else {
						lastResult = new CredentialResult(CredentialResult.Status.FAILED, lastError);
					}
				} else {
					lastError = error;
					lastResult = new CredentialResult(CredentialResult.Status.FAILED, lastError);
				}
				if (lastResult != null) {
					probe.credentialResult(credentialAttempt, lastResult);
				}
				end = System.currentTimeMillis();
				LogBuilder lb = log.debugp("Failed");
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("cred", credentialAttempt.toString());
				m.put("error", error);
				lb.p("wmi", m);
				lb.p("time", (end-start));
				lb.log();
			}
		}

		// We ran out of credentials to check
		return ProbeResult.Status.NO_VALID_CREDENTIALS;
	}

	/**
	 * Null until login has succeeded.
	 */
	@Override
	public UserCredential getLoggedInCredential() {
		return loggedInCred;
	}

	/**
	 * Options are looked up per logged-in credential, so this returns null before a successful
	 * login or when there is no probe.
	 */
	@Override
	public <T> Option<T> getOption(OptionDef<T> key) {
		if (probe != null && loggedInCred != null) {
			return probe.getOption(loggedInCred, key);
		}
		return null;
	}

	/**
	 * Returns each command's raw stdout lines without parsing; commands that produced no script,
	 * failed or had no output map to null.
	 */
	@Override
	public Map<Command, List<String>> process(AbstractScriptCommandSet commands, WmiProgressListener progressListener) throws Exception {
		if (!isConnected) {
			throw new Exception("Not connected");
		}

		Map<Command, List<String>> returnValue = new HashMap<Command, List<String>>();

		// No optimized set is passed, so every command in the set is run.
		Map<Command, CommandResultVBScript> resultMap = executeCommands(this.host, this.username, this.password, commands, null, progressListener);

		if (resultMap != null) {
			for (Map.Entry<Command, CommandResultVBScript> mapEntry : resultMap.entrySet()) {

				Command command = mapEntry.getKey();
				CommandResultVBScript result = mapEntry.getValue();

				if (result != null && result.getStdOut() != null) {
					returnValue.put(command, result.getStdOut());
				} else {
					returnValue.put(command, null);
				}

			}
			return returnValue;
		}
		return returnValue;
	}

	/**
	 * Like the script variant, but each command's stdout is parsed into SWbemObjects; commands
	 * covered by optimizedCommands are dropped in executeCommands and get no entry here.
	 */
	@Override
	public Map<Command, Collection<SWbemObject>> process(CommandSet commandSet, OptimizedCommandSet optimizedCommands, WmiProgressListener progressListener) throws Exception {

		if (!isConnected) {
			throw new Exception("Not connected");
		}

		Map<Command, Collection<SWbemObject>> returnValue = new HashMap<Command, Collection<SWbemObject>>();

		Map<Command, CommandResultVBScript> resultMap = executeCommands(this.host, this.username, this.password, commandSet, optimizedCommands, progressListener);

		if (resultMap != null) {
			for (Map.Entry<Command, CommandResultVBScript> mapEntry : resultMap.entrySet()) {

				Command command = mapEntry.getKey();
				CommandResultVBScript result = mapEntry.getValue();

				if (result != null && result.getStdOut() != null) {
					returnValue.put(command, parseSWbemObjects(result.getStdOut()));
				} else {
					returnValue.put(command, null);
				}

			}
			return returnValue;
		}
		return returnValue;
	}

	/**
	 * Test if WMI on VBScript is supported on this system. 
	 * @return True if VBScript works, false otherwise. 
	 */
	public static synchronized boolean supported() {
		// Runs a one-off probe script with no timeout; the outcome is true only when there is no
		// error string and stdout contains "OK".
		if (vbsSupported == null) {
			String script =
				// try to get a SWbemLocator object.  If it's not supported, this will fail.
				"If IsNull(CreateObject(\"WbemScripting.SWbemLocator\")) Then\n" +
					"WScript.StdOut.Write \"ERROR\"\n" +
				"Else\n" +
					"WScript.StdOut.Write \"OK\"\n" +
				"End If\n";

			CommandResultVBScript result;
			try {
				// set vbsSupported based on the result we got back
				result = VBScript.runNoTimeout(null, script, null);
				vbsSupported = (result.getErrorString() == null) && result.getStdOut().contains("OK");
			} catch(IOException e) {
				// if an exception occurred, running the vbs failed, so set vbsSupported to false.
				vbsSupported = false;
			}
		}
		return vbsSupported;
	}


	/**
	 * Connects to device
	 * @param address address of device
	 * @param username username to connect as
	 * @param password password to use to connect
	 * @param timeoutSeconds timeout for the connect script
	 * @return An empty string if connection succeeded otherwise a string with the error.
	 */
	private String connect(final String address, String username, String password, int timeoutSeconds) {
		
		// Nulls become empty strings, because getEscapedString(null) returns null and
		// concatenation would put the literal text "null" into the script.
		if (username == null) {
			username = "";
		}
		if (password == null) {
			password = "";
		}
		
		String namespace = "root\\cimv2";
		String script = "";
		script += "Set objSWbemLocator = CreateObject(\"WbemScripting.SWbemLocator\")\n";
		
		// The password is read from the %vspass% environment variable as comma-separated UTF-16 code points
		// and decoded back into a string here.
		script += "Function Utf16Encode(byval ucp)"+ "\n";
		// The Utf16Encode helper turns one code point into one or two UTF-16 units; for example
		// 0x1F600 minus 0x10000 is 0xF600, giving high unit 0xD800 | 0x3D = 0xD83D and low unit
		// 0xDC00 | 0x200 = 0xDE00.
		script += "If (ucp >= 0 and ucp <= &hD7FF&) or (ucp >= &hE000& and ucp <= &hFFFF&) Then" + "\n";
		script += "Utf16Encode = ChrW(ucp)" + "\n";
		script += "Else" + "\n";
		script += "ucp = ucp - &h10000&" + "\n";
		script += "Utf16Encode = ChrW(&hD800 Or (ucp \\ &h400&)) & ChrW(&hDC00 Or (ucp And &h3FF&))" + "\n";
		script += "End If" + "\n";
		script += "End function" + "\n";
		script += 
			"Set oShell = CreateObject( \"WScript.Shell\" )\n" +
			"vspass=oShell.ExpandEnvironmentStrings(\"%vspass%\")\n" +
			"If vspass = \"%vspass%\" Then\n" +
			"vspass = \"\"\n" + 
			"Else\n" +
			"decodedpass = \"\"\n" +
			"For each x in Split(vspass,\",\")\n" +
			"decodedpass = decodedpass & Utf16Encode(CLng(x))\n" +
			"Next\n"+
			"vspass = decodedpass\n" +
			"End If\n";
		
		script +=  "Const wbemConnectFlagUseMaxWait = 128\n";
			
		// Without this, a failing ConnectServer would abort the script; with it, the Err check
		// below writes "Source: Description", for example "SWbemLocator: Access is denied.", which
		// login parses.
		script += "On Error Resume Next" + "\n";
		
		// The address and username are embedded as quote-escaped literals, while the password
		// comes only from the vspass variable decoded above.
		script += "Set objSWbemService = objSWbemLocator.ConnectServer(\""
				+ getEscapedString(address) + "\", \"" + namespace + "\", \""
				+ getEscapedString(username) + "\", vspass,,,wbemConnectFlagUseMaxWait)" + "\n";
	
		script += "If Err.Number <> 0 Then" + "\n"
				+ "WScript.StdErr.WriteLine Err.Source & \": \" & Err.Description" + "\n"
				+ "WScript.Quit Err.Number" + "\n"
				+ "Err.Clear" + "\n"
				+ "End If" + "\n";

		long start = System.currentTimeMillis();
		CommandResultVBScript result;
		try {
			// Any non-null error string counts as failure and is returned as is; an IOException
			// returns its message instead, after the elapsed time is logged.
			result = VBScript.run(summaryLog, script, password, password != null ? Arrays.asList(password):null, null, timeoutSeconds);

			if (result.getErrorString() != null) {
				return result.getErrorString();
			} else {
				return "";
			}
		} catch (IOException e) {
			long end = System.currentTimeMillis();
			log.warn("Connect failed after " + (end-start) + "ms");
			return e.getMessage();
		}
	}
	
	/**
	 * Executes commands against the given address, driving it through a thread pool
	 * @param address address to query
	 * @param username username to use
	 * @param password password to use
	 * @param commands contains all commands to execute
	 * @param optimizedCommandSet a pre-optimized command set
	 * @param progressListener a listener on the progress of the discovery
	 * @return command to result mapping for all commands
	 */
	private Map<Command, CommandResultVBScript> executeCommands(String address, String username, String password, CommandSet commands, OptimizedCommandSet optimizedCommandSet, WmiProgressListener progressListener) throws InterruptedException {

		// Maps each executed command to its result, with null for failed tasks; an empty map is
		// returned when there is nothing to run.
		Map<Command, CommandResultVBScript> returnValue = new HashMap<Command, CommandResultVBScript>();

		Collection<WMICommand> commandList = commands.getCommands(this);
		
		// Commands already covered by the optimized set are removed, unless this set is itself the
		// optimized set or a chained set, whose commands always run.
		if (optimizedCommandSet != null && !(commands instanceof OptimizedCommandSet) && !(commands instanceof ChainedCommandSet)) {
			Iterator<WMICommand> cmdIter = commandList.iterator();
			while (cmdIter.hasNext()) {
				WMICommand cmd = cmdIter.next();
				if (optimizedCommandSet.isOptimized(cmd)) {
					cmdIter.remove();
				}
			}
		}
		
		if (commandList==null || commandList.isEmpty()) {
			return returnValue;
		}
		
		// The completion service hands back futures in finish order, and the futures map turns
		// each finished future back into its command.
		CompletionService<CommandResultVBScript> completionService = new ExecutorCompletionService<CommandResultVBScript>(commandSetExecutor);
		
		Map<Future<CommandResultVBScript>, WMICommand> futures = new HashMap<Future<CommandResultVBScript>, WMICommand>();
		
		for (WMICommand command : commandList) {
			futures.put(completionService.submit(new WMICommandTask(scriptExecutor, address, username, password, command)), command);
		}
		
		int totalCommands = futures.size();

		while (! futures.isEmpty()) {
			// Blocks until some task finishes; an interrupt while waiting propagates out as
			// InterruptedException.
			Future<CommandResultVBScript> wmiFuture = completionService.take();
			WMICommand wmiCommand = futures.remove(wmiFuture);
			try {
				CommandResultVBScript result = wmiFuture.get();
				returnValue.put(wmiCommand, result);
			} catch (ExecutionException e) {
				if (e.getCause() instanceof IOException) {
					// runVBScript wraps the IOException it catches, so the cause's cause holds the
					// underlying script failure message.
					log.warn("CommandTask failed: " + e.getCause().getMessage() + " >> " + e.getCause().getCause().getMessage());
				}
				returnValue.put(wmiCommand, null);
				// Other failures only leave a null result, but an OutOfMemoryError inside a task
				// is rethrown here.
				if (e.getCause() instanceof OutOfMemoryError) {
					throw (OutOfMemoryError) e.getCause();
				}
			}
			if (progressListener != null) {
				// Progress counts finished commands, failed ones included, so 3 of 10 done reports
				// (3, 10).
				progressListener.progress(returnValue.size(), totalCommands);
			}
		}
		
		return returnValue;
	}
	
	/**
	 * Executes a single WMI Command via Vbscript
	 * @param executor The executor used to run the script
	 * @param address The address of the device
	 * @param username The username
	 * @param password The password
	 * @param command The command to execute
	 * @return The result of the command
	 */
	private CommandResultVBScript runVBScript(ExecutorService executor, String address, String username, String password, WMICommand command) throws IOException {
		// Builds the script from the command with the target, the domain derived from the username
		// and the credentials; a null script skips execution and yields a null result.
		String script = command.getConfiguredVbScript(address, getDomain(username), username, password);
		if (script == null) {
			return null;
		}
		
		CommandResultVBScript result;
		try {
			result = VBScript.run(summaryLog, script, password, password != null ? Arrays.asList(password):null, executor, scriptTimeOut);

			// A script error string is turned into an IOException, which the catch below wraps
			// with the command and address.
			if (result.getErrorString() != null) {
				if (ProbeWMI.debugDiscovery) log.warn("Script error: " + result.getErrorString() + "\n" + script);
				throw new IOException("Script error: " + result.getErrorString());
			}
			
			if (result.getRawOutput() != null) {
				String extraId = "vboutput." + (new Date().getTime());
				// The password is masked before the raw output is saved, and the timestamped
				// extraId names the dump in the warning.
				result.getRawOutput().maskString(password);
				VBOutput output = result.getRawOutput();
				if (output != null && probe.saveFile(output, extraId)) {
					log.warn("There was an error in running a VB script. Dumping raw VB output to file with extraId: " + extraId);
				}
			}
			
		} catch (IOException e) {
			throw new IOException("Failed executing command '" + command + "' on '" + address + "'", e);
		}
		return result;
	}

	/**
	 * Parse lines of SWbem objects into SWbemObjects.
	 * @param lines output lines of the script
	 * @return the parsed objects
	 */
	private Collection<SWbemObject> parseSWbemObjects(List<String> lines) {
		// Scans for "Path: X" lines with a non-empty X and collects every following line up to and
		// including "};" as that object's text; lines before the first Path line are ignored, and
		// a block with no "};" runs to the end of the output.
		Collection<SWbemObject> objects = new ArrayList<SWbemObject>();

		Iterator<String> it = lines.iterator();
		while (it.hasNext()) {
			String line = it.next();
			if (line.matches("^Path: .+")) {
				String path = line.substring("Path: ".length());
				String s = "";
				while (it.hasNext()) {
					line = it.next();
					s += line + "\n";
					if (line.equals("};")) {
						break;
					}
				}
				// toSWbemObject may return null for a block, and such blocks are dropped rather
				// than added.
				SWbemObject object = this.toSWbemObject(path, s);
				if (object != null) {
					objects.add(object);
				}
			}
		}

		return objects;
	}
	
	@Override
	public void cleanUp() {
		// shutdown lets tasks that are already queued finish before the pools stop; the summary
		// log is then written out once and cleared.
		commandSetExecutor.shutdown();
		scriptExecutor.shutdown();
		if (summaryLog != null) {
			summaryLog.dumpToLog(log);
			summaryLog.reset();
		}
	}
	
	/**
	 * Interrupt the processor stopping all other executions.
	 */
	@Override
	public void interrupted() {
		// shutdownNow interrupts running script and command tasks and discards queued ones.
		if (commandSetExecutor != null) {
			commandSetExecutor.shutdownNow();
		}
		if (scriptExecutor != null) {
			scriptExecutor.shutdownNow();
		}
	}
	
	/**
	 * Escapes double quotes so the value can be placed inside a VBScript double-quoted string literal.
	 * @param strVal Value to be escaped. Can be null.
	 * @return The escaped value, or null if strVal is null.
	 */
	private String getEscapedString(String strVal) {
		// Doubles every double quote, as VBScript string literals require; for example a"b becomes
		// a""b.
		if (strVal==null)
			return null;
		else
			return strVal.replace("\"", "\"\"");
	}
	
	/**
	 * Groups ExecQuery and InstancesOf commands from optimizable sets by namespace, keeping only
	 * groups with more than one command; it returns null when no group qualifies, for example two
	 * root\cimv2 queries give one MultiCommand while a lone root\default query is left out.
	 */
	@Override
	public OptimizedCommandSet getOptimizedCommands(List<CommandSet> cmdSets) {
		Map<String, MultiCommand> multiCommands = new HashMap<String, MultiCommand>();
		
		for (CommandSet cmdSet : cmdSets) {
			// Chained, required and non-optimizable sets are never merged, so their commands
			// always run on their own.
			if (cmdSet instanceof ChainedCommandSet || cmdSet instanceof RequiredCommandSet || !cmdSet.canOptimize()) {
				continue;
			}
			
			Collection<WMICommand> commands = cmdSet.getCommands(this);
			for (WMICommand command : commands) {
				if (command instanceof ExecQuery|| command instanceof InstancesOf) {
					String namespace = command.getNamespace();
					MultiCommand multiCommand = multiCommands.get(namespace);
					if (multiCommand == null) {
						multiCommand = new MultiCommand(namespace);
						multiCommands.put(namespace, multiCommand);
					}
					multiCommand.addCommand(command);
				}
			}
		}
		OptimizedCommandSet optimizedCommandSet = null;
		for (MultiCommand multiCommand : multiCommands.values()) {
			if (multiCommand.getCommands().size() > 1) {
				if (optimizedCommandSet == null) {
					optimizedCommandSet = new OptimizedCommandSet();
				}
				optimizedCommandSet.addCommand(multiCommand);
			}
		}
		return optimizedCommandSet;
	}
	
	/**
	 * Callable that runs on the command-set pool and carries the arguments for one runVBScript
	 * call, including the script pool that VBScript.run receives.
	 */
	private class WMICommandTask implements Callable<CommandResultVBScript> {

		private String host;
		private String user;
		private String pass;
		private WMICommand command;
		private ExecutorService executor;
		
		WMICommandTask (ExecutorService executor, String host, String user, String pass, WMICommand command) {
			this.host = host;
			this.user = user;
			this.pass = pass;
			this.command = command;
			this.executor = executor;
		}
		
		/**
		 * Exceptions thrown by runVBScript surface as ExecutionException in executeCommands.
		 */
		@Override
		public CommandResultVBScript call() throws Exception {
			return runVBScript(executor, host, user, pass, command);
		}
		
	}

}
