/*
 * Extends CommandResult with the VBOutput of a script run, so the script text and its raw output
 * can be read along with the exit value, output and error lines.
 */
package com.fennerix.discovery.probe.wmi.processor.vbscript;

import com.fennerix.discovery.probe.wmi.CommandResult;

import java.util.List;

public class CommandResultVBScript extends CommandResult {
	
	private VBOutput rawOutput;

	public CommandResultVBScript(int exitValue, List<String> output, List<String> error, VBOutput rawOutput) {
		super(exitValue, output, error);
		this.rawOutput = rawOutput;
	}

	public VBOutput getRawOutput() {
		return rawOutput;
	}
}
