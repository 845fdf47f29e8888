// Stand-in for the option definitions of the program that loads the plug-in: every option the
// plug-in reads from a credential or hands with a found target, with its default. A system
// property of the option's name (-D<NAME>=value) overrides the default, for example
// -DWINRM_ENABLED=true.
package com.fennerix.discovery;

public class OptionDef<T> {
	/** Try WinRM before WMI with this credential. */
	public static final OptionDef<Boolean> WINRM_ENABLED = new OptionDef<Boolean>("WINRM_ENABLED", false);
	public static final OptionDef<Boolean> WINRM_HTTPS = new OptionDef<Boolean>("WINRM_HTTPS", false);
	public static final OptionDef<Integer> WINRM_PORT = new OptionDef<Integer>("WINRM_PORT", 5985);
	public static final OptionDef<Boolean> WINRM_IGNORE_IIS = new OptionDef<Boolean>("WINRM_IGNORE_IIS", false);
	public static final OptionDef<Boolean> WINRM_IGNORE_CERTIFICATES_PERSONAL_STORE = new OptionDef<Boolean>("WINRM_IGNORE_CERTIFICATES_PERSONAL_STORE", false);
	public static final OptionDef<Boolean> IGNORE_WIN_CLIENT = new OptionDef<Boolean>("IGNORE_WIN_CLIENT", false);
	public static final OptionDef<Boolean> IGNORE_WIN_SERVER = new OptionDef<Boolean>("IGNORE_WIN_SERVER", false);
	/** Skip the target's local user accounts. */
	public static final OptionDef<Boolean> IGNORE_USERS_LOCAL = new OptionDef<Boolean>("IGNORE_USERS_LOCAL", false);
	public static final OptionDef<Integer> MSSQL_PORT = new OptionDef<Integer>("MSSQL_PORT", 1433);

	private final String name;
	private final T defaultValue;

	private OptionDef(String name, T defaultValue) {
		this.name = name;
		this.defaultValue = defaultValue;
	}

	public String getName() {
		return name;
	}

	/**
	 * The system property named like the option, read as the default's type, else the default.
	 */
	@SuppressWarnings("unchecked")
	public T getDefaultValue() {
		String value = System.getProperty(name);
		if (value == null) {
			return defaultValue;
		}
		value = value.trim();
		if (defaultValue instanceof Boolean) {
			return (T) Boolean.valueOf(value);
		} else if (defaultValue instanceof Integer) {
			return (T) Integer.valueOf(value);
		}
		return (T) value;
	}

	/**
	 * This option set to the value.
	 */
	public Option<T> option(T value) {
		return new Option<T>(this, value);
	}

	@Override
	public String toString() {
		return name;
	}
}
