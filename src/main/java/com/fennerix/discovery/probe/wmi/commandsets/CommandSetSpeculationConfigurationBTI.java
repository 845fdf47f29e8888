package com.fennerix.discovery.probe.wmi.commandsets;

/**
 * The branch target injection mitigation (CVE-2017-5715, Spectre variant 2): the bit of value 1 in the
 * speculation-control override, as "speculationControlBTI" on the operating system.
 */
public class CommandSetSpeculationConfigurationBTI extends AbstractSpeculationConfigurationCommandSet {

	public CommandSetSpeculationConfigurationBTI() {
		super(1, "speculationControlBTI");
	}
}
