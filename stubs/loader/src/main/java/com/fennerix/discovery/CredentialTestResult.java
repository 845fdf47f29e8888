// Stand-in for the program that loads the plug-in: the answer of a credential test
// (CredentialTester.testCredential).
package com.fennerix.discovery;

public class CredentialTestResult {
	public enum Result {
		/** The credential logged in. */
		OK,
		/** The probe takes no credential of this kind. */
		WRONG_TYPE,
		/** The target refused the credential. */
		ACCESS_DENIED,
		/** The target did not answer. */
		NO_ANSWER,
		/** Another fault. */
		ERROR,
		/** Every way of logging in failed; the message lists why. */
		FAILED
	}

	private final Result result;
	private final String message;

	public CredentialTestResult(Result result, String message) {
		this.result = result;
		this.message = message;
	}

	public Result getResult() {
		return result;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return result + (message != null ? ": " + message : "");
	}
}
