// Stand-in for the settings of the program that loads the plug-in: every setting the plug-in
// reads, with its default. A system property of the setting's name (-D<NAME>=value) overrides
// the default.
package com.fennerix.setting;

public class ProgramSettings {
	private static final ProgramSettings INSTANCE = new ProgramSettings();

	/** Extra debug lines about each command set run. */
	public static final Setting<Boolean> DISCOVERY_PROBE_WMI_DEBUGGING = new Setting<Boolean>("DISCOVERY_PROBE_WMI_DEBUGGING", false);
	/** Skip Windows client systems. */
	public static final Setting<Boolean> DISCOVERY_PROBE_WMI_IGNORE_CLIENT = new Setting<Boolean>("DISCOVERY_PROBE_WMI_IGNORE_CLIENT", false);
	/** Skip Windows server systems. */
	public static final Setting<Boolean> DISCOVERY_PROBE_WMI_IGNORE_SERVER = new Setting<Boolean>("DISCOVERY_PROBE_WMI_IGNORE_SERVER", false);
	/** Folder for the VBScript files run locally; "%TEMP%" or "%NAME%" names an environment variable. */
	public static final Setting<String> DISCOVERY_PROBE_WMI_LOCAL_SCRIPT_FOLDER = new Setting<String>("DISCOVERY_PROBE_WMI_LOCAL_SCRIPT_FOLDER", "%TEMP%");
	/** Folder on the target for scripts sent over WinRM. */
	public static final Setting<String> DISCOVERY_PROBE_WMI_REMOTE_SCRIPT_FOLDER = new Setting<String>("DISCOVERY_PROBE_WMI_REMOTE_SCRIPT_FOLDER", "%TEMP%");
	/** Remove scripts left on the target by earlier scans. */
	public static final Setting<Boolean> DISCOVERY_PROBE_WMI_REMOVE_OLD_REMOTE_SCRIPTS = new Setting<Boolean>("DISCOVERY_PROBE_WMI_REMOVE_OLD_REMOTE_SCRIPTS", true);
	public static final Setting<Boolean> DISCOVERY_PROBE_WMI_QUERY_AV_DEFINITIONS = new Setting<Boolean>("DISCOVERY_PROBE_WMI_QUERY_AV_DEFINITIONS", true);
	public static final Setting<Boolean> DISCOVERY_PROBE_WMI_QUERY_FC = new Setting<Boolean>("DISCOVERY_PROBE_WMI_QUERY_FC", true);
	public static final Setting<Boolean> DISCOVERY_PROBE_WMI_QUERY_ISCSI = new Setting<Boolean>("DISCOVERY_PROBE_WMI_QUERY_ISCSI", true);
	/** Read the whole Lsa registry key instead of LmCompatibilityLevel only. */
	public static final Setting<Boolean> DISCOVERY_PROBE_WMI_QUERY_LSA = new Setting<Boolean>("DISCOVERY_PROBE_WMI_QUERY_LSA", false);
	public static final Setting<Boolean> DISCOVERY_PROBE_WMI_QUERY_SOFTWARE_USAGE = new Setting<Boolean>("DISCOVERY_PROBE_WMI_QUERY_SOFTWARE_USAGE", true);
	public static final Setting<Boolean> DISCOVERY_PROBE_WMI_QUERY_SYSTEM_EVENT_LOG = new Setting<Boolean>("DISCOVERY_PROBE_WMI_QUERY_SYSTEM_EVENT_LOG", true);
	public static final Setting<Boolean> DISCOVERY_PROBE_WMI_QUERY_TASK_SCHEDULER = new Setting<Boolean>("DISCOVERY_PROBE_WMI_QUERY_TASK_SCHEDULER", true);
	public static final Setting<Boolean> DISCOVERY_PROBE_WMI_TRANSLATE_TASK_SCHEDULER = new Setting<Boolean>("DISCOVERY_PROBE_WMI_TRANSLATE_TASK_SCHEDULER", true);
	/** Number of scripts run at once by the VBScript processor. */
	public static final Setting<Integer> DISCOVERY_PROBE_WMI_SHELLS = new Setting<Integer>("DISCOVERY_PROBE_WMI_SHELLS", 4);
	/** Seconds one VBScript may run. */
	public static final Setting<Integer> DISCOVERY_PROBE_WMI_TIMEOUT_SCRIPT = new Setting<Integer>("DISCOVERY_PROBE_WMI_TIMEOUT_SCRIPT", 600);
	/** Skip Win32_UserAccount on Windows Server 2003 domain controllers. */
	public static final Setting<Boolean> DISCOVERY_PROBE_WMI_WIN2003DC_SKIP_USERS = new Setting<Boolean>("DISCOVERY_PROBE_WMI_WIN2003DC_SKIP_USERS", true);
	/** Folder where probes save their scan caches. */
	public static final Setting<String> DISCOVERY_PROBE_CACHE_FOLDER = new Setting<String>("DISCOVERY_PROBE_CACHE_FOLDER", "cache");
	/** Build results from a saved scan cache instead of contacting the target. */
	public static final Setting<Boolean> DISCOVERY_PROBE_CACHE_LOAD = new Setting<Boolean>("DISCOVERY_PROBE_CACHE_LOAD", false);

	public static ProgramSettings instance() {
		return INSTANCE;
	}

	/**
	 * The value of the system property named like the setting, read as the default's type, else
	 * the setting's default.
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(Setting<T> setting) {
		String value = System.getProperty(setting.name);
		if (value == null) {
			return setting.defaultValue;
		}
		value = value.trim();
		if (setting.defaultValue instanceof Boolean) {
			return (T) Boolean.valueOf(value);
		} else if (setting.defaultValue instanceof Integer) {
			return (T) Integer.valueOf(value);
		}
		return (T) value;
	}

	public static class Setting<T> {
		private final String name;
		private final T defaultValue;

		Setting(String name, T defaultValue) {
			this.name = name;
			this.defaultValue = defaultValue;
		}

		public T getDefaultValue() {
			return defaultValue;
		}

		/**
		 * The same setting with another default.
		 */
		public Setting<T> copy(T defaultValue) {
			return new Setting<T>(name, defaultValue);
		}
	}
}
