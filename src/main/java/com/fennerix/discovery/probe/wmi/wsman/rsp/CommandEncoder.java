/*
 * Splits a script into ordered chunks whose escaped text fits a length limit after it is wrapped
 * in PowerShell commands, so a long script can be sent as several separate commands.
 * getScriptParts runs splitScript, then escapes each chunk. splitScript sizes each candidate chunk
 * by building the full command it would become: the configured encoded-command prefix and suffix
 * around the chunk, escaped with escapeScript, turned into UTF-16LE Base64 by
 * encodePowerShellCommand, then wrapped in the exec prefix and suffix. Only the escaped chunk text
 * is returned, so the caller must wrap and encode it the same way for the size check to hold.
 */
package com.fennerix.discovery.probe.wmi.wsman.rsp;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import jcifs.util.Base64;

public class CommandEncoder {
    private final String script;
    /**
     * Limit on the length of the whole wrapped command built for one chunk, not on the raw chunk
     * text.
     */
    private final int maxPartLength;
    private final String encodedCommandPrefix;
    private final String encodedCommandSuffix;
    private final String powerShellExecPrefix;
    private final String powerShellExecSuffix;

    public CommandEncoder(String script, int maxPartLength, String powerShellExecPrefix, String encodedCommandPrefix, String encodedCommandSuffix, String powerShellExecSuffix) {
        this.script = script;
        this.maxPartLength = maxPartLength;
        this.encodedCommandPrefix = encodedCommandPrefix;
        this.encodedCommandSuffix = encodedCommandSuffix;
        this.powerShellExecPrefix = powerShellExecPrefix;
        this.powerShellExecSuffix = powerShellExecSuffix;
    }

    /**
     * Returns an empty list for a null script, and also when every line is blank or starts with a
     * single quote.
     */
    public List<String> getScriptParts() {
        List parts = new ArrayList();
        for (String part : splitScript(this.script, this.maxPartLength)) {
            parts.add(escapeScript(part));
        }
        return parts;
    }

    /**
     * Encodes the text as Base64 over its UTF-16LE bytes, the form PowerShell's -EncodedCommand
     * takes; n characters become 2n bytes and 4*ceil(2n/3) Base64 characters, so 600 characters
     * grow to 1600.
     */
    private String encodePowerShellCommand(String command) {
        try {
            return Base64.encode(command.getBytes("UTF-16LE"));
        } catch (UnsupportedEncodingException exc) {
        }
        return command;
    }

    /**
     * The backtick is doubled first, so the backticks added by the later replacements are not
     * doubled again; "a$b" becomes "a`$b", and a newline becomes the two-escape sequence `r`n.
     */
    private String escapeScript(String script) {
        if (script == null) {
            return null;
        }
        return script.replace("`", "``").replace("$", "`$").replace("\"", "`\"").replace("\n", "`r`n");
    }

    private List<String> splitScript(String script, int maxPartLength) {
        List parts = new ArrayList();
        if (script == null) {
            return parts;
        }
        // Splitting on "\n" alone leaves any "\r" at a line's end, and trim() removes it;
        // StringTokenizer also skips empty tokens, so runs of blank lines never reach the loop.
        StringTokenizer tokenizer = new StringTokenizer(script, "\n");
        String part = "";
        while (tokenizer.hasMoreTokens()) {
            String line = tokenizer.nextToken().trim();
            // Blank lines and lines starting with a single quote are dropped, so they never count
            // toward a chunk's size.
            if ((line.isEmpty()) || (line.startsWith("'"))) {
                continue;
            }
            // Measure the full encoded PowerShell command the part would produce with this line appended
            String encodedPartWithLine = (this.encodedCommandPrefix != null ? this.encodedCommandPrefix : "") + part + line + "\n" + (this.encodedCommandSuffix != null ? this.encodedCommandSuffix : "");
            String command = (this.powerShellExecPrefix != null ? this.powerShellExecPrefix : "") + encodePowerShellCommand(escapeScript(encodedPartWithLine)) + (this.powerShellExecSuffix != null ? this.powerShellExecSuffix : "");
            // A line is added if the command stays under the limit, or if the chunk is still
            // empty; a single line whose command alone is too long therefore becomes its own chunk
            // that exceeds maxPartLength, rather than being lost or looping forever.
            if (command.length() < maxPartLength || part.isEmpty()) {
                part = part + line + "\n";
            } else {
                // The chunk so far is closed, and the line that did not fit starts the next one.
                parts.add(part);
                part = line + "\n";
            }
        }
        // Adds the last chunk, which is empty only when no line passed the filter.
        if (!part.isEmpty()) {
            parts.add(part);
        }
        return parts;
    }

    /**
     * Runs the encoder on a sample script with an 8000-character limit and prints each escaped
     * chunk's length and text.
     */
    public static void main(String args[]) {
        String script = "Const wbemConnectFlagUseMaxWait = 128\nWScript.Timeout = 1800\n\nSet objSWbemLocator = CreateObject(\"WbemScripting.SWbemLocator\")\nSet objSWbemService = objSWbemLocator.ConnectServer(\"localhost\", \"root\\cimv2\", \"\", \"\",,,wbemConnectFlagUseMaxWait)\n\nDim resultArray \nReDim resultArray(0)\n\nDim debugLines \nReDim debugLines(0)\n\n' Run all commands\n' Example: StoreResults(debugLine, objSWbemService.ExecQuery(\"Select * FROM Win32_ComputerSystem\"))\n' Example: StoreResults(debugLine, objSWbemService.InstancesOf(\"Win32_Processor\"))\nCall StoreResults(\"InstancesOf('Win32_IP4RouteTableEvent', 48)\", objSWbemService.InstancesOf(\"Win32_IP4RouteTableEvent\", 48))\nCall StoreResults(\"ExecQuery('Select * from Win32_GroupUser Where GroupComponent=''Win32_Group.Domain='HOST01.example',Name='Administrators'''', 'WQL', 48)\", objSWbemService.ExecQuery(\"Select * from Win32_GroupUser Where GroupComponent=\"\"Win32_Group.Domain='HOST01.example',Name='Administrators'\"\"\", \"WQL\", 48))\nCall StoreResults(\"InstancesOf('Win32_LogonSession', 48)\", objSWbemService.InstancesOf(\"Win32_LogonSession\", 48))\nCall StoreResults(\"ExecQuery('Select * from Win32_UserAccount Where LocalAccount = True', 'WQL', 48)\", objSWbemService.ExecQuery(\"Select * from Win32_UserAccount Where LocalAccount = True\", \"WQL\", 48))\nCall StoreResults(\"InstancesOf('Win32_USBController', 48)\", objSWbemService.InstancesOf(\"Win32_USBController\", 48))\nCall StoreResults(\"InstancesOf('Win32_PageFileUsage', 48)\", objSWbemService.InstancesOf(\"Win32_PageFileUsage\", 48))\nCall StoreResults(\"InstancesOf('Win32_PerfFormattedData_PerfOS_PagingFile', 48)\", objSWbemService.InstancesOf(\"Win32_PerfFormattedData_PerfOS_PagingFile\", 48))\nCall StoreResults(\"InstancesOf('Win32_PageFile', 48)\", objSWbemService.InstancesOf(\"Win32_PageFile\", 48))\nCall StoreResults(\"InstancesOf('Win32_USBHub', 48)\", objSWbemService.InstancesOf(\"Win32_USBHub\", 48))\nCall StoreResults(\"ExecQuery('Select * FROM Win32_OptionalFeature WHERE Name='SMB1Protocol'', 'WQL', 48)\", objSWbemService.ExecQuery(\"Select * FROM Win32_OptionalFeature WHERE Name='SMB1Protocol'\", \"WQL\", 48))\nCall StoreResults(\"InstancesOf('Win32_Process', 48)\", objSWbemService.InstancesOf(\"Win32_Process\", 48))\nCall StoreResults(\"InstancesOf('Win32_TimeZone', 48)\", objSWbemService.InstancesOf(\"Win32_TimeZone\", 48))\nCall StoreResults(\"ExecQuery('SELECT TimeGenerated,RecordNumber,EventCode,Message,InsertionStrings FROM Win32_NTLogEvent WHERE Logfile = 'System' AND (EventCode = 1074 OR EventCode = 6008) AND TimeWritten >='20170201 07:09:13'', 'WQL', 48)\", objSWbemService.ExecQuery(\"SELECT TimeGenerated,RecordNumber,EventCode,Message,InsertionStrings FROM Win32_NTLogEvent WHERE Logfile = 'System' AND (EventCode = 1074 OR EventCode = 6008) AND TimeWritten >='20170201 07:09:13'\", \"WQL\", 48))\n";

        CommandEncoder encoder = new CommandEncoder(script, 8000, "powershell -encodedcommand ", "Set-Content -Value \"", "\" -Path \"$env:TEMP\\vScope\\\\vs-4131d078af83d7c120c50fde9e491075.vbs\"", " < NUL");

        List<String> parts = encoder.getScriptParts();
        for (String part : parts) {
            System.out.println("Part: " + part.length() + ":\n" + part);
        }
    }
}
