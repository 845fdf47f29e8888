// Stand-in for the program that loads the plug-in: a user name and password, "DOMAIN\\user" or
// plain "user", with the options set on it (for example OptionDef.WINRM_ENABLED).
package com.fennerix.discovery.cred;

import com.fennerix.discovery.Option;

public class UserCredential extends Credential {
	private final String username;
	private final String password;

	public UserCredential(String username, String password, Option<?>... options) {
		super(options);
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Names the user only, so the password never reaches a log.
	 */
	@Override
	public String toString() {
		return "UserCredential[" + username + "]";
	}
}
