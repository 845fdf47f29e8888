/*
 * Holds the exit value and the captured standard output and error lines of a finished system
 * command, and merges the exit value and error lines into one message for reporting.
 */
package com.fennerix.discovery.probe.wmi;

import java.util.List;

/**
 * Result from running a system command.
 */
public abstract class CommandResult
{
	private int exitValue;
	private List<String> stdOut;
	private List<String> stdErr;

	public CommandResult(int exitValue, List<String> stdOut, List<String> stdErr)
	{
		this.exitValue = exitValue;
		this.stdOut = stdOut;
		this.stdErr = stdErr;
	}

	public int getExitValue()
	{
		return exitValue;
	}

	public List<String> getStdErr()
	{
		return this.stdErr;
	}
	
	public List<String> getStdOut()
	{
		return this.stdOut;
	}
	
	/**
	 * Returns null when the exit value is 0 and there are no error lines; exit 2 with error lines
	 * a and b gives "exitValue:2 a\nb".
	 */
	public String getErrorString()
	{
		String errorString = null;
		if (exitValue != 0)
			errorString = "exitValue:" + exitValue;
		// stdErr must not be null here, because the constructor stores it unchecked.
		if (!stdErr.isEmpty())
		{
			if (errorString == null)
				errorString = "";
			else
				errorString += " ";
			
			boolean afterFirst = false;
			for (String errString : stdErr)
			{
				if (afterFirst)
					errorString += "\n";
				errorString += errString;
				afterFirst = true;
			}
			
			return errorString;
		}
		
		return errorString;
	}
}
