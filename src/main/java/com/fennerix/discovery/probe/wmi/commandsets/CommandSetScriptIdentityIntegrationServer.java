/*
 * Registers one script command that runs miisDetails.vbs against the
 * root\MicrosoftIdentityIntegrationServer WMI namespace. When processing, it fetches that
 * command's cached script output and returns early when there is none, without adding anything to
 * the model.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.commands.Command;
import com.fennerix.discovery.probe.wmi.commands.ScriptCommand;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CommandSetScriptIdentityIntegrationServer extends
    AbstractScriptCommandSet {
  private String namespace = "root\\MicrosoftIdentityIntegrationServer";

  private List<WMICommand> commands = new ArrayList<WMICommand>();


  public CommandSetScriptIdentityIntegrationServer() {
    super("miisDetails.vbs");
    // The list holds exactly this one command, so process can simply take the first element from
    // its iterator and use it as the cache key.
    commands.add(new ScriptCommand(namespace, this.getScriptFileName(), this.getScriptFileName()));
  }

  @Override
  public Collection<WMICommand> getCommands(WmiProcessor wmiProcessor) {
    return commands;
  }

  @Override
  public void process(CachingModelInstanceImpl instance, WmiCache wmiCache,
      ProbeLogger logger) {

    Command command = (Command) commands.iterator().next();
    List<String> result = wmiCache.getScriptResult(command);
    if (result == null) {
      return;
    }

    // the script result is not evaluated further
  }
}
