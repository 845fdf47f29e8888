package probetest;

import com.fennerix.discovery.probe.wmi.CimUtil;

/**
 * Prints what CimUtil.parseCimCompositeValueString returns for two quoted string lists. The first
 * has one element with inner quotes and commas. The second has two elements, the second a sentence
 * that holds commas and periods.
 */
public class CompositeTest {

	public static void main(String[] args) {
		System.out.println(CimUtil.parseCimCompositeValueString("{\"\\\\hv-host01.example\\root\\virtualization:Msvm_SwitchPort.CreationClassName=\"Msvm_SwitchPort\",Name=\"5796404a-40fd-4183-89a5-7fec7d48bb42\",SystemCreationClassName=\"Msvm_VirtualSwitch\",SystemName=\"Switch-SM-322eb373-db44-427d-8cab-d2b610a2ee00-1\"\"}"));
		System.out.println(CimUtil.parseCimCompositeValueString("{\"Degraded\", \"The version of integration services that supports this virtual device does not match the version expected by Hyper-V. To fix this problem, upgrade integration services in the guest operating system.\"}"));
	}

}
