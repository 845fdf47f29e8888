package com.fennerix.discovery.probe.wmi.powershell;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One Windows event as its ToXml writes it: a System element with the event ID, record ID and
 * creation time, and an EventData element whose Data children are the insertion strings.
 */
public class MSXmlEvent extends MSXmlObject {

	/**
	 * Positions of the insertion strings of event 1074 (a shutdown or restart started by a process
	 * or user). Older systems write six strings, the last being the user.
	 */
	public enum Event1074Data {
		Reason(2), ShutdownType(4), Comment(5), User(6);

		private final int value;

		private Event1074Data(final int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Positions of the insertion strings of event 6008 (the previous shutdown was unexpected).
	 */
	public enum Event6008Data {
		Time(0), Date(1);

		private final int value;

		private Event6008Data(final int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public MSXmlEvent(final Node node) {
		super(node);
	}

	private static List<Element> getChildren(final Node parent, final String name) {
		final List<Element> children = new ArrayList<Element>();
		if (parent != null) {
			final NodeList list = parent.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				if (list.item(i) instanceof Element && name.equals(list.item(i).getNodeName())) {
					children.add((Element) list.item(i));
				}
			}
		}
		return children;
	}

	private static Element getChild(final Node parent, final String name) {
		final List<Element> children = getChildren(parent, name);
		return children.isEmpty() ? null : children.get(0);
	}

	private Long getSystemValueAsLong(final String name) {
		final Element element = getChild(getChild(getNode(), "System"), name);
		try {
			return (element != null) ? Long.valueOf(element.getTextContent().trim()) : null;
		} catch (final NumberFormatException excpt) {
			return null;
		}
	}

	public Long getEventId() {
		return getSystemValueAsLong("EventID");
	}

	public Long getRecordID() {
		return getSystemValueAsLong("EventRecordID");
	}

	/**
	 * Milliseconds since the epoch, from the SystemTime attribute, for example
	 * "2023-10-15T08:15:30.1234567Z". Null when it is missing or not such a time.
	 */
	public Long getTimeCreated() {
		final Element element = getChild(getChild(getNode(), "System"), "TimeCreated");
		try {
			return (element != null) ? Long.valueOf(Instant.parse(element.getAttribute("SystemTime")).toEpochMilli()) : null;
		} catch (final RuntimeException excpt) {
			return null;
		}
	}

	/**
	 * The insertion string at the given position, counted from 0; null when the event has fewer.
	 */
	public String getEventData(final int index) {
		final List<Element> data = getChildren(getChild(getNode(), "EventData"), "Data");
		return (index >= 0 && index < data.size()) ? data.get(index).getTextContent() : null;
	}
}
