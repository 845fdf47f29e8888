/*
 * Parses the XML text of PowerShell serialization into PSObject trees and groups them by their
 * Type attribute. The constructor reads the encoding from the XML declaration and parses the text.
 * If the parser rejects it, the constructor retries once after a character replacement, then walks
 * the Object children of the root Objects element. Any failure is logged and leaves the map partly
 * or fully empty instead of propagating, so callers always get an instance to query.
 */
package com.fennerix.discovery.probe.wmi.powershell;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

public class ParsedXMLResponse {

	/**
	 * Shared by all instances and configured once in the static block before any parser is created
	 * from it.
	 */
	private static DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();

	// keep the parser from resolving external entities and DTDs
	static {
		try {
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (final ParserConfigurationException excpt) {
			Logger.getLogger(ParsedXMLResponse.class).warn("Could not configure XML parser features", excpt);
		}
		builderFactory.setXIncludeAware(false);
		builderFactory.setExpandEntityReferences(false);
	}

	/**
	 * Keyed by each top-level object's Type attribute; objects without one share the null key,
	 * which HashMap accepts.
	 */
	private Map<String, List<PSObject>> objectMap = new HashMap<String, List<PSObject>>();

	public ParsedXMLResponse(String response) {
		try {
			if (response != null) {
				// Used only when the declaration names no encoding; otherwise the text is turned
				// into bytes with the declared charset.
				String encoding = "UTF-16LE";
				final Pattern pattern =
						Pattern.compile("^<\\?xml version[^>]+ encoding=\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);
				final Matcher matcher = pattern.matcher(response);
				if (matcher.find()) {
					encoding = matcher.group(1);
				}

				final DocumentBuilder builder = builderFactory.newDocumentBuilder();
				// An unknown charset name makes getBytes throw, and the outer catch logs it,
				// leaving the map empty.
				final InputStream inputStream = new ByteArrayInputStream(response.getBytes(encoding));
				Document document = null;
				try {
					document = builder.parse(inputStream);
				} catch (final SAXParseException excpt) {
					Logger.getLogger(getClass()).warn("Object parsing failed. Will attempt fallback: " + excpt.getMessage());
					// "&#x1;" is not a legal XML 1.0 character, so it is replaced and the text is
					// parsed once more. A second failure reaches the outer catch.
					response = response.replace("&#x1;", "&amp;");
					document = builder.parse(new ByteArrayInputStream(response.getBytes(encoding)));
				}

				if (document != null) {
					final Node objects = document.getFirstChild();

					// Only a root named exactly Objects is walked; any other first child yields no
					// objects and no log entry.
					if (objects != null && objects.getNodeName().equals("Objects")) {
						if (objects.getChildNodes() != null) {
							final NodeList list = objects.getChildNodes();
							for (int i = 0; i < list.getLength(); i++) {
								final Node node = list.item(i).cloneNode(true);
								// The name check skips whitespace text nodes and any elements
								// other than Object.
								if (node.getNodeName().equals("Object")) {
									final PSObject psObject = new PSObject(builder, node);
									if (psObject != null) {
										List<PSObject> psObjects = objectMap.get(psObject.getType());

										if (psObjects == null) {
											psObjects = new ArrayList<PSObject>();
											objectMap.put(psObject.getType(), psObjects);
										}

										psObjects.add(psObject);
									}
								}
							}
						}
					}

				} else {
					Logger.getLogger(getClass()).warn("Will not parse pending response for '" + response);
				}
			}
		} catch (final Exception excpt) {
			Logger.getLogger(getClass()).error("Object parsing failed", excpt);
		}
	}

	/**
	 * Builds a new list from the per-type lists; the order across types follows HashMap iteration
	 * and is not defined.
	 */
	public List<PSObject> getAllObjects() {
		final List<PSObject> result = new ArrayList<PSObject>();
		for (final List<PSObject> list : objectMap.values()) {
			if (list != null) {
				result.addAll(list);
			}
		}

		return result;
	}

	/**
	 * Returns the live map, so changes made by callers affect later lookups.
	 */
	public Map<String, List<PSObject>> getObjectMap() {
		return objectMap;
	}

	public List<PSObject> getObjectsOfType(final String type) {
		// For a known type this is the stored list itself, so adding to it changes this response;
		// an unknown type gets a fresh empty list.
		List<PSObject> result = objectMap.get(type);
		if (result == null) {
			result = new ArrayList<PSObject>();
		}

		return result;
	}
}
