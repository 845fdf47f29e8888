// Stand-in for the program that loads the plug-in: what a probe's scan gives back, a status and,
// when the scan got that far, the model it built.
package com.fennerix.discovery;

import com.fennerix.model.CachingModelInstanceImpl;

import java.util.Map;

public class ProbeResult {
	public enum Status {
		OK,
		/** The probe got no credential it can use. */
		NO_CREDENTIALS,
		/** No credential logged in. */
		NO_VALID_CREDENTIALS,
		/** The target did not answer. */
		NO_RESPONSE,
		CONNECTION_REFUSED,
		/** The same system is being scanned already; try later. */
		BUSY,
		/** The probe is set to skip this kind of system. */
		SYSTEM_NOT_SUPPORTED,
		/** The scan was stopped; the data holds what was built until then. */
		ABORTED
	}

	/** Properties of the scanned target the probe tells beside the model. */
	public enum ProbeResultProperty {
		/** The target's fully qualified name; null when it should not be used. */
		TARGET_FQDN
	}

	private final Status status;
	private final String message;
	private final CachingModelInstanceImpl data;
	private Map<ProbeResultProperty, String> additionalProperties;

	public ProbeResult(Status status) {
		this(null, status, null);
	}

	public ProbeResult(Status status, String message) {
		this(null, status, message);
	}

	public ProbeResult(CachingModelInstanceImpl data) {
		this(data, Status.OK, null);
	}

	public ProbeResult(CachingModelInstanceImpl data, boolean aborted) {
		this(data, aborted ? Status.ABORTED : Status.OK, null);
	}

	/**
	 * @param message for an OK scan, the technology that found the data (for example "WinRM")
	 */
	public ProbeResult(CachingModelInstanceImpl data, Status status, String message) {
		this.data = data;
		this.status = status;
		this.message = message;
	}

	public Status getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public CachingModelInstanceImpl getData() {
		return data;
	}

	public Map<ProbeResultProperty, String> getAdditionalProperties() {
		return additionalProperties;
	}

	public void setAdditionalProperties(Map<ProbeResultProperty, String> additionalProperties) {
		this.additionalProperties = additionalProperties;
	}

	@Override
	public String toString() {
		return status + (message != null ? ": " + message : "");
	}
}
