/*
 * Enumerates four fixed system roles, compared by identity like any enum.
 */
package com.fennerix.discovery.probe.wmi;

public enum SystemRole {
	OTHER, CITRIX, ACTIVE_DIRECTORY, MSSQL
}
