/*
 * Holds a script's text and its output lines joined into one string, each line ending in a
 * newline, and can mask given text in both.
 */
package com.fennerix.discovery.probe.wmi.processor.vbscript;

import java.util.List;

public class VBOutput {
	protected String script = null;
	protected String lines = null;
	public VBOutput(String script, List<String> lines) {
		super();
		this.script = script;
		if(lines != null) {
			StringBuilder writeToLog = new StringBuilder();
			this.lines  = "";
			for(String line: lines) {
				writeToLog.append(line+"\n");
			}
			this.lines = writeToLog.toString();
		}
	}
	
	/**
	 * Each occurrence of text becomes the same number of asterisks, so "abc" turns into "***"; a
	 * null text or a null field is left as is.
	 */
	public void maskString(String text) {
		if(text == null) return;
		String mask = "";
		if(text != null)
			for(int i=0;i<text.length();i++) mask+="*";
		
		
		//Mask the script 
		if(script!=null) {
			script=script.replace(text, mask);
		}
		
		//Mask the output
		if(lines!=null) {
			lines=lines.replace(text, mask);
		}
	}
	
}
