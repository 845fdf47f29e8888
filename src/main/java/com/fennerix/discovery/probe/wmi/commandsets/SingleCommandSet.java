/*
 * Wraps exactly one WMI command, given at construction, as a command set whose processing step
 * does nothing.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.Arrays;
import java.util.Collection;

public class SingleCommandSet extends AbstractCommandSet {

    private WMICommand command;

    /**
     * Creates a {@link CommandSet} with one {@link WMICommand}.
     */
    public SingleCommandSet(WMICommand command) {
        this.command = command;
    }
    
    @Override
    public Collection<WMICommand> getCommands(WmiProcessor wmiP) {
        // Arrays.asList gives a fixed-size list of one element, so callers cannot add or remove
        // commands; a null command yields a list holding null.
        return Arrays.asList(command);
    }

    @Override
    public void process(CachingModelInstanceImpl model, WmiCache cache, ProbeLogger logger) {
        // NOP
    }
}
