/*
 * Runs the taskServiceEnumeration.vbs template in root\default. It fills the common WMICommand
 * placeholders and a classname placeholder taken from the constructor argument.
 */
package com.fennerix.discovery.probe.wmi.commands;

import com.fennerix.discovery.probe.wmi.WmiUtil;

import java.util.HashMap;
import java.util.Map;

public class TaskServiceEnumeration extends WMICommand {

	/**
	 * The constructor overwrites this value, so getConfiguredVbScript never sees the initial one.
	 */
	private String className = "TaskServiceEnumeration";
	
	public TaskServiceEnumeration(String className) {
		super("root\\default", "TaskServiceEnumeration", null, null);
		this.className = className;
	}

	@Override
	public String getConfiguredVbScript(String hostname, String domain, String login, String pwd) {
		if (this.getVbScript() == null)
			return null;

		String domainName = "";
		if(login != null && login.indexOf('\\') >= 0) {
			domainName = login.substring(0, login.indexOf('\\'));
			login = login.replace(domainName+"\\", "");
		}
		
		if(domainName != null && !domainName.isEmpty())
			domain = domainName;
		
		final String vbScript = super.getConfiguredVbScript(hostname, domain, login, pwd);
		final Map<String, String> parameterValues = new HashMap<String, String>();

		parameterValues.put("classname", this.className);

		return WmiUtil.configVbScript(vbScript, parameterValues);
	}

	@Override
	public String getVbScript() {
		if (vbScript == null) {
			vbScript = WmiUtil.loadVbScript("taskServiceEnumeration.vbs");
		}
		return vbScript;
	}

}
