/*
 * Runs discovery commands on a Windows host over WinRM and turns their output into result maps. A
 * caller first calls login, which tries each credential in turn until connect opens a
 * RemoteShellHandler and reads the computer-system object; that handler and the last tried
 * username and password are then shared by every later call. The process overloads delegate to
 * executeCommands, which runs PowerShell commands first and falls back to WMI VBScript commands
 * only when no PowerShell command succeeded or a critical one failed. Each task goes through a
 * single-thread command-set pool, and script runs are handed a second single-thread pool. cleanUp
 * or interrupted ends both pools, so the instance cannot run commands afterwards.
 */
package com.fennerix.discovery.probe.wmi.processor.winrm;

import com.fennerix.discovery.CredentialResult;
import com.fennerix.discovery.Option;
import com.fennerix.discovery.OptionDef;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.cred.UserCredential;
import com.fennerix.discovery.probe.wmi.CommandResult;
import com.fennerix.discovery.probe.wmi.EnvVariable;
import com.fennerix.discovery.probe.wmi.ProbeWMI;
import com.fennerix.discovery.probe.wmi.SWbemObject;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.WmiProgressListener;
import com.fennerix.discovery.probe.wmi.commands.Command;
import com.fennerix.discovery.probe.wmi.commands.ExecQuery;
import com.fennerix.discovery.probe.wmi.commands.InstancesOf;
import com.fennerix.discovery.probe.wmi.commands.MultiCommand;
import com.fennerix.discovery.probe.wmi.commands.PowerShellCommand;
import com.fennerix.discovery.probe.wmi.commands.TaskServiceEnumeration;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.discovery.probe.wmi.commandsets.AbstractPSEnabledCommandSet;
import com.fennerix.discovery.probe.wmi.commandsets.AbstractScriptCommandSet;
import com.fennerix.discovery.probe.wmi.commandsets.ChainedCommandSet;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSet;
import com.fennerix.discovery.probe.wmi.commandsets.OptimizedCommandSet;
import com.fennerix.discovery.probe.wmi.commandsets.RequiredCommandSet;
import com.fennerix.discovery.probe.wmi.powershell.PSObject;
import com.fennerix.discovery.probe.wmi.wsman.WSMan;
import com.fennerix.discovery.probe.wmi.wsman.rsp.RemoteShellHandler;
import com.fennerix.logging.LogBuilder;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.setting.ProgramSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.login.LoginException;
import javax.xml.soap.SOAPException;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

public class WmiProcessorWinRM extends WmiProcessor {
	private static transient Logger log = LoggerFactory.getLogger(WmiProcessorWinRM.class);

	/**
	 * Probe that supplies per-credential options such as the HTTPS flag and port, and receives
	 * per-credential login results.
	 */
	private ProbeWMI probe;
	/**
	 * Shell session created by connect; replaced on every connect and set to null by cleanUp or
	 * after a connect that finds no computer-system object.
	 */
	private RemoteShellHandler remoteShellHandler;
	/**
	 * Overwritten on each login attempt, so after a failed login it holds the last credential
	 * tried, not a working one.
	 */
	private String username = null;
	private String password = null;
	/**
	 * Set only on a successful login; getOption returns null until then.
	 */
	private UserCredential loggedInCred = null;
	/**
	 * Single-thread pool that runs each CommandTask, so tasks submitted in one batch run one after
	 * another.
	 */
	private ExecutorService commandSetExecutor;
	private ExecutorService scriptExecutor;

	public WmiProcessorWinRM(String host, ProbeWMI probe) {
		super(host);
		this.probe = probe;
		// Captured once so that worker threads carry the creating thread's name, e.g. parent
		// "Probe-7" yields "Probe-7-ScriptThread-3".
		final String parentThreadName = Thread.currentThread() != null ? Thread.currentThread().getName() : "";
		ThreadFactory scriptThreadFactory = new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				t.setName(parentThreadName + "-Script" + t.getName());
				return t;
			}
		};
		ThreadFactory commandSetThreadFactory = new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				t.setName(parentThreadName + "-CommandSet" + t.getName());
				return t;
			}
		};
		// Each pool has exactly one thread; the script pool is handed to the runners inside
		// CommandTask rather than used for submitting tasks here.
		this.scriptExecutor = Executors.newFixedThreadPool(1, scriptThreadFactory);
		this.commandSetExecutor = Executors.newFixedThreadPool(1, commandSetThreadFactory);
	}

	/**
	 * Retrieves the winrs configuration of the remote host
	 */
	private WinRMConfig getWinRMConfig(String domain, String user, String pass) {
		// Insertion-ordered so that config entries keep the order in which the remote command
		// printed them; on any failure the map stays partly or wholly empty and a WinRMConfig is
		// still returned.
		Map<String, String> winrmConfig = new LinkedHashMap<>();
		try {
			// With domain "CORP" and user "admin" this yields "CORP\admin"; a null domain leaves
			// the bare user.
			String userForWinrmConfig = domain != null ? domain + "\\" + user : user;
			// escape single quotes for the single-quoted PowerShell string literal
			String quotedUser = String.valueOf(userForWinrmConfig).replace("'", "''");
			// Uses the caller's credential only when $env:vspass is set; the script rebuilds the
			// password from that variable's comma-separated character codes and passes it as a
			// PSCredential to Get-WSManInstance.
			String winrmConfigSPScript = "if ([string]::IsNullOrEmpty($env:vspass)) {Get-WSManInstance winrm/config/winrs} else {Get-WSManInstance winrm/config/winrs -Credential (New-Object System.Management.Automation.PSCredential ('" + quotedUser + "', (ConvertTo-SecureString ((& {foreach ($c in ($env:vspass -split ',')) {[char][int]$c}}) -join '') -AsPlainText -Force)))}";
			CommandResultPowerShell output = remoteShellHandler.executePowerShellCommand(winrmConfigSPScript, true, false);
			if (output != null && output.getStdOut() != null) {
				// Splits each line at its first colon and trims both sides, e.g. "MaxShellsPerUser
				// : 30" becomes key "MaxShellsPerUser" with value "30"; lines without a colon are
				// skipped.
				Pattern configPattern = Pattern.compile("^([^:]+):(.+)$", Pattern.CASE_INSENSITIVE);
				for (String line : output.getStdOut()) {
					Matcher matcher = configPattern.matcher(line);
					if (matcher.matches()) {
						winrmConfig.put(matcher.group(1).trim(), matcher.group(2).trim());
					}
				}
			}
			// Stderr is logged only if some line contains "error" in any case, so warnings or
			// progress text alone stay silent.
			if (output != null && output.getStdErr() != null && !output.getStdErr().isEmpty()) {
				boolean noError = true;
				for (String line : output.getStdErr()) {
					if(line.toLowerCase().contains("error")) {
						noError = false;
					}
				}
				if(!noError) {
					log.warn("Failed to read winrs config: " + output.getStdErr());
				}
			}
		} catch (Exception e) {
			log.warn("Failed to read winrs config", e);
		}
		return new WinRMConfig(winrmConfig);
	}

	/**
	 * Establish a connection to a winrm host and returns basic information.
	 */
	private String connect(String host, String domain, String user, String pass, boolean useHttps, int port) throws SOAPException, IOException, InterruptedException {			
		// Quotes at either end are stripped and a missing backslash after a drive letter is added,
		// e.g. "C:Temp" becomes C:\Temp; a path already written as C:\Temp is left as it is.
		String remoteScriptFolder = (String) ProgramSettings.instance().get(ProgramSettings.DISCOVERY_PROBE_WMI_REMOTE_SCRIPT_FOLDER);
		if(remoteScriptFolder != null) {
			remoteScriptFolder = remoteScriptFolder.replaceAll("^\\\"", "").replaceAll("\\\"$", "").replaceAll("^([A-Za-z]{1}):([A-Za-z0-9]{1})", "$1:\\\\$2");
		}		
		// Username and password are handed to the shell handler as encoded environment variables;
		// if encoding fails only an error is logged and the connection goes ahead with whatever
		// entries were added.
		Map<String, String> creds = new HashMap<>();	
		try {
			if (user != null) {
				creds.put(EnvVariable.USERNAME.getVariableName(), EnvVariable.getEncoded(user));
			}
			if (pass != null) {
				creds.put(EnvVariable.PASSWORD.getVariableName(), EnvVariable.getEncoded(pass));
			}
		} catch (Exception e) {
			log.error("Failed to set environmentVariables", e);
		}		
		// Closes any earlier session before it is replaced, so a retry in login does not leave the
		// previous shell open.
		if (remoteShellHandler != null) {
			remoteShellHandler.cleanUp();
		}
		remoteShellHandler = new RemoteShellHandler(new WSMan(host, domain, user, pass, useHttps, port), host, remoteScriptFolder, creds);
		// A null object is taken as a failed connection: the handler is cleaned up and null is
		// returned, which login treats as "try the next credential".
		PSObject computerSystem = remoteShellHandler.getComputerSystemObject();
		String system = null;
		if (computerSystem != null) {				
			String sysName = computerSystem.getPropertyValueAsString("Name");
			String sysDomain = computerSystem.getPropertyValueAsString("Domain");
			String sysDescription = computerSystem.getPropertyValueAsString("Description");
			// Builds e.g. "System: HOST1 / Domain: corp.local"; the domain and description parts
			// are added only when they are non-empty.
			system = "System: " + sysName;
			if (sysDomain != null && !sysDomain.isEmpty()) {
				system += " / Domain: " + sysDomain;
			}
			if (sysDescription != null && !sysDescription.isEmpty()) {
				system += " / Description: " + sysDescription;
			}
			// Must run after the handler exists because getWinRMConfig executes through it; the
			// temp folder is cleaned only for a session that connected.
			remoteShellHandler.setWinRMConfig(getWinRMConfig(domain, user, pass));
			remoteShellHandler.cleanTempFolder();
			return system;
		} else {
			remoteShellHandler.cleanUp();
			remoteShellHandler = null;
			return null;
		}
	}

	@Override
	public ProbeResult.Status login(List<UserCredential> credentials) {
		return login(credentials, false);
	}

	@Override
	public ProbeResult.Status login(List<UserCredential> credentials, boolean unitTest) {
		// A null or empty list ends at once, before any connection attempt.
		if (credentials == null || credentials.isEmpty()) {
			return ProbeResult.Status.NO_CREDENTIALS;
		}
		Queue<UserCredential> queue = new LinkedList<UserCredential>(credentials);
		UserCredential userCred = null;
		// Holds the status of the most recent classified failure; the final else branch leaves it
		// unchanged, so it stays NO_VALID_CREDENTIALS when no attempt fails in a recognised way.
		ProbeResult.Status status = ProbeResult.Status.NO_VALID_CREDENTIALS;
		while ((userCred = queue.poll()) != null) {
			username = userCred.getUsername();
			password = userCred.getPassword();
			// Options are looked up per credential, so each credential can set its own HTTPS flag
			// and port; they are unboxed without a null check.
			Option<Boolean> optUseHttp = this.probe.getOption(userCred, OptionDef.WINRM_HTTPS);
			Option<Integer> optPort = this.probe.getOption(userCred, OptionDef.WINRM_PORT);
			try {
				boolean useHttps = (Boolean) optUseHttp.getValue();
				int port = (Integer) optPort.getValue();
				// connect receives the full username through getDomain and stripDomain; a null
				// result, i.e. no computer-system object, leaves the loop to try the next
				// credential.
				connectionResult = connect(host, getDomain(username), stripDomain(username), password, useHttps, port);
				if (connectionResult != null) {
					LogBuilder builder = log.debugp("OK");
					Map<String, String> logData = new LinkedHashMap<>();
					logData.put("cred", userCred.toString());
					builder.p("wmi", logData);
					builder.log();
					// Every process overload checks this flag and throws "Not connected" when it
					// is false.
					isConnected = true;
					this.loggedInCred = userCred;
					this.probe.credentialResult(userCred, new CredentialResult(CredentialResult.Status.OK));
					return ProbeResult.Status.OK;
				}
			} catch (Exception e) {				
				// The cause of the exception, not the exception itself, picks the status: a
				// refused host connection maps to CONNECTION_REFUSED, a LoginException to
				// NO_VALID_CREDENTIALS, and a connect timeout to NO_RESPONSE.
				if (e.getCause() != null && e.getCause() instanceof HttpHostConnectException) {
					status = ProbeResult.Status.CONNECTION_REFUSED;
					this.lastErrorMsg = e.getCause().getMessage();
					this.probe.credentialResult(userCred, new CredentialResult(CredentialResult.Status.CONNECTION_REFUSED, e.getCause().getMessage()));
					LogBuilder builder = log.debugp("Failed");
					Map<String, String> logData = new LinkedHashMap<>();
					logData.put("cred", userCred.toString());
					logData.put("error", e.getCause().getMessage());
					builder.p("wmi", logData);
					builder.log();
				} else if (e.getCause() != null && e.getCause() instanceof LoginException) {
					status = ProbeResult.Status.NO_VALID_CREDENTIALS;
					this.lastErrorMsg = e.getCause().getMessage();
					this.probe.credentialResult(userCred, new CredentialResult(CredentialResult.Status.ACCESS_DENIED, e.getCause().getMessage()));
					LogBuilder builder = log.debugp("Failed");
					Map<String, String> logData = new LinkedHashMap<>();
					logData.put("cred", userCred.toString());
					logData.put("error", e.getCause().getMessage());
					builder.p("wmi", logData);
					builder.log();
				} else if (e.getCause() instanceof ConnectTimeoutException) {
					status = ProbeResult.Status.NO_RESPONSE;
					this.lastErrorMsg = e.getCause().getMessage();
					this.probe.credentialResult(userCred, new CredentialResult(CredentialResult.Status.NO_RESPONSE, e.getCause().getMessage()));
					LogBuilder builder = log.debugp("Failed");
					Map<String, String> logData = new LinkedHashMap<>();
					logData.put("cred", userCred.toString());
					logData.put("error", e.getCause().getMessage());
					builder.p("wmi", logData);
					builder.log();
				} else {
					// Reports FAILED for this credential but leaves the returned status untouched.
					this.probe.credentialResult(userCred, new CredentialResult(CredentialResult.Status.FAILED, e.getMessage()));
					log.debug("Failed for " + userCred + ": " + e.getMessage(), e);
				}
			}
		}
		return status;
	}

	@Override
	public UserCredential getLoggedInCredential() {
		return this.loggedInCred;
	}

	@Override
	public Map<Command, List<String>> process(AbstractScriptCommandSet commandSet, WmiProgressListener progressListener) throws Exception {
		if (!this.isConnected) {
			throw new Exception("Not connected");
		}
		// Every command in the output gets an entry; a null result or null stdout becomes an empty
		// list, so callers never see null values.
		Map<Command, List<String>> returnMap = new HashMap<>();
		Map<Command, CommandResult> output = executeCommands(this.host, username, password, commandSet, null, progressListener);
		if (output != null) {
			for (Map.Entry<Command, CommandResult> entry : output.entrySet()) {
				Command command = entry.getKey();
				CommandResult result = entry.getValue();
				if (result == null || result.getStdOut() == null) {
					returnMap.put(command, new ArrayList<>());
				} else {
					List<String> resultList = result.getStdOut();
					returnMap.put(command, resultList);
				}
			}
		}
		return returnMap;
	}

	/**
	 * Same as the CommandSet overload, but PowerShell results are also stored in the cache as raw
	 * stdout text before being parsed.
	 */
	public Map<Command, Collection<SWbemObject>> process(WmiCache wmiCache, AbstractPSEnabledCommandSet commandSet, OptimizedCommandSet optimizedSet, WmiProgressListener progressListener) throws Exception {
		if (!this.isConnected) {
			throw new Exception("Not connected");
		}
		Map<Command, Collection<SWbemObject>> returnMap = new HashMap<>();
		Map<Command, CommandResult> output = executeCommands(this.host, username, password, commandSet, optimizedSet, progressListener);
		if (output != null) {
			for (Map.Entry<Command, CommandResult> entry : output.entrySet()) {
				// Check for PowerShell command
				Command command = entry.getKey();
				CommandResult result = entry.getValue();
				// Only PowerShell commands with a PowerShell result are cached; a failed command
				// maps to null and is skipped here while still getting an empty list below.
				if (command instanceof PowerShellCommand && result instanceof CommandResultPowerShell) {
					wmiCache.addPowerShellResult((PowerShellCommand) command, ((CommandResultPowerShell) result).getStdOutAsString());
				}
				// Parse SWbemObjects
				if (result == null || result.getStdOut() == null) {
					returnMap.put(command, new ArrayList<>());
				} else {
					Collection<SWbemObject> resultList = parseSWbemObjects(result.getStdOut());
					returnMap.put(command, resultList);
				}

			}
		}
		return returnMap;
	}

	@Override
	public Map<Command, Collection<SWbemObject>> process(CommandSet commandSet, OptimizedCommandSet optimizedSet, WmiProgressListener progressListener) throws Exception {
		if (!this.isConnected) {
			throw new Exception("Not connected");
		}
		Map<Command, Collection<SWbemObject>> returnMap = new HashMap<>();
		Map<Command, CommandResult> output = executeCommands(this.host, username, password, commandSet, optimizedSet, progressListener);
		if (output != null) {
			for (Map.Entry<Command, CommandResult> entry : output.entrySet()) {
				Command command = entry.getKey();
				CommandResult result = entry.getValue();
				if (result == null || result.getStdOut() == null) {
					returnMap.put(command, new ArrayList<>());
				} else {
					Collection<SWbemObject> resultList = parseSWbemObjects(result.getStdOut());
					returnMap.put(command, resultList);
				}
			}
		}
		return returnMap;
	}

	/**
	 * Executes multiple {@link Command}
	 */
	private Map<Command, CommandResult> executeCommands(String host, String user, String pass, CommandSet commandSet, OptimizedCommandSet optimizedCmdSet, WmiProgressListener progressListener) throws InterruptedException {
		Map<Command, CommandResult> resultMap = new HashMap<>();
		Collection<? extends Command> commands = commandSet.getCommands(this);
		// Commands already covered by the optimized set are removed from the collection returned
		// by getCommands, unless the set is itself an optimized or chained set.
		if (optimizedCmdSet != null && !(commandSet instanceof OptimizedCommandSet) && !(commandSet instanceof ChainedCommandSet)) {
			// if an optimized command exists, use it instead of what was passed in
			Iterator<? extends Command> cmdIt = commands.iterator();
			while (cmdIt.hasNext()) {
				WMICommand cmd = (WMICommand) cmdIt.next();
				if (optimizedCmdSet.isOptimized(cmd)) {
					cmdIt.remove();
				}
			}
		}
		// Both the PowerShell and the fallback phases share this service, whose futures come from
		// the single-thread command-set pool.
		CompletionService<CommandResult> completionService = new ExecutorCompletionService<CommandResult>(this.commandSetExecutor);		
		// Stays true unless a PowerShell command succeeds, so command sets without PowerShell
		// support always run their WMI commands.
		boolean isFallbackExecution = true;
		if (commandSet instanceof AbstractPSEnabledCommandSet) {
			Map<Future<CommandResult>,PowerShellCommand> psCommandMap = new HashMap<>();
			AbstractPSEnabledCommandSet psEnabledCmdSet = (AbstractPSEnabledCommandSet) commandSet;
			List<PowerShellCommand> failedCriticalCmds = new ArrayList<>();
			for (PowerShellCommand psCmd : psEnabledCmdSet.getPowerShellCommands()) {						
				if (psCmd == null) {
					continue;
				}				
				// Each PowerShell command is submitted and then awaited before the next one is
				// submitted, so these commands run strictly in order.
				Future<CommandResult> future = completionService.submit(new CommandTask(scriptExecutor, psCmd, user, pass));
				psCommandMap.put(future, psCmd);
				try {
					while (!psCommandMap.isEmpty()) {
						future = completionService.take();
						PowerShellCommand cmd = psCommandMap.remove(future);
						try {
							CommandResult result = future.get();
							resultMap.put(cmd, result);
							isFallbackExecution = false;
						} catch (ExecutionException e) {
							// Critical failures are recorded so that, after all PowerShell
							// commands have run, the WMI commands are executed as well.
							if (cmd.isCritical()) {
								failedCriticalCmds.add(cmd);
							}
							if (e.getCause() instanceof IOException) {
								log.warn("CommandTask failed: " + e.getCause().getMessage() + " >> " + e.getCause().getCause().getMessage());								
							} else if (e.getCause() instanceof PowerShellException) {
								log.warn("PowerShell Command failed: " + e.getCause().getMessage());
							}
							// The failed command still gets an entry, which the process methods
							// turn into an empty collection.
							resultMap.put(cmd, null);							
						}
					}
				} catch (InterruptedException ie) {
					// On interruption the remote shell is told to stop and the partial results are
					// returned at once, skipping the fallback phase.
					this.remoteShellHandler.interrupt();
					return resultMap;
				}
			}
			if(!failedCriticalCmds.isEmpty()) {
				isFallbackExecution = true;
			}
		}
		if (!(commands == null) && !commands.isEmpty()) {			
			if (isFallbackExecution) {
				Map<Future<CommandResult>,Command> commandMap = new HashMap<>();
				for (Command command : commands) {					
					// Unlike the PowerShell phase, all fallback commands are queued before any
					// result is awaited, and results are then taken in completion order.
					Future<CommandResult> future = completionService.submit(new CommandTask(scriptExecutor, command, user, pass));
					commandMap.put(future, command);
				}
				// Fixed before the loop so progress is reported against the full count, e.g. with
				// 3 commands the first completion reports progress(1, 3).
				int commandCount = commandMap.size();
				try {
					while (!commandMap.isEmpty()) {
						Future<CommandResult> future = completionService.take();
						Command command = commandMap.remove(future);
						try {
							CommandResult result = future.get();
							resultMap.put(command, result);
						} catch (ExecutionException e) {
							if (e.getCause() instanceof IOException) {
								log.warn("CommandTask failed (" + command + "): " + e.getCause().getMessage() + " >> " + e.getCause().getCause().getMessage());
							} 
							resultMap.put(command, null);
							// An OutOfMemoryError inside a task is rethrown to the caller instead
							// of being recorded as a null result.
							if (e.getCause() instanceof java.lang.OutOfMemoryError) {
								throw (java.lang.OutOfMemoryError) e.getCause();
							}
						}
						if (progressListener != null) {
							progressListener.progress(commandCount - commandMap.size(), commandCount);
						}
					}
				} catch (InterruptedException ie) {
					// Interruption stops the remote shell and ends the wait; the partial map is
					// still returned below.
					this.remoteShellHandler.interrupt();
				}
			}
		}
		return resultMap;
	}

	/**
	 * Parses {@link SWbemObject} from WMI output
	 */
	private Collection<SWbemObject> parseSWbemObjects(List<String> output) {
		// Objects are cut out of the output by a "Path: " header line, and the lines that follow
		// up to and including a line that is exactly "};" become the object text.
		Collection<SWbemObject> rootObjects = new ArrayList<>();
		Iterator<String> outputIt = output.iterator();
		while (outputIt.hasNext()) {
			String line = outputIt.next();
			if (line.matches("^Path: .+")) {
				String path = line.substring("Path: ".length());
				String swbemObjectStr = "";
				while (outputIt.hasNext()) {
					String objLine = outputIt.next();
					swbemObjectStr += objLine + "\n";
					// If no "};" line follows, the rest of the output is taken as one object's
					// text.
					if (objLine.equals("};")) {
						break;
					}
				}
				// Objects that toSWbemObject cannot build (null) are dropped, so the result may
				// hold fewer objects than there were Path lines.
				SWbemObject rootObject = toSWbemObject(path, swbemObjectStr);
				if (rootObject != null) {
					rootObjects.add(rootObject);
				}
			}
		}
		return rootObjects;
	}

	@Override
	public void cleanUp() {
		if (this.remoteShellHandler != null) {
			remoteShellHandler.cleanUp();
			remoteShellHandler = null;
		}		
		// Plain shutdown lets queued tasks finish but rejects new ones, so no process call can run
		// after cleanUp.
		this.commandSetExecutor.shutdown();
		this.scriptExecutor.shutdown();		
	}

	@Override
	public OptimizedCommandSet getOptimizedCommands(List<CommandSet> commandSets) {
		// Keyed by namespace, so ExecQuery and InstancesOf commands in the same namespace are
		// merged into one MultiCommand.
		Map<String, MultiCommand> multiCommands = new HashMap<>();
		for (CommandSet commandSet : commandSets) {
			// Chained sets, required sets and sets that report they cannot be optimized keep their
			// commands as they are.
			if (commandSet instanceof ChainedCommandSet || commandSet instanceof RequiredCommandSet || !commandSet.canOptimize()) {
				continue;
			}
			for (WMICommand cmd : commandSet.getCommands(this)) {
				if (cmd instanceof ExecQuery || cmd instanceof InstancesOf) {
					String namespace = cmd.getNamespace();
					MultiCommand multiCommand = multiCommands.get(namespace);
					if (multiCommand == null) {
						multiCommand = new MultiCommand(namespace);
						multiCommands.put(namespace, multiCommand);
					}
					multiCommand.addCommand(cmd);
				}
			}
		}
		OptimizedCommandSet optimizedCommands = null;
		for (MultiCommand multiCommand : multiCommands.values()) {
			// A namespace with a single command gains nothing from merging and is left out, e.g.
			// two queries in root\cimv2 and one in root\default give one MultiCommand; null is
			// returned when nothing qualifies.
			if (multiCommand.getCommands().size() > 1) {
				if (optimizedCommands == null) {
					optimizedCommands = new OptimizedCommandSet();
				}
				optimizedCommands.addCommand(multiCommand);
			}
		}
		return optimizedCommands;
	}

	@Override
	public void interrupted() {
		if (this.remoteShellHandler != null) {
			this.remoteShellHandler.interrupt();
		}
		if(this.commandSetExecutor != null) {
			// shutdownNow interrupts running tasks, which surfaces as an InterruptedException in
			// executeCommands.
			this.commandSetExecutor.shutdownNow();
		}
		if(this.scriptExecutor != null) {
			this.scriptExecutor.shutdownNow();
		}
	}

	@Override
	public <T> Option<T> getOption(OptionDef<T> def) {
		// The option is resolved for the credential that logged in; before a successful login this
		// returns null.
		if (this.probe != null && this.loggedInCred != null) {
			return this.probe.getOption(this.loggedInCred, def);
		}
		return null;
	}

	/**
	 * Runs one command on the current remote shell; PowerShell and WMI commands take separate
	 * paths, and any other command type yields null.
	 */
	private class CommandTask implements Callable<CommandResult> {
		private String user;
		private String pass;
		private Command command;
		private ExecutorService executor;

		CommandTask(ExecutorService executor, Command command, String user, String pass) {
			this.user = user;
			this.pass = pass;
			this.command = command;
			this.executor = executor;
		}

		@Override
		public CommandResult call() throws Exception {
			CommandResult commandResult;
			if (this.command instanceof PowerShellCommand) {
				PowerShellCommand psCmd = (PowerShellCommand)this.command;
				// The script pool and the limit of 600 are passed to the runner; the result is not
				// checked for null before use.
				CommandResultPowerShell result = WinRMPowerShellCommand.run(remoteShellHandler, psCmd, this.executor, 600);
				// An error is not treated as a failure when its text contains a PowerShell
				// progress record; any other error is thrown as a PowerShellException.
				if (result.hasError()  && (result.getErrorString() == null || !result.getErrorString().toLowerCase().contains("<obj s=\"progress\""))) {
					throw new PowerShellException(result.getErrorString());
				}
				return result;
			} else if(this.command instanceof WMICommand) {
				WMICommand wmiCmd = (WMICommand)this.command;
				boolean scheduledTask = false;
				String vbScript;
				// Only task-service enumeration receives the caller's domain, user and password in
				// its script; other WMI commands are built with empty strings for all three.
				if (wmiCmd instanceof TaskServiceEnumeration) {
					scheduledTask = true;
					vbScript = wmiCmd.getConfiguredVbScript("localhost", getDomain(this.user), this.user, this.pass);
				} else {
					this.user = this.pass = "";
					String domain = "";
					vbScript = wmiCmd.getConfiguredVbScript("localhost", domain, this.user, this.pass);
				}		
				// A command that produces no script yields a null result rather than an error.
				if (vbScript == null) {
					return null;
				}
				try {					
					commandResult = WinRMVBScript.run(remoteShellHandler, vbScript, this.pass, scheduledTask, this.pass != null ? Arrays.asList(this.pass) : null, this.executor, 600);				
				} catch(Exception e) {					
					if (e.getCause() instanceof IOException) {
						log.warn("CommandTask failed (" + this.command + "): " + e.getCause().getMessage() + " >> " + e.getCause().getCause().getMessage());						
					} else {
						log.warn("CommandTask failed (" + this.command + "): " + e.getMessage(), e);						
					}
					// Runner failures are logged and turned into a null result, so in
					// executeCommands they appear as a null entry rather than an
					// ExecutionException.
					return null;
				}
				return commandResult;
			}
			return null;
		}
	}
}
