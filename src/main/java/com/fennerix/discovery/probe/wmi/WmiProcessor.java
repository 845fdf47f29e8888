package com.fennerix.discovery.probe.wmi;

import com.fennerix.discovery.Option;
import com.fennerix.discovery.OptionDef;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.cred.UserCredential;
import com.fennerix.discovery.probe.wmi.commands.Command;
import com.fennerix.discovery.probe.wmi.commands.MultiCommand;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.discovery.probe.wmi.commandsets.AbstractScriptCommandSet;
import com.fennerix.discovery.probe.wmi.commandsets.ChainedCommandSet;
import com.fennerix.discovery.probe.wmi.commandsets.CommandSet;
import com.fennerix.discovery.probe.wmi.commandsets.OptimizedCommandSet;
import com.fennerix.discovery.probe.wmi.commandsets.SingleCommandSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Interface with the Windows WMI classes.
 */
public abstract class WmiProcessor {
  /**
   * Holds per-host connection state, collected errors, blacklisted classes and system roles shared
   * by concrete processors.
   */
  protected String host;

  /** any error associated with this connection, null if none */
  protected String lastErrorMsg = null;

  /** tracks all the errors that occurred */
  protected Set<String> allErrors = new LinkedHashSet<>();

  protected boolean isConnected = false;

  protected String connectionResult = null;
  // class names are stored in lower case
  private Set<String> blackListedClasses = new HashSet<>();

  private String nbHostName;

  private List<SystemRole> systemRoles;

  private boolean hasActiveDirectoryNamespace = false;

  /**
   * @param host - host to connect to
   */
  public WmiProcessor(String host) {
    this.host = host;
  }

  /**
   * @param credentials attempted to log into windows box
   */
  public abstract ProbeResult.Status login(List<UserCredential> credentials);

  /**
   * @param credentials to use for login
   * @param logError true if caller wants login errors saved to the log framework
   */
  public abstract ProbeResult.Status login(List<UserCredential> credentials, boolean logError);

  /** @return the credential used to log in to the remote host */
  public abstract UserCredential getLoggedInCredential();

  /**
   * @param commands collection of commands to execute
   * @param optimizedCommands in process commands potentially better than what was originally requested
   * @param listener receives callbacks as progress is made
   *
   * @return zero or more {@link SWbemObject}s per command
   */
  public abstract Map<Command, Collection<SWbemObject>> process(CommandSet commands
    , OptimizedCommandSet optimizedCommands, WmiProgressListener listener) throws Exception;

  /**
   * @param commands collection of commands to execute
   * @param listener receives callbacks as progress is made
   *
   * @return the output lines per command
   */
  public abstract Map<Command, List<String>> process(AbstractScriptCommandSet commands, WmiProgressListener listener)
    throws Exception;

  /** set the Netbios name of the remote host */
  public void setNbHostName(String nbName) {
    this.nbHostName = nbName;
  }

  /** @return the netbios host name or null if not yet set */
  public String getNbHostName() {
    return nbHostName;
  }

  public void setSystemRoles(List<SystemRole> systemRoles) {
    this.systemRoles = systemRoles;
    // Logged only when the list has at least one role.
    if(this.systemRoles != null && !this.systemRoles.isEmpty()) {
      Logger.getLogger(getClass()).debug("System Roles: " +this.systemRoles);
    }
  }

  public boolean hasSystemRole(SystemRole role) {
    // With no roles set, every role is reported as absent.
    if(this.systemRoles != null && systemRoles.contains(role)) {
      return true;
    }

    return false;
  }

  public void addBlackListedClass(String className) {
    if (className != null) {
      blackListedClasses.add(className.toLowerCase());
    }
  }

  public boolean isBlackListedClass(String className) {
    if (className != null) {
      return blackListedClasses.contains(className.toLowerCase());
    }

    return false;
  }

  /** clean up the resources in this instance */
  public abstract void cleanUp();

  protected void addError(String errMsg) {
    // Null messages are ignored.
    if (errMsg != null && allErrors != null) {
      allErrors.add(errMsg);
    }
  }

  public Set<String> getAllErrors() {
    // Returns the live set, not a copy.
    return allErrors;
  }

  public String getLastErrorMsg() {
    return lastErrorMsg;
  }

  public String getConnectionResult() {
    return connectionResult;
  }

  /** gets the windows domain of the given account */
  public String getDomain(String account) {
    if (account == null) {
      return null;
    }

    int ix = account.indexOf('\\');
    if (ix > 0) {
      return account.substring(0, ix);
    }

    return null;
  }

  /**
   * Gets the "account" portion of the passed in value: drops the first '\'
   * and everything before it.
   */
  public String stripDomain(String account) {
    if (account == null) {
      return null;
    } else {
      int ix = account.indexOf('\\');
      if (ix > 0) {
        return account.substring(ix + 1);
      }
    }

    return account;
  }

  /**
   * Converts the given path and raw text to an SWbemObject. The type of
   * SWbemObject in return will depend upon the output of the raw text, or
   * null if the text is not recognized.
   */
  public SWbemObject toSWbemObject(String path, String objectAsText) {
    // Instance text is tried first, then class, then registry key. The first recognized kind wins.
    if (WmiUtil.isInstance(objectAsText)) {
      return new WmiObject(path, objectAsText);
    }
    if (WmiUtil.isClass(objectAsText)) {
      return new WmiClass(path, objectAsText);
    }
    if (WmiUtil.isRegistryKey(objectAsText)) {
      return new RegistryKey(path, objectAsText);
    }

    return null;
  }

  /**
   * Splits incoming command sets into one command set per distinct command.
   * Chained command sets are kept as they are.
   */
  public List<CommandSet> splitCommandSets(List<CommandSet> commandSets) {
    // Commands are deduplicated across all sets, so a command already emitted by an earlier set is
    // skipped. Chained sets are passed through and add nothing to seen.
    List<CommandSet> newCommandSets = new ArrayList<CommandSet>();
    Set<WMICommand> seen = new HashSet<WMICommand>();
    for (CommandSet set : commandSets) {
      if (set instanceof ChainedCommandSet) {
        newCommandSets.add(set);
        continue;
      }

      // Keeps each set's command order. MultiCommands are flattened into their sub-commands.
      Set<WMICommand> cmds = new LinkedHashSet<>();
      for (WMICommand command : set.getCommands(this)) {
        if (command instanceof MultiCommand) {
          for (WMICommand subCommand : ((MultiCommand)command).getCommands().values()) {
            cmds.add(subCommand);
          }
        } else {
          cmds.add(command);
        }
      }

      for (WMICommand command : cmds) {
        if (seen.contains(command)) {
          continue;
        }
        seen.add(command);
        newCommandSets.add(new SingleCommandSet(command));
      }
    }
    return newCommandSets;
  }

  public void setHasActiveDirectoryNamespace(boolean hasActiveDirectoryNamesapce) {
    this.hasActiveDirectoryNamespace = hasActiveDirectoryNamesapce;
  }

  public boolean getHasActiveDirectoryNamespace() {
    return this.hasActiveDirectoryNamespace;
  }

  /** convert the given commands into something that this WmiProcessor wants */
  public abstract OptimizedCommandSet getOptimizedCommands(List<CommandSet> commands);

  /** a thread is to be interrupted, notify the WmiProcessor. */
  public abstract void interrupted();

  public abstract <T> Option<T> getOption(OptionDef<T> def);
}
