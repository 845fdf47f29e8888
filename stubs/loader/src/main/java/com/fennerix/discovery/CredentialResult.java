// Stand-in for the program that loads the plug-in: how one credential fared against the target.
package com.fennerix.discovery;

public class CredentialResult {
	public enum Status {
		OK, ACCESS_DENIED, CONNECTION_REFUSED, NO_RESPONSE, FAILED
	}

	private final Status status;
	private final String message;

	public CredentialResult(Status status) {
		this(status, null);
	}

	public CredentialResult(Status status, String message) {
		this.status = status;
		this.message = message;
	}

	public Status getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return status + (message != null ? ": " + message : "");
	}
}
