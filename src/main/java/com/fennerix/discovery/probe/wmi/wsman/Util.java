/*
 * Helpers shared by the WS-Management client: they evaluate XPath queries against DOM nodes,
 * convert headers between the SAAJ MimeHeaders form and Apache HttpClient Header arrays, and print
 * XML or node summaries to standard output. Each XPath call builds a new XPath object whose
 * namespace context is a UniversalNamespaceResolver created from the node being queried, so
 * prefixes in a query are resolved against that node. The two header converters are inverses of
 * each other, and the print overloads feed into one another.
 */
package com.fennerix.discovery.probe.wmi.wsman;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPElement;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Util {

	/**
	 * Returns the element it was given, so WSMan.addSelector can chain addTextNode onto the same
	 * Selector element.
	 */
	public static SOAPElement setAttribute(SOAPElement e, String name, String value) {
		e.setAttribute(name, value);
		return e;
	}

	/**
	 * Returns the XPath string value of the result, so a query that matches nothing gives an empty
	 * string rather than null; WSManEnumeration relies on that with its isEmpty checks.
	 */
	public static String evalXPath(Node node, String query) throws XPathExpressionException {
		XPath xPath = XPathFactory.newInstance().newXPath();
		xPath.setNamespaceContext(new UniversalNamespaceResolver(node));
		return xPath.evaluate(query, node);
	}
	
	/**
	 * Returns deep copies of the matched nodes in document order; when nothing matches, the list
	 * is empty and never null.
	 */
	public static List<Node> evalXPathMulti(Node document, String query) throws XPathExpressionException {
		XPath xPath = XPathFactory.newInstance().newXPath();
		xPath.setNamespaceContext(new UniversalNamespaceResolver(document));
		NodeList result = (NodeList)xPath.evaluate(query, document, XPathConstants.NODESET);
		List<Node> nodeList = new ArrayList<Node>(result.getLength());
		for (int i = 0; i < result.getLength(); i++) {
			Node n = result.item(i);
			nodeList.add(n.cloneNode(true)); // TODO: is cloneNode() necessary ?
		}
		return nodeList;
	}
	
	/**
	 * Serialises the source with an identity Transformer, indented by two spaces; the second
	 * property is the Apache-namespaced key for indent width. A transform failure is rethrown
	 * unchecked.
	 */
	public static void print(final Source source) {
		// Output the result of the transformation
		TransformerFactory tf = TransformerFactory.newInstance();
		try {
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			StreamResult result = new StreamResult(new StringWriter());
			transformer.transform(source, result);
			System.out.println(result.getWriter().toString());
		} catch (TransformerException e) {
			throw new RuntimeException(e);
		}
	}

	public static void printXML(Node n) {
		print(new DOMSource(n));
	}

	/**
	 * Copies each name and value pair in iteration order, keeping repeated names, and also prints
	 * the resulting list to standard output.
	 */
	public static Header[] toHeaders(MimeHeaders headers) {
		ArrayList<Header>  headersList = new ArrayList<Header>();
		Iterator<MimeHeader> it = (Iterator<MimeHeader>) headers.getAllHeaders();
		while (it.hasNext()) {
			MimeHeader header = it.next();
			headersList.add(new BasicHeader(header.getName(), header.getValue()));
		}
		System.out.println("toHeaders: " + headersList);
		return headersList.toArray(new Header[headersList.size()]);
	}
	
	public static MimeHeaders toMimeHeaders(final Header[] headers) {
		MimeHeaders result = new MimeHeaders();
		// addHeader appends instead of replacing, so headers that share a name all keep their
		// values.
		for (Header header : headers) {
			result.addHeader(header.getName(), header.getValue());
		}
		return result;
	}

	/** Print contents of a NodeList. */
	public static void print(NodeList nodeList) {
		System.out.println("NodeList: " + nodeList.getLength());
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node n = nodeList.item(i);
			// The clone is a Node, so the print(Node) overload is chosen and only the type and
			// name are printed, not the subtree.
			print(n.cloneNode(true));
		}
	}
	
	/**
	 * Prints the numeric DOM node type code and the node name only; use printXML to serialise the
	 * content.
	 */
	public static void print(final Node node) {
		System.out.println("Node: " + node.getNodeType() + " " + node.getNodeName());
	}
	
}
