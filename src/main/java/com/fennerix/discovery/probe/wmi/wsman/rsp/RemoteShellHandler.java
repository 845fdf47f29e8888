/*
 * Runs commands on one remote Windows host over WS-Management and manages the VBScript files it
 * writes there. Every command goes through execCommand, which borrows an idle RemoteShell from a
 * pool, or creates one, and then returns it to the pool or deletes it once it reaches a per-shell
 * command cap. Scripts are named by a hash of their content and written in chunks with PowerShell.
 * They are recorded in sets updated under the remoteFiles lock so that cleanUp can delete them.
 * cleanUp then deletes pooled shells and closes the connection, and interrupt closes it early,
 * after which execCommand returns null.
 */
package com.fennerix.discovery.probe.wmi.wsman.rsp;

import com.fennerix.discovery.probe.wmi.WmiUtil;
import com.fennerix.discovery.probe.wmi.powershell.PSObject;
import com.fennerix.discovery.probe.wmi.processor.vbscript.CommandResultVBScript;
import com.fennerix.discovery.probe.wmi.processor.winrm.CommandResultPowerShell;
import com.fennerix.discovery.probe.wmi.processor.winrm.WinRMConfig;
import com.fennerix.discovery.probe.wmi.wsman.WSMan;
import com.fennerix.logging.LogBuilder;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.setting.ProgramSettings;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.soap.SOAPException;

public class RemoteShellHandler {
  /**
   * Default command cap per shell; getMaxCommandsPerShell subtracts one, so without a WinRM config
   * a shell is used for at most 14 commands.
   */
  private static final long MAX_COMMANDS = 15;
  /**
   * Prefixed to the first command run in each new shell; the Windows mode command widens the
   * console to 1024 columns.
   */
  private static final String consoleConfig = "mode con: cols=1024 lines=50";
  private static final Logger log = LoggerFactory.getLogger(RemoteShellHandler.class);
  /**
   * Root folder under the remote folder; cleanTempFolder also searches it for stale scripts.
   */
  private static final String VSCOPE_TEMP_ROOT = "vScope";

  private static final String VSCOPE_SCRIPT_OLDPREFIX = "vs-";
  /**
   * Prefix of scripts meant to be kept; removeRemoteOldVbScripts excludes files with this prefix.
   */
  private static final String VSCOPE_SCRIPT_PREFIX = "vscope-";
  /**
   * Prefix of scripts created with delete set, so stale-script cleanup may remove them.
   */
  private static final String VSCOPE_REMOVESCRIPT_PREFIX = "vscoperm-";

  /**
   * The same remote folder in cmd syntax; remoteFolderPS holds its PowerShell form, derived in the
   * constructor.
   */
  private String remoteFolder = "%TEMP%";
  private String remoteFolderPS = "$env:temp";
  private String vScopeTempFolder = VSCOPE_TEMP_ROOT;
  /**
   * Null until createTempFolder first runs, then the cached outcome of that single mkdir attempt.
   */
  private Boolean tempFolderCreated;

  /**
   * Volatile because interrupt may null it from another thread; null means the connection is
   * closed.
   */
  private volatile WSMan wsman;

  /**
   * Idle shells only; execCommand removes a shell while it is running so no two threads share it.
   */
  private List<RemoteShell> remoteShells = new ArrayList<>();
  private Set<String> removeFiles = new HashSet<>();
  private Set<String> remoteFiles = new HashSet<>();
  private Set<String> forceRemoveFiles = new HashSet<>();
  /**
   * Lazily loaded listing of remote .vbs files; stays cached, even when empty after a failed
   * listing.
   */
  private Set<RemoteScript> remoteScripts = null;
  private volatile boolean interrupted = false;
  private WinRMConfig winRMConfig;
  private final Map<String, String> environmentVariables;

  /**
   * Hex-encodes the MD5 of the string's default-charset bytes, two lowercase digits per byte: byte
   * 0x0A becomes "0a" via the leading-zero branch. Returns null if MD5 is unavailable.
   */
  private static String getMD5String(String str) {
    StringBuffer sb = new StringBuffer();

    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      byte[] digest = md.digest(str.getBytes());

      for (int i = 0; i < digest.length; i++) {
        if ((0xFF & digest[i]) < 0x10) {
          sb.append("0" + Integer.toHexString((0xFF & digest[i])));
        } else {
          sb.append(Integer.toHexString(0xFF & digest[i]));
        }
      }

      return sb.toString();
    } catch (NoSuchAlgorithmException nsae) {
      return null;
    }
  }

  /**
   * A non-null scope adds a subfolder named by its hashCode, e.g. "vScope\12345", or "vScope\-42"
   * for a negative hash.
   */
  public RemoteShellHandler(WSMan wsman, String scope, String remoteScriptFolder,
      Map<String, String> environmentVariables) {
    this.wsman = wsman;
    this.environmentVariables = environmentVariables;
    if (scope != null) {
      this.vScopeTempFolder += "\\" + scope.hashCode();
    }

    if (remoteScriptFolder != null) {
      this.remoteFolder = remoteScriptFolder;

      // Converts cmd variables to PowerShell form, e.g. "%SystemRoot%\Temp" becomes
      // "$env:SystemRoot\Temp".
      Pattern p = Pattern.compile("\\%([^\\%]+)\\%");
      Matcher m = p.matcher(remoteScriptFolder);
      String remoteFolderPS = remoteScriptFolder;

      while (m.find()) {
        String ev = m.group(1);
        remoteFolderPS = remoteFolderPS.replace("%" + ev + "%", "$env:" + ev);
      }

      this.remoteFolderPS = remoteFolderPS;

      // Logs only when the folder differs from the configured default.
      if (!Objects.equals(remoteScriptFolder,
          ProgramSettings.DISCOVERY_PROBE_WMI_REMOTE_SCRIPT_FOLDER.getDefaultValue())) {
        log.debug("Remote folders: " + this.remoteFolder + " / " + this.remoteFolderPS);
      }
    }
  }

  /**
   * Only runs when the setting is enabled; true means removal was attempted, not that it
   * succeeded, since both removal results are ignored.
   */
  public synchronized boolean cleanTempFolder() {
    if ((Boolean) ProgramSettings.instance()
        .get(ProgramSettings.DISCOVERY_PROBE_WMI_REMOVE_OLD_REMOTE_SCRIPTS)) {
      // Remove old scripts
      removeRemoteOldVbScripts(remoteFolderPS + "\\" + VSCOPE_TEMP_ROOT + "\\");
      removeRemoteOldVbScripts("C:\\windows\\temp\\vscope\\");
      return true;
    }

    return false;
  }

  public void cleanUp() {
    // Does nothing remote when no files are tracked and no shells are pooled, but still closes the
    // connection below.
    if (remoteFiles.size() > 0 || remoteShells.size() > 0) {
      Set<String> del = new HashSet<>();

      // Files are only chosen for deletion when the remote listing was loaded; otherwise del stays
      // empty.
      if (remoteScripts != null) {
        synchronized (remoteFiles) {
          // A listed script is kept when some tracked path ends with its name, unless it is in
          // forceRemoveFiles or removeFiles.
          for (RemoteScript script : remoteScripts) {
            boolean delete = true;

            for (String r : remoteFiles) {
              if (r.endsWith(script.getName())) {
                delete = false;
                break;
              }
            }

            if (forceRemoveFiles.contains(script.getName())) {
              log.debug("Removing '" + script.getName() + " forcefully");
              delete = true;
            }

            if (removeFiles.contains(script.getName())) {
              delete = true;
            }

            if (delete) {
              del.add(script.getName());
            }
          }

          // Also deletes tracked files missing from the listing, such as ones created after it was
          // loaded.
          del.addAll(removeFiles);
          del.addAll(forceRemoveFiles);
        }
      }

      LogBuilder msg = log.debugp("Cleanup");
      Map<String, Object> properties = new LinkedHashMap<>();
      properties.put("remove", del.size());
      properties.put("leave", remoteFiles.size());
      properties.put("shells", remoteShells.size());
      msg.p("wmi", properties);
      msg.log();

      if (!del.isEmpty()) {
        removeRemoteFiles(del);
      }

      // Each shell is deleted in turn; a failure is logged and the loop goes on.
      synchronized (remoteShells) {
        for (RemoteShell remoteShell : remoteShells) {
          try {
            remoteShell.delete();
          } catch (SOAPException e) {
            log.error("Failed to delete shell: " + remoteShell.getShellId() + ": " + e.getMessage(),
                e);
          }
        }

        remoteShells.clear();
      }
    }

    // Closed last because removeRemoteFiles above needs the connection through execCommand.
    if (this.wsman != null) {
      this.wsman.close();
      this.wsman = null;
    }
  }

  /**
   * Identical content maps to the same file name, so an existing file is reused. Returns the path
   * relative to remoteFolder, or null if writing failed.
   */
  public String createRemoteScript(String script, boolean delete) {
    // Generate name based on the command
    // This allows us not to save the same script twice
    String filename = this.generateFileName(script, delete);

    // Must run before getRemoteScripts, which reads tempFolderCreated to decide which folder it
    // lists.
    if (this.createTempFolder()) {
      filename = vScopeTempFolder + "\\" + filename;
    }

    Set<RemoteScript> remoteScripts = this.getRemoteScripts();
    RemoteScript exists = null;

    // Compares full relative paths, including the temp subfolder prefix.
    for (RemoteScript s : remoteScripts) {
      if (Objects.equals(s.getName(), filename)) {
        exists = s;
        break;
      }
    }

    if (exists == null) {
      // The file doesn't exist, so we need to create it
      if (!this.setFileContentsWithPowerShell(filename, script)) {
        // A part may have been written, so cleanUp removes the file.
        synchronized (remoteFiles) {
          forceRemoveFiles.add(filename);
        }
        return null;
      }
    }

    // Recorded in remoteFiles so cleanUp keeps the file unless delete put it in removeFiles.
    synchronized (remoteFiles) {
      if (delete) {
        removeFiles.add(filename);
      }

      remoteFiles.add(filename);
    }

    return filename;
  }

  /**
   * Creates the temp folder if it doesn't exist
   *
   * @return true if the folder could be created
   */
  public synchronized boolean createTempFolder() {
    // The first call runs a cmd "if not exist … mkdir". Exit code 0 caches true; a null result
    // (closed connection), a non-zero exit or an exception caches false for good.
    if (tempFolderCreated == null) {
      try {
        WinRmCommandResult result =
            this.execCommand(
                "if not exist \"" + remoteFolder + "\\" + vScopeTempFolder + "\" " + "mkdir \""
                    + remoteFolder + "\\" + vScopeTempFolder + "\"",
                null);

        if (result != null && result.getExitCode() == 0) {
          tempFolderCreated = true;

          return true;
        }
      } catch (Exception e) {
        log.warn("Failed to create temporary folder", e);
      }

      tempFolderCreated = false;
    }

    return tempFolderCreated;
  }

  /**
   * Takes the first pooled shell still under the cap, or creates a new one; throws SOAPException
   * if creation fails.
   */
  public WinRmCommandResult execCommand(String command, String resultEncoding)
      throws SOAPException, IOException, InterruptedException {
    RemoteShell remoteShell = null;

    // Callers treat null as "no result".
    if (wsman == null) {
      // Connection has been closed or interrupted
      return null;
    }

    synchronized (remoteShells) {
      for (Iterator<RemoteShell> it = remoteShells.iterator(); it.hasNext(); ) {
        RemoteShell e = it.next();

        if (e.getNumCommandsRun() < getMaxCommandsPerShell()) {
          remoteShell = e;
          it.remove();

          break;
        }
      }
    }

    if (remoteShell == null) {
      remoteShell = RemoteShell.create(wsman, environmentVariables);

      if (remoteShell == null) {
        throw new SOAPException(
            "Failed to create new shell. Cannot execute command: " + command);
      }
      if ((Boolean) ProgramSettings.instance()
          .get(ProgramSettings.DISCOVERY_PROBE_WMI_DEBUGGING)) {
        log.debug("Created new shell: " + remoteShell.getShellId());
      }
    }

    // Each new shell gets the console setup joined to its first command with &&.
    if (!remoteShell.hasBeenSetup()) {
      command = consoleConfig + " && " + command;
      remoteShell.setHasBeenSetup(true);
    }

    try {
      return remoteShell.execCmd(command, resultEncoding);
    } finally {
      // After the command, the shell goes back to the pool if still under the cap, otherwise it is
      // deleted; an exception from delete propagates to the caller.
      if (remoteShell.getNumCommandsRun() < getMaxCommandsPerShell()) {
        synchronized (remoteShells) {
          remoteShells.add(remoteShell);
        }
      } else {
        remoteShell.delete();
      }
    }
  }

  /**
   * Runs a PowerShell command/script and returns the exit code and result.
   *
   * @param command The PowerShell script
   * @param bypass  Set to true to add the "-exec bypass" to allow unsigned scripts to be run
   * @param encoded Set to true if the command has already been encoded with base64
   * @return The result if it executed
   */
  public CommandResultPowerShell executePowerShellCommand(String command, boolean bypass,
      boolean encoded) {
    // Redirecting from NUL gives PowerShell an empty standard input. Exceptions are logged and
    // turned into null, just like a closed connection.
    String encodedCommand = encoded ? command : RemoteShell.encodePowerShellCommand(command);
    String cmd = "powershell";

    if (bypass) {
      cmd += " -exec bypass";
    }

    cmd += " -encodedcommand " + encodedCommand + " < NUL";

    try {
      WinRmCommandResult powerShellResult = this.execCommand(cmd, null);

      if (powerShellResult == null) {
        return null;
      }

      return new CommandResultPowerShell(powerShellResult.getExitCode(),
          powerShellResult.getStdOut(), powerShellResult.getStdErr());
    } catch (Exception e) {
      log.error(
          "Failed to execute command: " + cmd + ": " + e.getMessage(),
          e);

      return null;
    }
  }

  public CommandResultVBScript executeRemoteScript(String remotePath, String name) {
    // remotePath is relative to remoteFolder, as returned by createRemoteScript; //U makes cscript
    // write Unicode output, hence the UTF-16LE decoding.
    String command = "cscript \"" + remoteFolder + "\\" + remotePath + "\" //U //NoLogo";

    try {
      WinRmCommandResult powerShellResult = this.execCommand(command, "UTF-16LE");

      if (powerShellResult == null) {
        return null;
      } else if (powerShellResult.getExitCode() != 0) {
        log.warn("Non-zero exit code when executing script '" + remotePath
            + "'. Script will be removed: " + powerShellResult.getExitCode() + " / "
            + powerShellResult.getStdErr());
        synchronized (remoteFiles) {
          forceRemoveFiles.add(remotePath);
        }
      }

      return new CommandResultVBScript(powerShellResult.getExitCode(),
          powerShellResult.getStdOut(), powerShellResult.getStdErr(), null);
    } catch (Exception e) {
      // A shell-quota message is logged without a stack trace.
      if (e.getMessage() != null && e.getMessage()
          .contains("concurrent shells for this user has been exceeded")) {
        log.error(e.getMessage());
      } else {
        log.error(
            "Failed to execute script: " + command + ": " + e.getMessage(), e);
      }

      return null;
    }
  }

  /**
   * Generates a file name based on the content that will be transferred
   */
  private synchronized String generateFileName(String script, boolean delete) {
    // E.g. "vscope-" + 32 hex digits + ".vbs", or the "vscoperm-" prefix when delete is set.
    String md5 = getMD5String(script);

    if (delete) {
      return VSCOPE_REMOVESCRIPT_PREFIX + md5 + ".vbs";
    }

    return VSCOPE_SCRIPT_PREFIX + md5 + ".vbs";
  }

  /**
   * Creates its own shell outside the pool selection and falls back to the first existing shell
   * from enumerate. The shell is added to the pool afterwards even if the command throws.
   */
  public PSObject getComputerSystemObject() throws SOAPException, IOException, InterruptedException {
    RemoteShell shell = RemoteShell.create(wsman, environmentVariables);

    if (shell == null) {
      log.warn("Failed to create shell, attempting to get existing shell");
      List<RemoteShell> shells = RemoteShell.enumerate(wsman);

      for (RemoteShell e : shells) {
        shell = e;
        break;
      }
    } else if ((Boolean) ProgramSettings.instance()
        .get(ProgramSettings.DISCOVERY_PROBE_WMI_DEBUGGING)) {
      log.debug("Created new shell: " + shell.getShellId());
    }

    if (shell == null) {
      throw new SOAPException("Failed to create or find shell. Cannot get computer system object");
    }

    String command =
        consoleConfig + " && powershell -encodedcommand " + WmiUtil.base64EncodeCommand(
            "Get-WmiObject Win32_ComputerSystem | ConvertTo-Xml -As Stream") + " < NUL";
    WinRmCommandXmlResult result;

    try {
      result = shell.execCmd(command, null).toXmlResult();

      shell.setHasBeenSetup(true);
    } finally {
      synchronized (remoteShells) {
        remoteShells.add(shell);
      }
    }

    return result.getFirstXMLObject();
  }

  /**
   * The cap is the configured MaxProcessesPerShell minus one, e.g. 30 gives 29; a missing or
   * non-positive value falls back to 14.
   */
  private long getMaxCommandsPerShell() {
    if (winRMConfig != null) {
      Long maxProcesses = winRMConfig.getMaxProcessesPerShell();

      if (maxProcesses != null && maxProcesses > 0) {
        return maxProcesses - 1;
      }
    }

    return MAX_COMMANDS - 1;
  }

  /**
   * Removes .vbs files older than one hour in the path and one level below, except those with the
   * "vscope-" prefix. Returns true only on exit code 0.
   */
  private synchronized boolean removeRemoteOldVbScripts(String remotePath) {
    try {
      String command =
          "Import-Module Microsoft.PowerShell.Management; " + "Get-ChildItem -Depth 1 \""
              + remotePath + "\" -Include " + "*.vbs" + " -Exclude " + VSCOPE_SCRIPT_PREFIX
              + "*.vbs" + " | Where-Object {$_.LastWriteTime -lt (Get-Date).AddHours(-1)} " + "| "
              + "Remove-Item";
      String base64Command = RemoteShell.encodePowerShellCommand(command);

      WinRmCommandResult result = this.execCommand(
          "powershell -encodedcommand " + base64Command + " < NUL", null);

      if (result == null) {
        return false;
      }

      if (result.getExitCode() != 0) {
        return false;
      }

      return true;
    } catch (Exception e) {
      log.warn("Failed to list remote vb scripts", e);
    }

    return false;
  }

  private synchronized Set<RemoteScript> getRemoteScripts() {
    String scriptPrefix = "";

    if (tempFolderCreated != null && tempFolderCreated) {
      scriptPrefix = vScopeTempFolder + "\\";
    }

    if (remoteScripts == null) {
      remoteScripts = new HashSet<>();

      // Listed once per handler, in the folder chosen by tempFolderCreated at that moment.
      String command = "Get-ChildItem \"" + remoteFolderPS + "\\" + scriptPrefix
          + "\" | Select-Object Name,Length";
      String base64Command = RemoteShell.encodePowerShellCommand(command);
      String cmd = "powershell -encodedcommand " + base64Command + " < NUL";

      try {
        WinRmCommandResult result = this.execCommand(cmd, null);

        if (result == null || result.getStdOut() == null) {
          return remoteScripts;
        }

        // The greedy group takes text through the last ".vbs" on the line; the rest is read as the
        // size, e.g. "vscope-ab.vbs   1234" gives size 1234, or null when it is not a number.
        Pattern p = Pattern.compile("^(.*\\.vbs)(.*)$", Pattern.CASE_INSENSITIVE);

        for (String line : result.getStdOut()) {
          Matcher matcher = p.matcher(line);

          if (matcher.matches()) {
            // Prefixed with the subfolder so names match paths from createRemoteScript.
            String file = scriptPrefix + matcher.group(1).trim();
            Long size = null;

            try {
              size = Long.parseLong(matcher.group(2).trim());
            } catch (Exception ignored) {
            }

            remoteScripts.add(new RemoteScript(file, size));
          }
        }
      } catch (Exception e) {
        log.warn("Failed to list remote scripts", e);
      }
    }

    return remoteScripts;
  }

  /**
   * Not synchronized; a command already running keeps its shell, and later execCommand calls
   * return null.
   */
  public void interrupt() {
    this.interrupted = true;

    if (wsman != null) {
      wsman.close();
      wsman = null;
    }
  }

  public boolean isInterrupted() {
    return this.interrupted;
  }

  private boolean removeRemoteFiles(Collection<String> someFiles) {
    if (someFiles == null || someFiles.isEmpty()) {
      return false;
    }

    // Splits recursively, e.g. 120 files become 50, then 70 splits into 50 and 20. Only the last
    // batch decides the return value.
    if (someFiles.size() > 50) {
      // Remove the files in batches of at most 50 per command
      List<String> files = new ArrayList<>(someFiles);

      removeRemoteFiles(files.subList(0, 50));

      return removeRemoteFiles(files.subList(50, files.size()));
    }

    String command = "del";

    for (String f : someFiles) {
      // Names are relative to remoteFolder and quoted, all in one del command.
      command += " \"" + remoteFolder + "\\" + f + "\"";
    }

    try {
      WinRmCommandResult result = this.execCommand(command, null);

      if (result != null && result.getExitCode() != 0) {
        log.warn("Failed to remove remote script files: " + result.getStdErr());
      }

      if (result != null && result.getExitCode() == 0) {
        return true;
      }
    } catch (Exception e) {
      log.warn("Failed to remove remote script files", e);
    }

    return false;
  }

  /**
   * Passes the script, the limit 8000 and the wrapper text each chunk is placed in to
   * CommandEncoder, which supplies the parts.
   */
  private CommandEncoder getCommandEncoder(String remoteFile, String script) {
    return new CommandEncoder(
        script,
        8000,
        "powershell -encodedcommand ",
        "Set-Content -Value \"",
        "\" -Path \"" + remoteFolderPS + "\\" + remoteFile + "\"",
        " < NUL");
  }

  /**
   * The first part uses Set-Content to create or overwrite the file, and later parts append with
   * Add-Content. A non-zero exit is only logged and a null result is skipped; only an exception
   * returns false.
   */
  private boolean setFileContentsWithPowerShell(String remoteFile, String script) {
    boolean isFirst = true;
    CommandEncoder encoder = getCommandEncoder(remoteFile, script);

    for (String scriptPart : encoder.getScriptParts()) {
      WinRmCommandResult result = null;
      String base64Command;

      if (isFirst) {
        isFirst = false;
        base64Command = RemoteShell.encodePowerShellCommand(
            "Set-Content -Value \"" + scriptPart + "\" -Path \"" + remoteFolderPS
                + "\\" + remoteFile + "\"");
      } else {
        base64Command = RemoteShell.encodePowerShellCommand(
            "Add-Content -Value \"" + scriptPart + "\" -Path \"" + remoteFolderPS
                + "\\" + remoteFile + "\"");
      }

      String cmd = "powershell -encodedcommand " + base64Command + " < NUL";

      try {
        result = this.execCommand(cmd, null);

        if (result != null && result.getExitCode() != 0 && result.getStdErr() != null) {
          log.error("Failed filling file contents: " + result.getStdErr() +
              " (Encoded: " + base64Command.length() +
              ") (Script: " + scriptPart.length() + ")" +
              " (Command: " + base64Command + ")");
        }
      } catch (Exception e) {
        log.error(
            "Failed to append data to remote file: " + cmd.substring(0, Math.min(50,
                    cmd.length())) + ": " + e.getMessage(), e);

        return false;
      }
    }

    return true;
  }

  /**
   * Set the WinRM configuration.
   */
  public void setWinRMConfig(WinRMConfig config) {
    winRMConfig = config;

    long cmdPerShell = this.getMaxCommandsPerShell();
    // Caps above 2,000,000,000 are logged as unlimited.
    String cmdPerShellValue = cmdPerShell > 2000000000 ? "unlimited number of" :
        cmdPerShell + "";

    LogBuilder msg = log.debugp("WinRM");
    Map<String, Object> properties = new LinkedHashMap<>();
    properties.put("cmdPerShell", cmdPerShellValue);
    msg.p("wmi", properties);
    msg.log();
  }
}
