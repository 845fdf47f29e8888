/*
 * Sends one combined command in root\cimv2 that fetches the Win32_ComputerSystem and
 * Win32_OperatingSystem instances together. Its process step is empty, so it adds nothing to the
 * model.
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

public class CommandSetFirst extends AbstractCommandSet {
    private String namespace = "root\\cimv2";

    @Override
    public Collection<WMICommand> getCommands(WmiProcessor wmiProcessor) {
        Collection<WMICommand> list = new ArrayList<WMICommand>();
        // Both class queries ride in a single MultiCommand, so the returned list holds one command
        // rather than two.
        MultiCommand multiCommand = new MultiCommand(namespace);
        multiCommand.addCommand(new InstancesOf(namespace, "Win32_ComputerSystem"));
        multiCommand.addCommand(new InstancesOf(namespace, "Win32_OperatingSystem"));
        list.add(multiCommand);
        return list;
    }

    @Override
    public void process(CachingModelInstanceImpl modelInstance, WmiCache wmiCache, ProbeLogger probeLogger) {

    }
}
