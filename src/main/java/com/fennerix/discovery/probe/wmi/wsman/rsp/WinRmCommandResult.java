package com.fennerix.discovery.probe.wmi.wsman.rsp;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains all the output of a command execution.
 */
public class WinRmCommandResult {
	private List<String> stdErr;
	private List<String> stdOut;
	private int exitCode;
	private Exception exception; //in case there was one
	
	/**
	 * @param stdOut the stdOut lines
	 * @param stdErr the stdErr lines
	 * @param exitCode
	 * @param exception
	 */
	public WinRmCommandResult(List<String> stdOut, List<String> stdErr, int exitCode, Exception exception) {
		// The lists are copied, so later changes to the caller's lists do not reach this result. A
		// null list stays null.
		this.stdErr = (stdErr != null) ? new ArrayList<String>(stdErr) : null;
		this.stdOut = (stdOut != null) ? new ArrayList<String>(stdOut) : null;
		this.exitCode = exitCode;
		this.exception = exception;
	}
	
	/**
	 * @return stdErr as list of lines or null
	 */
	public List<String> getStdErr() {
		return stdErr;
	}
	
	/** @return stdOut as list of lines or null */
	public List<String> getStdOut() {
		return stdOut;
	}
	
	/**
	 * @return the exit code, 0 usually indicates successful execution.
	 */
	public int getExitCode() {
		return exitCode;
	}
	
	/**
	 * @return the exception that occurred during command execution or null
	 */
	public Exception getException() {
		return exception;
	}
	
	/**
	 * Builds a new result from this result's copies and parses stdOut as XML again on every call.
	 */
	public WinRmCommandXmlResult toXmlResult(){
		return new WinRmCommandXmlResult(stdOut, stdErr, exitCode, exception);
	}

	/**
	 * Prints stdOut and stdErr to the console.
	 */
	public void printStreams(){
		// A null or empty stream prints nothing, not even its markers.
		if(stdOut != null && !stdOut.isEmpty()){
			System.out.println("==== STDOUT >>>>");
			for(String line : stdOut){
				System.out.println(line);
			}
			System.out.println("<<<< STDOUT ====");
		}
		
		if(stdErr != null && !stdErr.isEmpty()){
			System.out.println("==== STDERR >>>>");
			for(String line : stdErr){
				System.out.println(line);
			}
			System.out.println("<<<< STDERR ====");
		}
	}
	

}
