// Stand-in for the program that loads the plug-in: the model class for CIM_iSCSIProtocolEndpoint.
package com.fennerix.cim.network.protocolendpoints;

import com.fennerix.cim.core.service.ProtocolEndpoint;
import com.fennerix.model.ModelInstance;

public class iSCSIProtocolEndpoint extends ProtocolEndpoint {

	private Integer role;
	private String identifier;

	public iSCSIProtocolEndpoint(ModelInstance model) {
		super(model);
	}

	public Integer getRole() {
		return role;
	}

	public void setRole(Integer role) {
		this.role = role;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	/** CIM Role values of an SCSI protocol endpoint. */
	public enum Role_Enum {
		INITIATOR(2);

		private final Integer value;

		Role_Enum(int value) {
			this.value = value;
		}

		public Integer getValue() {
			return value;
		}
	}
}
