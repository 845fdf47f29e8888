// Stand-in for the program that loads the plug-in: what it hands a probe to scan, the target and
// the credentials to try, built by hand for test runs.
package com.fennerix.discovery.test;

import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.Credential;

public class TestTargetContext {
	private final Target target;
	private final Credential[] credentials;

	public TestTargetContext(Target target, Credential[] credentials) {
		this.target = target;
		this.credentials = credentials;
	}

	public Target getTarget() {
		return target;
	}

	public Credential[] getCredentials() {
		return credentials;
	}
}
