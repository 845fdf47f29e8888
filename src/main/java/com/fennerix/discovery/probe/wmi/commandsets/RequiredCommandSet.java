package com.fennerix.discovery.probe.wmi.commandsets;

/**
 * Marker interface for command sets that are required.
 */
public interface RequiredCommandSet extends CommandSet {
}
