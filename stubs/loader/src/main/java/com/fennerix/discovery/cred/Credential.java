// Stand-in for the program that loads the plug-in: a credential handed to a probe, with the
// options set on it.
package com.fennerix.discovery.cred;

import com.fennerix.discovery.Option;
import com.fennerix.discovery.OptionDef;

public abstract class Credential {
	private final Option<?>[] options;

	protected Credential(Option<?>... options) {
		this.options = options;
	}

	/**
	 * The option of this definition set on this credential, or null when it carries none.
	 */
	@SuppressWarnings("unchecked")
	public <T> Option<T> getOption(OptionDef<T> def) {
		for (Option<?> option : options) {
			if (option.getDef() == def) {
				return (Option<T>) option;
			}
		}
		return null;
	}
}
