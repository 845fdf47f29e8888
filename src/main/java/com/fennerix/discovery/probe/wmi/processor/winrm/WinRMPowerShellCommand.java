package com.fennerix.discovery.probe.wmi.processor.winrm;

import com.fennerix.discovery.probe.wmi.commands.PowerShellCommand;
import com.fennerix.discovery.probe.wmi.wsman.rsp.RemoteShellHandler;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Supports Running PowerShellCommand.
 */
public class WinRMPowerShellCommand {

	/**
	 * Utility function to safely run a {@link PowerShellCommand} and ensure it finishes in a particular amount of time
	 */
	public static CommandResultPowerShell run(RemoteShellHandler remoteShellHandler, PowerShellCommand psCommand, ExecutorService executorService, int timeoutSeconds) throws IOException {
		// Only an executor created here is owned and shut down here; an executor passed in by the
		// caller is left running.
		boolean mustShutdown = false;
		if (executorService == null) {
			executorService = Executors.newSingleThreadExecutor();
			mustShutdown = true;
		}
		try {
			Future<CommandResultPowerShell> future = executorService.submit(new PowerShellCommandTask(remoteShellHandler, psCommand));
			// A timeout, an interruption or a task failure all surface as an IOException wrapping
			// the cause. A command that has not finished when waiting ends is cancelled and its
			// thread interrupted.
			try {
				return future.get(timeoutSeconds, TimeUnit.SECONDS);
			} finally {
				future.cancel(true);
			}
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			if (mustShutdown)
				executorService.shutdown();
		}
	}
	private static class PowerShellCommandTask implements Callable<CommandResultPowerShell> {
		private RemoteShellHandler remoteShellHandler;
		private PowerShellCommand psCommand;
		PowerShellCommandTask(RemoteShellHandler remoteShellHandler, PowerShellCommand psCommand) {
			this.remoteShellHandler = remoteShellHandler;
			this.psCommand = psCommand;
		}
		@Override
		public CommandResultPowerShell call() throws Exception {
			// A missing or interrupted handler gives a null result instead of an exception.
			if (remoteShellHandler==null || remoteShellHandler.isInterrupted())
				return null;
			return remoteShellHandler.executePowerShellCommand(psCommand.getCommandLine(), psCommand.isBypassExecutionPolicy(), psCommand.isCommandAlreadyEncoded());
		}
	}
}
