package com.fennerix.discovery.probe.wmi.ntlm;

/**
 * Creates client sessions of the NTLM authentication protocol (MS-NLMP).
 */
public final class NtlmAuthenticator {

	public enum NtlmVersion {
		ntlmv2
	}

	public enum ConnectionType {
		connectionOriented
	}

	private NtlmAuthenticator() {
	}

	/**
	 * Creates an NTLMv2 connection-oriented session with key exchange and extended session
	 * security; when encrypt is set it also asks the server for signing and sealing.
	 * A null workstation is sent as an empty name.
	 */
	public static NtlmSession createSession(NtlmVersion version, ConnectionType connectionType, boolean encrypt, String workstation, String domain, String username, char[] password) {
		return new NtlmSession(encrypt, workstation, domain, username, password);
	}
}
