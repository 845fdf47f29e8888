/*
 * Runs a VBScript file named by the caller. The command name is ScriptCommand: followed by the
 * given name, and no parameters are passed.
 */
package com.fennerix.discovery.probe.wmi.commands;

import com.fennerix.discovery.probe.wmi.WmiUtil;

public class ScriptCommand extends WMICommand {

	public ScriptCommand(String namespace, String name, String vbScriptFileName) {
		super(namespace, ScriptCommand.class.getSimpleName() + ":" + name, vbScriptFileName, null);
	}

	@Override
	public String getVbScript() {
		if (this.vbScript == null) {
			this.vbScript = WmiUtil.loadVbScript(this.getScriptFileName());
		}

		return this.vbScript;
	}
}
