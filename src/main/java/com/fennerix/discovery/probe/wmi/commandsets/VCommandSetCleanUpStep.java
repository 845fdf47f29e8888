/*
 * A Hyper-V command set, bound to a namespace version like the other Hyper-V sets, that issues no
 * WMI queries and changes nothing in the model.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.HyperVNameSpaceVersion;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;

public class VCommandSetCleanUpStep extends AbstractHyperVCommandSet {

    public VCommandSetCleanUpStep(HyperVNameSpaceVersion ns) {
        super(ns);
    }

    /**
     * A new empty list is returned on every call, so changes one caller makes to it affect no
     * other call.
     */
    @Override
    public Collection<WMICommand> getCommands(WmiProcessor wmiP) {
        // Does nothing
        return new ArrayList<WMICommand>();
    }

    /**
     * Nothing is read from the cache and no element is created.
     */
    @Override
    public void process(CachingModelInstanceImpl model, WmiCache cache, ProbeLogger logger) {
        // Does nothing
    }
}
