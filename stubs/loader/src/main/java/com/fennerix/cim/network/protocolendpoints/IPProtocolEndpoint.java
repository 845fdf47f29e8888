// Stand-in for the program that loads the plug-in: the model class for CIM_IPProtocolEndpoint.
package com.fennerix.cim.network.protocolendpoints;

import com.fennerix.cim.core.service.ProtocolEndpoint;
import com.fennerix.model.ModelInstance;

public class IPProtocolEndpoint extends ProtocolEndpoint {

	private String iPv4Address;
	private String iPv6Address;
	private Integer prefixLength;
	private String subnetMask;
	private Integer addressOrigin;

	public IPProtocolEndpoint(ModelInstance model) {
		super(model);
	}

	public String getIPv4Address() {
		return iPv4Address;
	}

	public void setIPv4Address(String iPv4Address) {
		this.iPv4Address = iPv4Address;
	}

	public String getIPv6Address() {
		return iPv6Address;
	}

	public void setIPv6Address(String iPv6Address) {
		this.iPv6Address = iPv6Address;
	}

	public void setPrefixLength(Integer prefixLength) {
		this.prefixLength = prefixLength;
	}

	public void setSubnetMask(String subnetMask) {
		this.subnetMask = subnetMask;
	}

	public void setAddressOrigin(Integer addressOrigin) {
		this.addressOrigin = addressOrigin;
	}

	/** CIM AddressOrigin values. */
	public enum AddressOrigin_Enum {
		STATIC(3), DHCP(4);

		private final Integer value;

		AddressOrigin_Enum(int value) {
			this.value = value;
		}

		public Integer getValue() {
			return value;
		}
	}
}
