package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

/**
 * AbstractCommandSet provides a basis for all {@link CommandSet} classes<br>
 */
public abstract class AbstractCommandSet implements CommandSet {
	/**
	 * The logger is named after the runtime subclass, so each command set logs under its own name.
	 * It is transient, so it is left out of serialization.
	 */
	protected transient Logger log = LoggerFactory.getLogger (getClass ());

	/**
	 * Plain WMI command sets allow optimization by default. The PowerShell and script based sets
	 * override this to return false.
	 */
	@Override
	public boolean canOptimize () {
		return true;
	}
}
