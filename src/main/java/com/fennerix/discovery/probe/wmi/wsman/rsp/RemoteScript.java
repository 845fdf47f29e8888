package com.fennerix.discovery.probe.wmi.wsman.rsp;

import java.util.Objects;

/**
 * A script file found in the remote script folder: its name (with the temp subfolder when the
 * listing was made there) and its size in bytes, null when the listing gave none.
 */
public class RemoteScript {

	private final String name;
	private final Long size;

	public RemoteScript(String name, Long size) {
		this.name = name;
		this.size = size;
	}

	public String getName() {
		return name;
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, size);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof RemoteScript))
			return false;
		RemoteScript other = (RemoteScript) obj;
		return Objects.equals(name, other.name) && Objects.equals(size, other.size);
	}
}
