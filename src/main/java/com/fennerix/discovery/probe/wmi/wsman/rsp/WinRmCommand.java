package com.fennerix.discovery.probe.wmi.wsman.rsp;

import com.fennerix.discovery.probe.wmi.wsman.Util;
import com.fennerix.discovery.probe.wmi.wsman.WSMan;
import com.fennerix.setting.ProgramSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Executes a command in an opened shell. Corresponds to [MS-WSMV]: <tt>Executing a Command</tt>.<br>
 * {@link #getStdOut()} and {@link #getStdErr()} have to be consumed in order execution is finished. 
 */
public class WinRmCommand {
	/**
	 * Capacity of each pipe: 10 * 1024 = 10240 bytes. Once a pipe holds that much unread data, the
	 * worker's write blocks until the consumer reads, so polling pauses too.
	 */
	private static final int BUFFER_SIZE = 10 * 1024 /*KB*/;
	private static Log log = LogFactory.getLog(WinRmCommand.class);
	private final WSMan wsman;
	private final String shellId;
	private final String commandId;
	
	/** the External stdOut for consumers */
	private final PipedInputStream stdOutExt = new PipedInputStream(BUFFER_SIZE);
	/** the External stdErr for consumers */
	private final PipedInputStream stdErrExt = new PipedInputStream(BUFFER_SIZE);

	/** the Internal stdOut using output from wsman */
	private final PipedOutputStream stdOutInt;
	/** the Internal stdErr using output from wsman */
	private final PipedOutputStream stdErrInt;
	
	
	private volatile boolean done = false;
	private volatile int exitCode = 0;
	private volatile Exception exception = null;
	
	private String cmdLine;
	/**
	 * Used to invoke commands.
	 * 
	 * @param cmdLine the command line being executed
	 * @param wsman the wsman connection
	 * @param shellId the open shell ID
	 * @param commandId the commandId to use / the command unique ID in the shell.
	 */
	protected WinRmCommand(String cmdLine, WSMan wsman, String shellId, String commandId) {
		this.cmdLine = cmdLine;
		this.wsman = wsman;
		this.shellId = shellId;
		this.commandId = commandId;
		try{
			// The pipes are connected before the worker starts, so the worker always writes into a
			// connected pipe. The checked IOException is rethrown unchecked to keep the
			// constructor free of it.
			this.stdOutInt = new PipedOutputStream(stdOutExt);
			this.stdErrInt = new PipedOutputStream(stdErrExt);
		}catch(IOException e){
			throw new RuntimeException(e);
		}

		// The worker is named after the creating thread and the command id, for example
		// "main-WinRmCommand-<commandId>", so its log lines can be traced to the caller.
		String parentThreadName = (Thread.currentThread() != null) ? Thread.currentThread().getName() : "";
		Thread commandThread = new Thread( new CommandWorker(), 
				parentThreadName + "-WinRmCommand-"+commandId);
		// Polling starts as soon as the object is built. The caller must drain both streams for
		// the worker to reach the Done state.
		commandThread.start();

	}
	
	/**
	 * @return the external Inputstream to read the stdOut, never null
	 */
	public InputStream getStdOut() {
		return stdOutExt;
	}

	/**
	 * @return the external InputStream to read the stdErr, never null
	 */
	public InputStream getStdErr() {
		return stdErrExt;
	}
	
	/**
	 * Set by the worker thread, either on the Done state or on the first failed receive.
	 */
	public boolean isDone(){
		return done;
	}
	
	
	/**
	 * @return the code returned by the command.<br>
	 *    Only valid if {@link #isDone()} == true
	 */
	public int getExitCode() {
		return exitCode;
	}
	
	/**
	 * If an exception occurred this exception can be read<br>
	 * e.g. in the Case of a Windows reboot during polling
	 */
	public Exception getException(){
		return exception;
	}
	
	/**
	 * Receives the result of a running command and sets state Done (when done).<br>
	 * 
	 * Corresponds to [MS-WSMV]: <tt>Receiving StdOut and StdErr</tt>.
	 * 
	 * @param stdOut the OutputStream that data from the colling action is written to, must not be <code>null</code>
	 * @param stdErr the OutputStream that data from the colling action is written to, must not be <code>null</code>
	 * @param sequenceId must be increasing between subsequent calls.
	 *  
	 * @return <code>true</code> if the command is done and therefor the output streams where closed,
	 *   <code>false</code> if the command was not done yet and called should call this method again.
	 * @throws SOAPException on error
	 */
	public boolean receive(final OutputStream stdOut, final OutputStream stdErr, final long sequenceId ) throws SOAPException {
		final SOAPMessage msg = wsman.newActionMessage("http://schemas.microsoft.com/wbem/wsman/1/windows/shell/Receive",
				"http://schemas.microsoft.com/wbem/wsman/1/windows/shell/cmd");
		WSMan.addSelector(msg, "ShellId", shellId);
		final SOAPElement receive = msg.getSOAPBody().addChildElement("Receive", "rsp", "http://schemas.microsoft.com/wbem/wsman/1/windows/shell");
		// SequenceId is sent as a decimal string. The worker passes 0, 1, 2, ….
		Util.setAttribute(receive, "SequenceId", ""+sequenceId);
		final SOAPElement desiredStream = receive.addChildElement("DesiredStream", "rsp");
		Util.setAttribute(desiredStream, "CommandId", commandId);
		// Both streams are requested in one call, so a single response can carry chunks for each.
		desiredStream.addTextNode("stdout stderr");
		final SOAPMessage result = wsman.call(msg);

		try{
			// Each Stream element holds one base64 chunk for one stream. End="true" marks that
			// stream's last chunk and closes its pipe.
			for(Node streamAsNode : Util.evalXPathMulti(result.getSOAPBody(), "//rsp:ReceiveResponse/rsp:Stream")){
				Element streamEl = (Element) streamAsNode;
				final String name = streamEl.getAttribute("Name");
				final boolean end = "true".equals(streamEl.getAttribute("End"));
				final String text = streamEl.getTextContent();
				
				OutputStream tmpOut;
				if("stdout".equals(name)){
					tmpOut = stdOut;
				}else if("stderr".equals(name)){
					tmpOut = stdErr;
				}else{
					// Chunks for any other stream name are dropped, and no pipe is written or
					// closed for them.
					log.warn("Unknown stream name: " + name);
					continue;	// next pls
				}

				// Text can be empty while End is still set, so the close below is checked
				// separately.
				if(text != null && !text.isEmpty()){
					tmpOut.write(Base64.decodeBase64(text));
					tmpOut.flush();
				}
				if(end){
					tmpOut.close();
				}
			}

		}catch (Exception e) {
			throw new SOAPException(e);
		}

		//-- read command state and possible exit code
		final String commandState;
		try {
			commandState = Util.evalXPath(result.getSOAPBody(), "//rsp:CommandState/@State");
		} catch (Exception e) {
			throw new SOAPException(e);
		}

		// An absent State or any state other than Done leaves done false, and the worker calls
		// again.
		if(commandState != null && commandState.equals("http://schemas.microsoft.com/wbem/wsman/1/windows/shell/CommandState/Done")){
			//-- get exit code
			try {
				final String exitCodeStr = Util.evalXPath(result.getSOAPBody(), "//rsp:CommandState/rsp:ExitCode");
				// An absent ExitCode keeps 0. "1" gives 1. "abc" also keeps 0 and logs a warning.
				if(exitCodeStr != null && !exitCodeStr.isEmpty()){
					try{
						this.exitCode  = Integer.parseInt(exitCodeStr);
					}catch(Exception e){
						log.warn("Failed to parse ExitCode: '" + exitCodeStr+"'");
					}
				}
			} catch (Exception e) {
				throw new SOAPException(e);
			}
			
			//-- close streams
			try{
				// This covers streams the server never marked with End. Close errors are only
				// logged and skipped.
				if(stdOut != null){
					stdOut.flush();
					stdOut.close();
				}
				if(stdErr != null){
					stdErr.flush();
					stdErr.close();
				}
			}catch(Exception e){
				Logger.getLogger(getClass()).error("Failed to close stream: " + e.getMessage(), e);
				//skip any error and continue
			}
			
			done = true;
		}

		return done;
	}
	
	/**
	 * Instances of these runnables are executed in a separate thread during {@link WinRmCommand} construction
	 * and they pipe the wsman output into the {@link OutputStream}s which are handed out to the
	 * command consumer using {@link WinRmCommand#stdOutInt} and {@link WinRmCommand#stdErrInt}.
	 */
	private class CommandWorker implements Runnable{
		public void run(){
			final OutputStream stdOutInt = WinRmCommand.this.stdOutInt;
			final OutputStream stdErrInt = WinRmCommand.this.stdErrInt;

			String errMessage = null;
			// The id grows only after a successful receive. A failure ends the loop without
			// retrying.
			long sequenceId = 0;
			while(!WinRmCommand.this.done){
				try {
					WinRmCommand.this.receive(stdOutInt, stdErrInt, sequenceId);
					sequenceId++;
				} catch (Exception e) {
					// On failure the exception is kept and done is set. Both pipes are closed so
					// readers reach end of stream instead of waiting.
					log.warn("Receiving command output failed", e);
					errMessage = e.getMessage();
					WinRmCommand.this.exception = e;
					WinRmCommand.this.done = true;
					
					//close output streams if exceptions where caught
					if(stdOutInt != null){
						try{
							stdOutInt.flush();
							stdOutInt.close();
						}catch(Exception e2){
							Logger.getLogger(getClass()).error("Failed to close stdout", e2);
						}
					}
					if(stdErrInt != null){
						try{
							stdErrInt.flush();
							stdErrInt.close();
						}catch(Exception e2){
							Logger.getLogger(getClass()).error("Failed to close stderr", e2);
						}
					}
				}
			}

			final boolean isDebugging = ((Boolean) ProgramSettings.instance().get(ProgramSettings.DISCOVERY_PROBE_WMI_DEBUGGING));
			
			// A failure is logged whatever the debugging setting is.
			if(errMessage != null){
				log.debug("Failed: "+ errMessage + " (Shell: "+ shellId +") ("+ cmdLine +")");
			}else if(isDebugging && WinRmCommand.this.cmdLine != null && WinRmCommand.this.cmdLine.toLowerCase().contains("encodedcommand") ){
				log.debug("Done:"+WinRmCommand.this.exitCode + " (Shell: "+ shellId +") ("+ cmdLine.substring(0, Math.min(cmdLine.length(), 50)) +"...)");
			}else if(isDebugging){
				log.debug("Done:"+WinRmCommand.this.exitCode + " (Shell: "+ shellId +") ("+ cmdLine +")");
			}
		}
	}

}
