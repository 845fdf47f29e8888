package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.commands.MultiCommand;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Holds the {@link WMICommand WMICommand}s that have been optimized,
 * so that matching commands can be recognized.
 */
public class OptimizedCommandSet implements CommandSet {

    /**
     * getCommands returns this list directly, so callers see later additions and can change it.
     */
    private List<WMICommand> commands = new ArrayList<WMICommand>();

    @Override
    public Collection<WMICommand> getCommands(WmiProcessor wmiP) {
        return commands;
    }
    
    /**
     * Use this to add a command that can be optimized out. 
     */
    public void addCommand(WMICommand command) {
        commands.add(command);
    }
    
    /**
     * We don't expect to handle processing. 
     */
    @Override
    public void process(CachingModelInstanceImpl model, WmiCache cache, ProbeLogger logger) {
        // No-op
    }

    @Override
    public boolean canOptimize() {
        return false;
    }
    
    /**
     * Tests if a {@link WMICommand WMICommand} matches an optimized {@link WMICommand WMICommand}                      
     */
    public boolean isOptimized(WMICommand command) {
        // Commands are compared by their string form.
        for (WMICommand c : commands) {
            // A MultiCommand is matched through its inner commands, keyed by string form, not
            // through its own string. A MultiCommand holding InstancesOf Win32_Service matches a
            // lone InstancesOf Win32_Service.
            if (c instanceof MultiCommand) {
                MultiCommand mC = (MultiCommand)c;
                WMICommand innerCommand = mC.getCommands().get(command.toString());
                if (innerCommand != null) {
                    return true;
                }
            } else {
                if (c.toString().equals(command.toString())) {
                    return true;
                }
            }
        }
        // Also false when no commands have been added.
        return false;
    }
    
    public int size() {
        return commands.size();
    }
}
