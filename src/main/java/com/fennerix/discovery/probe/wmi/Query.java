package com.fennerix.discovery.probe.wmi;

import java.util.Objects;

/**
 * A WQL query and the namespace it runs in: the key under which WmiCache keeps the objects a query
 * returned.
 */
public class Query {

	private final String namespace;
	private final String query;

	public Query(String namespace, String query) {
		this.namespace = namespace;
		this.query = query;
	}

	@Override
	public int hashCode() {
		return Objects.hash(namespace, query);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Query))
			return false;
		Query other = (Query) obj;
		return Objects.equals(namespace, other.namespace) && Objects.equals(query, other.query);
	}
}
