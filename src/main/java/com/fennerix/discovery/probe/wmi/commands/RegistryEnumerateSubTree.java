/*
 * Enumerates a registry subtree through the registryEnumerateSubTree.vbs template in the
 * root\default namespace. The constructors store the hive, start key, key class name, depth limit
 * and two optional regex filters. getConfiguredVbScript fills the common WMICommand placeholders
 * first and then the registry placeholders from these fields. Equality and hashing come from
 * WMICommand, which sees the registry key but not the hive, depth or filters.
 */
package com.fennerix.discovery.probe.wmi.commands;

import com.fennerix.discovery.probe.wmi.WmiUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class RegistryEnumerateSubTree extends WMICommand {

	/**
	 * Default kept when a constructor receives a null hive.
	 */
	private Hive hive = Hive.HKLM;
	private String registryKey;
	private String registryKeyClassName;
	private Pattern rgxPathFilter;
	private Pattern rgxKeyNameFilter;
	private int maxDepth;

	public RegistryEnumerateSubTree(Hive hive, String registryKey, String registryKeyClassName, int maxDepth, Pattern rgxPathFilter, Pattern rgxKeyNameFilter) {
		// The registry key is the only parameter handed to WMICommand, so it alone shows up in the
		// parameters placeholder and in equality.
		super("root\\default", "RegistryEnumerateSubTree", null, null, registryKey);
		this.registryKey = registryKey;
		this.registryKeyClassName = registryKeyClassName;
		this.maxDepth = maxDepth;
		this.rgxKeyNameFilter = rgxKeyNameFilter;
		this.rgxPathFilter = rgxPathFilter;

		if (hive != null)
			this.hive = hive;
	}
	
	public RegistryEnumerateSubTree(Hive hive, String registryKey, String registryKeyClassName, int maxDepth) {
		this(hive, registryKey, registryKeyClassName, maxDepth, null, null);
	}
	
	public RegistryEnumerateSubTree(String registryKey, String registryKeyClassName, int maxDepth, Pattern rgxPathFilter, Pattern rgxKeyNameFilter) {
		this(null, registryKey, registryKeyClassName, maxDepth, rgxPathFilter, rgxKeyNameFilter);
	}
	
	public RegistryEnumerateSubTree(String registryKey, String registryKeyClassName, int maxDepth) {
		this(null, registryKey, registryKeyClassName, maxDepth, null, null);
	}

	public String getRgxKeyNameFilter() {
		// A missing filter becomes .*, which matches any name. A set Pattern contributes its
		// source text, without its compile flags.
		String rgx = ".*";

		if (rgxKeyNameFilter != null)
			rgx = rgxKeyNameFilter.toString();

		return rgx;
	}

	public String getRgxPathFilter() {
		String rgx = ".*";

		if (rgxPathFilter != null)
			rgx = rgxPathFilter.toString();

		return rgx;
	}

	@Override
	public String getConfiguredVbScript(String hostname, String domain, String login, String pwd) {
		if (this.getVbScript() == null)
			return null;

		final String vbScript = super.getConfiguredVbScript(hostname, domain, login, pwd);
		final Map<String, String> parameterValues = new HashMap<String, String>();

		parameterValues.put("registrykey", getRegistryKey());
		parameterValues.put("registryKeyClassName", getRegistryKeyClassName());
		// The hive goes in by enum name, for example HKLM, not by getHexValue. The depth is
		// written as a decimal string.
		parameterValues.put("hive", hive.toString());
		parameterValues.put("maxDepth", getMaxDepth() + "");
		parameterValues.put("rgxPathFilter", getRgxPathFilter());
		parameterValues.put("rgxKeyNameFilter", getRgxKeyNameFilter());
		
		return WmiUtil.configVbScript(vbScript, parameterValues);
	}

	public Hive getHive() {
		return this.hive;
	}

	public int getMaxDepth() {
		return maxDepth;
	}

	public String getRegistryKey() {
		return registryKey;
	}

	public String getRegistryKeyClassName() {
		return registryKeyClassName;
	}

	@Override
	public String getVbScript() {
		if (vbScript == null) {
			vbScript = WmiUtil.loadVbScript("registryEnumerateSubTree.vbs");
		}
		return vbScript;
	}

	public String toString() {
		// Example: hive HKLM, key SOFTWARE\X and depth 2 give EnumerateRegistry: HKLM\SOFTWARE\X
		// (Depth: 2).
		return "EnumerateRegistry: " + this.hive + "\\" + this.registryKey + " (Depth: " + this.maxDepth + ")";
	}
}
