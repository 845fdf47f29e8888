package com.fennerix.discovery.probe.wmi.commands;

/**
 * WMI Command: ExecQuery
 * 
 * 
 */
public class ExecQuery extends WMICommand {

	public ExecQuery(String namespace, String query) {
		this(namespace, query, null);
	}

	/**
	 * @param query
	 *            the WQL query
	 * @param timeoutSeconds
	 *            null for the default timeout
	 */
	public ExecQuery(String namespace, String query, Long timeoutSeconds) {
		// Flags 32 + 16 = 48 ask for a forward-only result that returns immediately; "WQL" names
		// the query language.
		super(namespace, "ExecQuery", null, timeoutSeconds, query, "WQL", FORWARD_ONLY + RETURN_IMMEDIATE);
		
	}
}
