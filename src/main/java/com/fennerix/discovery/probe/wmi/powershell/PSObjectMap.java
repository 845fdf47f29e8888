/*
 * Rebuilds a serialized dictionary by pairing consecutive non-null Property children: the first
 * becomes a key, the next its value, and then the pair is stored and pairing restarts. The
 * LinkedHashMap keeps pairs in document order for iteration and printing.
 */
package com.fennerix.discovery.probe.wmi.powershell;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PSObjectMap extends Property {

	private Map<Property, Property> map = new LinkedHashMap<Property, Property>();

	public PSObjectMap(final DocumentBuilder builder, final Node node) {
		super(builder, node);

		Property key = null;
		Property value = null;

		final NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			final Node child = list.item(i).cloneNode(true);
			Property obj = null;
			if (Objects.equals(child.getNodeName(), "Property")) {
				obj = nodeToObject(builder, child);
			}

			// Null results, from non-Property nodes or System.Nullable children, do not advance
			// the pairing, so a skipped value makes the following non-null child pair with the
			// pending key.
			if (obj != null) {

				if (key == null) {
					key = obj;
				} else if (value == null) {
					value = obj;
				}
			}

			// A trailing key with no following value is never stored.
			if (key != null && value != null) {
				map.put(key, value);
				key = null;
				value = null;
			}
		}
	}

	public Map<Property, Property> getObjectsMap() {
		return map;
	}

	@Override
	protected void prettyPrint(final String indent) {
		System.out.print(indent + getName() + "[][] (" + getType() + ") {");

		final Iterator<Map.Entry<Property, Property>> iter = getObjectsMap().entrySet().iterator();
		while (iter.hasNext()) {
			final Map.Entry<Property, Property> entry = iter.next();
			System.out.println();
			entry.getKey().prettyPrint(indent + "  ");
			entry.getValue().prettyPrint(indent + "  ");

			if (iter.hasNext()) {
				System.out.print(indent + "  " + ",");
			}
		}

		System.out.println(indent + "}");
	}
}
