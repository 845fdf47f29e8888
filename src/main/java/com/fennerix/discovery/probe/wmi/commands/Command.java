/*
 * Marker type shared by the WMI command classes and PowerShellCommand; it declares no methods.
 */
package com.fennerix.discovery.probe.wmi.commands;

public interface Command {

}
