/*
 * Supplies one combined WMI request made of three instance queries in root\cimv2, with an
 * unrecognised class placed between two standard ones, and processes nothing from the results.
 * canOptimize returns true, so this set reports itself as optimizable.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.commands.InstancesOf;
import com.fennerix.discovery.probe.wmi.commands.MultiCommand;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ErrorProducingCommandSet implements CommandSet {
        
    /**
     * Returns without reading the cache or touching the model.
     */
    @Override
    public void process(CachingModelInstanceImpl model, WmiCache aCache, ProbeLogger logger) {
        
        // No op
        return;
    }

    @Override
    public Collection<WMICommand> getCommands(WmiProcessor wmiP) {
        List<WMICommand> commands = new ArrayList<WMICommand>();

        // Expected instances with an illegal class in between
        MultiCommand multi = new MultiCommand("root\\cimv2");
        multi.addCommand(new InstancesOf("root\\cimv2", "Win32_ComputerSystem"));
        multi.addCommand(new InstancesOf("root\\cimv2", "Win32_IllegalClass"));
        multi.addCommand(new InstancesOf("root\\cimv2", "Win32_OperatingSystem"));
        // Only the combined command is returned; the three inner queries are not added on their
        // own.
        commands.add(multi);
        
        return commands;
    }

    /**
     * Returning true marks this set as optimizable.
     */
    @Override
    public boolean canOptimize() {
        return true;
    }

}
