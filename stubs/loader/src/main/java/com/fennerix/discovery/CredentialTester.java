// Stand-in for the program that loads the plug-in: a probe that can test a credential against a
// target without scanning it.
package com.fennerix.discovery;

import com.fennerix.discovery.cred.Credential;

public interface CredentialTester {
	CredentialTestResult testCredential(Credential cred, Target target);
}
