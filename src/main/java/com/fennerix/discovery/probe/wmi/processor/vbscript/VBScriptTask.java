/*
 * Runs a VBScript locally and returns its exit code and output. The script text is written to a
 * temporary .vbs file, cscript runs that file with an environment holding the encoded password,
 * and the output is collected. Stdout is read on the calling thread and stderr on a helper thread
 * before the exit code is awaited. The temporary folder comes from program settings, where a
 * %NAME% value is replaced by that environment variable. The two static fields are shared by every
 * task and only limit how often folder problems and folder changes are logged.
 */
package com.fennerix.discovery.probe.wmi.processor.vbscript;

import com.fennerix.discovery.probe.wmi.EndLogger;
import com.fennerix.discovery.probe.wmi.EnvVariable;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.setting.ProgramSettings;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.apache.log4j.Logger;

public class VBScriptTask implements Callable<CommandResultVBScript> {

  /**
   * Time of the last folder-failure error; the check in the catch block logs such errors at most
   * once per hour across all tasks.
   */
  private static transient long lastTempFolderPrint = 0L;
  /**
   * Last folder that was reported, so the debug line is logged only when the resolved folder
   * changes, including a change to or from null.
   */
  private static transient String lastTempFolder = null;

  final private String script;
  final private String password;
  final private Collection<String> maskedStrings;
  final private EndLogger summaryLog;
  private Process process;

  public VBScriptTask(final EndLogger summaryLog, final String script, final String pass, final Collection<String> maskedStrings) {
    this.summaryLog = summaryLog;
    this.script = script;
    // A null password becomes empty, so the null check in call always passes and the password
    // variable is always set.
    this.password = pass != null ? pass : "";
    this.maskedStrings = maskedStrings;
  }

  /**
   * Destroys the cscript process that call started; before call has launched it, this does
   * nothing.
   */
  public void interrupt() {
    if (process != null) {
      process.destroy();
    }
  }

  private File getTemporaryFile() throws IOException {
    String folder = (String) ProgramSettings.instance().get(ProgramSettings.DISCOVERY_PROBE_WMI_LOCAL_SCRIPT_FOLDER);
    try {
      // Any other value, such as a plain path, is used as given; length of at least 3 means "%X%"
      // needs a name of one or more characters.
      if ("%TEMP%".equals(folder) || folder == null) {
        folder = System.getenv("TEMP");
      } else
      if (folder != null && folder.length() >= 3 && folder.startsWith("%") && folder.endsWith("%")) {
        folder = System.getenv(folder.substring(1, folder.length() - 1));
      }
      if (folder != null) {
        final Path path = new File(folder).toPath();
        // createDirectory makes only the last path segment, so a missing parent throws into the
        // catch below and the default temp folder is used.
        if (!Files.exists(path)) {
          Files.createDirectory(path);
        }
        if (!Files.isWritable(path)) {
          folder = null;
        }
      }
    } catch (final Exception e) {
      if (System.currentTimeMillis() - lastTempFolderPrint > 60 * 60 * 1000) {
        lastTempFolderPrint = System.currentTimeMillis();
        LoggerFactory.getLogger(getClass()).error("Failed to use specified temporary folder '" + folder + '\'', e);
      }
      folder = null;
    }
    // A null folder here means the default temporary directory will be used.
    if (!Objects.equals(lastTempFolder, folder)) {
      lastTempFolder = folder;
      if (folder != null) {
        LoggerFactory.getLogger(getClass()).debug("Using temporary folder for local scripts: " + folder);
      } else {
        LoggerFactory.getLogger(getClass()).debug("Using default temporary folder for local scripts");
      }
    }
    try {
      final File tempScript;
      if (folder != null) {
        tempScript = Files.createTempFile(new File(folder).toPath(), "vscope-script", ".vbs").toFile();
      } else {
        tempScript = Files.createTempFile("vscope-script", ".vbs").toFile();
      }
      // Deleted when the JVM exits as a backstop; call also deletes it in its finally block.
      tempScript.deleteOnExit();
      return tempScript;
    } catch (final IOException e) {
      LoggerFactory.getLogger(getClass()).error("Failed to create temporary folder for local scripts", e);
      final File tempScript = Files.createTempFile("vscope-script", ".vbs").toFile();
      tempScript.deleteOnExit();
      return tempScript;
    }
  }

  @Override
  public CommandResultVBScript call() throws Exception {
    final File tempScript = getTemporaryFile();
    try (final FileWriter writer = new FileWriter(tempScript)) {
      writer.write(script);
    } catch (final IOException e) {
      tempScript.delete();
      throw e;
    }

    final String[] command = new String[] { "cscript", tempScript.getPath(), "//U", "//NoLogo" };
    // Passing an environment array to exec replaces the inherited environment, so cscript sees
    // only the variables listed here.
    final List<String> envList = new ArrayList<>();
    if (password != null) {
      // Pass the password to the script through an environment variable
      try {
        final String passwordVariableName = EnvVariable.PASSWORD.getVariableName();
        envList.add(passwordVariableName + "=" + EnvVariable.getEncoded(password));
      } catch (final Exception ex1) {
        LoggerFactory.getLogger(getClass()).error("Failed to set password as environment variable", ex1);
      }
    }
    try {
      process = Runtime.getRuntime().exec(command, envList.toArray(new String[0]));
      final ArrayList<String> debugLines = new ArrayList<String>();
      final List<String> vbStdOutfileLines = new ArrayList<String>();
      final List<String> vbOutfileLines = new ArrayList<String>();
      // Stderr is read on its own thread while stdout is read here, and waitFor runs only after both.
      final ArrayList<String> vbStdErrfileLines = new ArrayList<String>();
      final InputStream errorStream = process.getErrorStream();
      // Draining stderr in parallel keeps a full stderr pipe from stalling the process while
      // stdout is read.
      final FutureTask<Void> stdErrReader = new FutureTask<Void>(() -> {
        VBScript.readAll(summaryLog, errorStream, vbStdErrfileLines, null, null);
        return null;
      });
      final Thread stdErrThread = new Thread(stdErrReader, "vbscript-stderr");
      // Daemon, so a stuck reader cannot keep the JVM alive.
      stdErrThread.setDaemon(true);
      stdErrThread.start();
      VBScript.readAll(summaryLog, process.getInputStream(), vbStdOutfileLines, debugLines, vbOutfileLines);
      try {
        try {
          stdErrReader.get();
        } catch (final ExecutionException e) {
          // Rethrows the reader's own exception rather than the wrapper.
          throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
        final int result = process.waitFor();
        // Strips the start and end markers, e.g. ["[SCRIPT_STARTED]", "a", "[SCRIPT_FINISHED]"]
        // becomes ["a"]. The start check is a substring match, while the end check needs the last
        // line to equal the marker exactly. If the end marker is missing, a timeout is logged
        // unless the script contains the quoted sqlserver namespace.
        if (!vbStdOutfileLines.isEmpty() && vbStdOutfileLines.get(0).contains("[SCRIPT_STARTED]")) {
          vbStdOutfileLines.remove(0);
          final int lineCount = 1;
          if (!vbStdOutfileLines.subList(Math.max(0, vbStdOutfileLines.size() - lineCount), vbStdOutfileLines.size()).contains("[SCRIPT_FINISHED]")) {
            if (!script.contains("\"root\\microsoft\\sqlserver\"")) {
              Logger.getLogger(VBScript.class).warn("Script timed out before completing. Script:\n" + VBScript.maskStrings(maskedStrings, script));
            }
          } else {
            vbStdOutfileLines.remove(vbStdOutfileLines.size() - 1);
          }
        }
        // A VBOutput is built only when readAll has filled the output list.
        final VBOutput vbOutput = !vbOutfileLines.isEmpty() ? new VBOutput(script, vbOutfileLines) : null;
        return new CommandResultVBScript(result, vbStdOutfileLines, vbStdErrfileLines, vbOutput);
      } catch (final InterruptedException e) {
        if (process != null) {
          process.destroy();
        }
        final Date now = new Date();
        Logger.getLogger(VBScript.class).warn("Interrupted (" + now + "). Script:\n" + VBScript.maskStrings(maskedStrings, script));
        Logger.getLogger(VBScript.class).warn("Interrupted (" + now + "). DebugLines: " + debugLines);
        throw new IOException("Interrupted while waiting for VBScript process to finish", e);
      }
    } finally {
      // Removes the script file on every path, success or failure.
      tempScript.delete();
    }
  }

}
