package com.fennerix.discovery.probe.wmi.commandsets;

/**
 * the abstract class for all command set that use general scripts instead of WMI commands
 */
public abstract class AbstractScriptCommandSet implements CommandSet {

	private final String scriptFileName;

	public AbstractScriptCommandSet (String scriptFileName) {
		this.scriptFileName = scriptFileName;
	}

	/**
	 * Returns the filename of the script.
	 * @return the filename of the script.
	 */
	public String getScriptFileName () {
		return scriptFileName;
	}

	/**
	 * Script command sets take no part in optimization, the same as the PowerShell ones.
	 */
	@Override
	public boolean canOptimize () {
		return false;
	}

}
