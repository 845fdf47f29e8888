package com.fennerix.discovery.probe.wmi.wsman.rsp;

import com.fennerix.discovery.probe.wmi.powershell.PSObject;
import com.fennerix.discovery.probe.wmi.powershell.ParsedXMLResponse;

import java.util.List;

/**
 * Command result whose stdOut is parsed as XML.
 */
public class WinRmCommandXmlResult extends WinRmCommandResult{

	/** the parsed stdOut */
	private ParsedXMLResponse parsedXMLResponse;
	
	/**
	 * Note: The stdOut will be interpreted as XML
	 */
	public WinRmCommandXmlResult(List<String> stdOut, List<String> stdErr, int exitCode, Exception exception) {
		super(stdOut, stdErr, exitCode, exception);
		// stdOut lines are joined with "\n" before parsing. A null or empty stdOut passes null.
		this.parsedXMLResponse = new ParsedXMLResponse(getLinesAsString(stdOut));
	}
	
	public int getNumXMLObjects(){
		// Returns 0 when no parsed response is held.
		if(parsedXMLResponse != null){
			List<PSObject> allObjects = parsedXMLResponse.getAllObjects();
			return allObjects.size();
		}
		return 0;
	}
	
	public PSObject getFirstXMLObject(){
		if(parsedXMLResponse != null){
			List<PSObject> allObjects = parsedXMLResponse.getAllObjects();
			if(allObjects != null && !allObjects.isEmpty()){
				// The first object in list order. Returns null when there are no objects.
				return allObjects.iterator().next();
			}else{
				return null;
			}
		}
		return null;
	}
	/**
	 * 
	 * @param lines
	 * @return all the lines as one string, each line separated by new line
	 */
	private static String getLinesAsString(List<String> lines){
		String separator = "\n";
		int numCharacters = 0;
		if(lines != null && !lines.isEmpty()){
			for(String line : lines){
				// The size is counted ahead. For lines "ab" and "c": (2+1)+(1+1) = 5 characters,
				// giving "ab\nc\n". The last line also gets a separator.
				numCharacters += line.length()+separator.length();   //1 for line separator
			}
			StringBuilder sb = new StringBuilder(numCharacters);
			
			for(String line : lines){
				sb.append(line+separator);
			}
			return sb.toString();
		}
		// Returns null, not "", for a null or empty list.
		return null;
	}
	
	/**
	 * Prints the xml result to the console.
	 */
	public void printXml(){
		if(parsedXMLResponse != null){
			List<PSObject> allObjects = parsedXMLResponse.getAllObjects();
			for(PSObject obj : allObjects){
				obj.prettyPrint("");
			}
		}
	}

}
