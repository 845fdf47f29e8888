/*
 * Manages one Windows remote shell over WS-Management for a WSMan connection. create sends a
 * Create message that sets shell options, optional environment variables, a lifetime and stream
 * names, then reads the ShellId selector from the reply; enumerate wraps the ShellIds that the
 * service already lists. execCmd sends a Command message through command, which counts commands
 * and builds a WinRmCommand from the returned CommandId, then polls that command's stdout and
 * stderr into line lists until it reports done. delete removes the shell on the server, while
 * close closes the whole shared WSMan connection. The hasBeenSetup flag is only stored here and is
 * set by callers.
 */
package com.fennerix.discovery.probe.wmi.wsman.rsp;

import com.fennerix.discovery.probe.wmi.wsman.Util;
import com.fennerix.discovery.probe.wmi.wsman.WSMan;
import com.fennerix.discovery.probe.wmi.wsman.WSManEnumeration;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.setting.ProgramSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.xpath.XPathExpressionException;

import jcifs.util.Base64;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class RemoteShell {
    public static final String RSP_PREFIX = "rsp";
    public static final String RSP_NS = "http://schemas.microsoft.com/wbem/wsman/1/windows/shell";
    private final WSMan wsman;
    private final String shellId;
    private int numCommandsRun = 0;
    private boolean hasBeenSetup = false;

    /**
     * Returns null rather than throwing when the reply holds no ShellId, so callers must check for
     * null.
     */
    public static RemoteShell create(WSMan wsman, Map<String, String> env) throws SOAPException {
        String shellId = createShell(wsman, env);
        if (shellId != null) {
            return new RemoteShell(wsman, shellId);
        }
        return null;
    }

    private static String createShell(WSMan wsman, Map<String, String> env) throws SOAPException {
        SOAPMessage request = newCreateMsg(wsman, env);
        SOAPMessage resp = wsman.call(request);
        String shellId = null;
        try {
            shellId = Util.evalXPath(resp.getSOAPBody(), "//w:Selector[@Name=\"ShellId\"]");
        } catch (XPathExpressionException ex) {
            throw new SOAPException("Failed to evaluate XPath", ex);
        }
        // A missing or empty ShellId is logged and turned into null, so no RemoteShell is built
        // around an unusable id.
        if ((shellId == null) || shellId.isEmpty()) {
            Logger.getLogger(RemoteShell.class).warn("Did not get any shellId back from create request, no remote shell created");
            return null;
        }
        return shellId;
    }

    public static String encodePowerShellCommand(String command) {
        try {
            return Base64.encode(command.getBytes("UTF-16LE"));
        } catch (UnsupportedEncodingException exc) {
        }
        return command;
    }

    /**
     * Each listed node becomes a RemoteShell on the same connection; a node whose ShellId XPath
     * fails is logged and skipped, and the rest are still returned.
     */
    public static List<RemoteShell> enumerate(WSMan wsman) throws SOAPException {
        List shells = new ArrayList();
        WSManEnumeration enumeration = WSManEnumeration.enumerate(wsman, "http://schemas.microsoft.com/wbem/wsman/1/windows/shell");
        while (enumeration.hasNext()) {
            Node node = enumeration.next();
            try {
                String shellId = Util.evalXPath(node, "rsp:ShellId");
                shells.add(new RemoteShell(wsman, shellId));
            } catch (XPathExpressionException ex) {
                Logger.getLogger(RemoteShell.class).warn("Failed to extract ShellId", ex);
            }
        }
        return shells;
    }

    private static SOAPMessage newCreateMsg(WSMan wsman, Map<String, String> env) throws SOAPException {
        SOAPMessage msg = wsman.newCreateMessage("http://schemas.microsoft.com/wbem/wsman/1/windows/shell/cmd");
        SOAPEnvelope envelope = msg.getSOAPPart().getEnvelope();
        SOAPHeader header = msg.getSOAPHeader();
        SOAPHeaderElement options = header.addHeaderElement(envelope.createQName("OptionSet", "wsman"));
        SOAPElement option = options.addChildElement("Option", "wsman");
        // WINRS_NOPROFILE and WINRS_CODEPAGE go in the WS-Management OptionSet header, not in the
        // Shell body.
        Util.setAttribute(option, "Name", "WINRS_NOPROFILE").addTextNode("TRUE");
        option = options.addChildElement("Option", "wsman");
        Util.setAttribute(option, "Name", "WINRS_CODEPAGE").addTextNode("65001");
        SOAPElement shell = msg.getSOAPBody().addChildElement("Shell", "rsp", "http://schemas.microsoft.com/wbem/wsman/1/windows/shell");
        // Environment entries with a null key or value are skipped, and a failure while adding one
        // variable is logged so the remaining variables are still added.
        if ((env != null) && (!env.isEmpty())) {
            SOAPElement envEl = shell.addChildElement("Environment", "rsp");
            for (Map.Entry ent : env.entrySet()) {
                if ((ent.getKey() == null) || (ent.getValue() == null)) {
                    continue;
                }
                try {
                    SOAPElement entEl = envEl.addChildElement("Variable", "rsp");
                    Util.setAttribute(entEl, "Name", (String) ent.getKey()).addTextNode((String) ent.getValue());
                } catch (Exception ex) {
                    LoggerFactory.getLogger(RemoteShell.class).error("Failed to add environment variable " + (String) ent.getKey(), ex);
                }
            }
        }
        // The lifetime is an ISO 8601 duration of 3600 seconds; the output stream names are
        // separated by spaces, as the Shell element lists them.
        shell.addChildElement("Lifetime", "rsp").addTextNode("PT3600.000S");
        shell.addChildElement("InputStreams", "rsp").addTextNode("stdin");
        shell.addChildElement("OutputStreams", "rsp").addTextNode("stdout stderr");
        return msg;
    }

    private RemoteShell(WSMan wsman, String shellId) {
        this.wsman = wsman;
        this.shellId = shellId;
    }

    public boolean hasBeenSetup() {
        return hasBeenSetup;
    }

    public void setHasBeenSetup(boolean hasBeenSetup) {
        this.hasBeenSetup = hasBeenSetup;
    }

    /**
     * Synchronized, so concurrent callers on one shell build and send their Command messages one
     * at a time and the counter is updated safely.
     */
    private synchronized WinRmCommand command(String cmd) throws SOAPException {
        SOAPMessage msg = this.wsman.newActionMessage("http://schemas.microsoft.com/wbem/wsman/1/windows/shell/Command", "http://schemas.microsoft.com/wbem/wsman/1/windows/shell/cmd");
        WSMan.addSelector(msg, "ShellId", this.shellId);
        SOAPElement cmdLineEl = msg.getSOAPBody().addChildElement("CommandLine", "rsp", "http://schemas.microsoft.com/wbem/wsman/1/windows/shell");
        cmdLineEl.addChildElement("Command", "rsp").addTextNode(cmd);
        // The count goes up before the call is sent, so it also counts commands whose call throws.
        numCommandsRun += 1;
        SOAPMessage resp = this.wsman.call(msg);
        String commandId = null;
        try {
            commandId = Util.evalXPath(resp.getSOAPBody(), "//rsp:CommandId");
        } catch (XPathExpressionException ex) {
            throw new SOAPException("Failed to evaluate XPath", ex);
        }
        // The command keeps the shell id and connection, so that it can read its own output
        // streams.
        return new WinRmCommand(cmd, this.wsman, this.shellId, commandId);
    }

    public void delete() throws SOAPException {
        SOAPMessage msg = this.wsman.newActionMessage("http://schemas.xmlsoap.org/ws/2004/09/transfer/Delete", "http://schemas.microsoft.com/wbem/wsman/1/windows/shell/cmd");
        WSMan.addSelector(msg, "ShellId", this.shellId);
        this.wsman.call(msg);
        // Only logs when WMI probe debugging is enabled in the program settings; the shell is
        // deleted either way.
        if (((Boolean) ProgramSettings.instance().get(ProgramSettings.DISCOVERY_PROBE_WMI_DEBUGGING)).booleanValue()) {
            Logger.getLogger(getClass()).debug("Deleted shell: " + this.shellId);
        }
    }

    /**
     * Closes the WSMan connection itself, not just this shell, so other shells that use the same
     * connection are affected too.
     */
    public void close() throws SOAPException {
        this.wsman.close();
    }

    /**
     * A null charset falls back to UTF-8 for decoding both stdout and stderr.
     */
    protected WinRmCommandResult execCmd(String cmd, String charSet) throws SOAPException, IOException, InterruptedException {
        WinRmCommand command = command(cmd);
        BufferedReader taskOutReader = new BufferedReader(new InputStreamReader(command.getStdOut(), charSet != null ? charSet : "UTF-8"));
        BufferedReader taskErrReader = new BufferedReader(new InputStreamReader(command.getStdErr(), charSet != null ? charSet : "UTF-8"));
        List taskOut = new ArrayList();
        List taskErr = new ArrayList();
        // Each pass reads stdout and then stderr until readLine returns null, then waits 25 ms
        // before checking isDone again, so the thread stays blocked until the command finishes.
        while (!command.isDone()) {
            String line;
            while ((line = taskOutReader.readLine()) != null) {
                taskOut.add(line);
            }
            while ((line = taskErrReader.readLine()) != null) {
                taskErr.add(line);
            }
            Thread.sleep(25L);
        }
        // The exit code and any exception come from the command object, so a failed command can
        // still return the output it collected.
        return new WinRmCommandResult(taskOut, taskErr, command.getExitCode(), command.getException());
    }

    public int getNumCommandsRun() {
        return this.numCommandsRun;
    }

    public String getShellId() {
        return this.shellId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ":" + this.shellId;
    }
}
