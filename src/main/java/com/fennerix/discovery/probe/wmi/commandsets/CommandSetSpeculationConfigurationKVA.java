package com.fennerix.discovery.probe.wmi.commandsets;

/**
 * The kernel VA shadow mitigation (CVE-2017-5754, Meltdown): the bit of value 2 in the speculation-control
 * override, as "speculationControlKVA" on the operating system.
 */
public class CommandSetSpeculationConfigurationKVA extends AbstractSpeculationConfigurationCommandSet {

	public CommandSetSpeculationConfigurationKVA() {
		super(2, "speculationControlKVA");
	}
}
