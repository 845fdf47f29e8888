/*
 * Runs a VBScript on a remote host through a RemoteShellHandler, on an executor thread with a
 * timeout. run submits a VBScriptTask, which uploads the script, executes it with the password,
 * strips the start and finish marker lines from standard output and turns any standard-error
 * output into a RuntimeException. run reports failures and timeouts as IOException, except an
 * OutOfMemoryError from the task, which it rethrows as is.
 */
package com.fennerix.discovery.probe.wmi.processor.winrm;

import com.fennerix.discovery.probe.wmi.processor.vbscript.CommandResultVBScript;
import com.fennerix.discovery.probe.wmi.wsman.rsp.RemoteShellHandler;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Supporting VBScripts over the Windows Remote Management (WinRM) interface.
 */
public class WinRMVBScript {

	/*
	 * Executes the given vbscript through a Windows Remote Management Shell (WinRMShell).
	 */
	public static CommandResultVBScript run(RemoteShellHandler remoteShellHandler,
			String script, String password, boolean removeScript, Collection<String> maskedStrings, ExecutorService executorService, int timeoutSeconds) throws IOException {
		boolean mustShutdown = false;
		// With no executor from the caller, a single-thread one is created here and shut down in
		// the finally block.
		if (executorService == null) {
			executorService = Executors.newSingleThreadExecutor();
			mustShutdown = true;
		}

		VBScriptTask callable = new VBScriptTask(remoteShellHandler, script, password, removeScript, maskedStrings);
		Future<CommandResultVBScript> future = null;
		try {
			future = executorService.submit(callable);
			// get waits at most timeoutSeconds; a TimeoutException lands in the catch, which
			// cancels the task and interrupts its thread.
			return future.get(timeoutSeconds, TimeUnit.SECONDS);
		} catch (Exception e) {
			if (future != null)
				future.cancel(true);
			// ExecutionException holds the task's own throwable as its cause, so an
			// OutOfMemoryError from the task is rethrown without the IOException wrapper.
			if (e.getCause() instanceof OutOfMemoryError)
				throw (OutOfMemoryError) e.getCause();
			else
				throw new IOException(e);
		} finally {
			if (mustShutdown)
				executorService.shutdown();
		}
	}

	private static String maskStrings(Collection<String> maskedStrings, String script) {
		if (maskedStrings==null || script==null)
			return script;

		// Each occurrence becomes as many asterisks as the string has characters, so "pw12"
		// becomes "****".
		for (String maskedString : maskedStrings) {
			String stars = "";
			for (int i=0; i<maskedString.length(); ++i)
				stars += "*";
			script = script.replace(maskedString, stars);
		}

		return script;
	}

	/**
	 * Represents a single VBScript Task
	 */
	private static class VBScriptTask implements Callable<CommandResultVBScript> {
		private final RemoteShellHandler remoteShellHandler;
		private final String script;
		private final boolean removeScript;
		private final Collection<String> maskedStrings;
		private final String password;
		VBScriptTask(RemoteShellHandler remoteShellHandler, String script, String password, boolean removeScript, Collection<String> maskedStrings) {
			this.remoteShellHandler = remoteShellHandler;
			this.script = script;
			// A null password is stored as an empty string, so executeRemoteScript never receives
			// null.
			this.password = password != null ? password : "";
			this.removeScript = removeScript;
			this.maskedStrings = maskedStrings;
		}

		@Override
		public CommandResultVBScript call() throws Exception {
			if (remoteShellHandler==null) {
				return null;
			}

			if(remoteShellHandler.isInterrupted()) {
				return null;
			}

			// Upload script
			String remoteScriptPath = remoteShellHandler.createRemoteScript(script, removeScript);

			// A null path means the upload produced no script, and the task then returns null
			// without running anything.
			if (remoteScriptPath==null)
				return null;
			else {
				// Execute script
				CommandResultVBScript result = remoteShellHandler.executeRemoteScript(remoteScriptPath, password);

				if (result==null)
					return result;

				// Strip the start and finish markers; a missing finish marker means the script did not complete
				if (!result.getStdOut().isEmpty() && result.getStdOut().get(0).contains("[SCRIPT_STARTED]")) {
					// Removing the start marker first means the check below sees only the
					// remaining lines. For example, ["[SCRIPT_STARTED]","a","[SCRIPT_FINISHED]"]
					// ends as ["a"].
					result.getStdOut().remove(0);
					// subList holds only the final line, or nothing once the list is empty, and
					// contains tests equality, so the finish marker must be the whole last line.
					List<String> lastLines = result.getStdOut().subList(Math.max(0,  result.getStdOut().size()-1), result.getStdOut().size());
					if (lastLines.contains("[SCRIPT_FINISHED]"))
						result.getStdOut().remove(result.getStdOut().size()-1);
					else {
						// Scripts that contain the quoted root\microsoft\sqlserver namespace skip
						// this warning, and the logged script has its masked strings replaced by
						// asterisks.
						if (!script.contains("\"root\\microsoft\\sqlserver\"")) {
							Logger.getLogger(WinRMVBScript.class).warn(
									"Script timed out before completing. Script:\n" +
											maskStrings(maskedStrings, script)
									);
						}
					}
				}

				// Any stderr line fails the task; run receives the RuntimeException as the
				// ExecutionException cause and wraps it in an IOException.
				if (result.getStdErr() != null && !result.getStdErr().isEmpty()) {
					throw new RuntimeException(result.getErrorString());
				}

				return result;
			}
		}
	}
}
