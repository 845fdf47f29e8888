/*
 * Walks a WS-Enumeration result set as an Iterator of DOM nodes. enumerate sends an Enumerate
 * request and wraps the returned enumeration context, or returns null when there is none. hasNext
 * and next pull lazily: when the local queue is empty they send Pull requests for up to 10 items,
 * queue the returned items and carry forward any new context. This continues until a response
 * declares EndOfSequence or a pull fails.
 */
package com.fennerix.discovery.probe.wmi.wsman;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;

public class WSManEnumeration implements Iterator<Node> {
	public static final String WSEN_PREFIX = "wsen";
	public static final String WSEN_NS = "http://schemas.xmlsoap.org/ws/2004/09/enumeration";
	
    /** Maximum number of elements to request for each pull */
    private static final int MAX_ELEMENTS_PER_REQUEST = 10;
    
    private static Log log = LogFactory.getLog(WSManEnumeration.class);
	private final WSMan wsman;
	private final String resourceUri;
	/**
	 * Replaced after each pull that returns a non-empty context, so every Pull sends the most
	 * recent one.
	 */
	private String enumId;

	private Queue<Node> itemQueue = new LinkedList<Node>();
	/**
	 * Set once a response contains EndOfSequence or a pull throws; after that, no further requests
	 * are sent.
	 */
	private boolean endOfSequence = false;
	
	/**
	 * Takes the first EnumerationContext found anywhere in the response body; a missing or empty
	 * value gives null instead of an exception.
	 */
	public static WSManEnumeration enumerate(WSMan wsman, String resourceUri) throws SOAPException {
		SOAPMessage message = wsman.newActionMessage(
				"http://schemas.xmlsoap.org/ws/2004/09/enumeration/Enumerate", 
				resourceUri);

		// Declared on the envelope before the body element is added, so the "wsen" prefix
		// resolves.
		message.getSOAPPart().getEnvelope().addNamespaceDeclaration(WSEN_PREFIX, WSEN_NS);
		message.getSOAPBody().addChildElement("Enumerate", WSEN_PREFIX);
		SOAPMessage response = wsman.call(message);
		String enumerationContext;
		try {
			enumerationContext = Util.evalXPath(response.getSOAPBody(), "//n:EnumerationContext");
		} catch (XPathExpressionException e) {
			throw new SOAPException(e);
		}
		if (enumerationContext == null || enumerationContext.isEmpty()) {
			log.warn("Enumeration response does not contain context id");
			return null;
		}
		return new WSManEnumeration(wsman, resourceUri, enumerationContext);
	}
	
	protected WSManEnumeration(WSMan wsman, String resourceUri, String enumId) {
		this.wsman = wsman;
		this.resourceUri = resourceUri;
		this.enumId = enumId;
	}

	@Override
	public boolean hasNext() {
   		// May block on network calls, because an empty queue triggers pulls.
   		fetchMoreIfQueueEmpty();
		if (itemQueue.isEmpty()) {
			return false;
		}
		return true;
	}
	
	@Override
	public Node next() {
   		// Refills the queue itself, so next works without a preceding hasNext call.
   		fetchMoreIfQueueEmpty();
		Node next = itemQueue.poll();
		if (next != null) {
			return next;
		}
		throw new NoSuchElementException();
	}

	private void fetchMoreIfQueueEmpty() {
		// If there are still elements in the queue then do nothing
		if (!itemQueue.isEmpty()) {
			return;
		}
   		
   		// If the queue is empty fetch more, if the end of sequence was not yet reached 
   		while (itemQueue.isEmpty() && !endOfSequence) {
       		try {
    			pull();
    		} catch (SOAPException e) {
    			// The flag is set before rethrowing, so later hasNext calls return false instead
    			// of retrying the failed pull.
    			endOfSequence = true;
    			throw new RuntimeException(e);
    		}
		}
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Public and usable directly: it appends to the queue and updates the context and end flag,
	 * just as the iterator does.
	 */
	public void pull() throws SOAPException {
		SOAPMessage message = wsman.newActionMessage(
				"http://schemas.xmlsoap.org/ws/2004/09/enumeration/Pull", 
				resourceUri);

		message.getSOAPPart().getEnvelope().addNamespaceDeclaration(WSEN_PREFIX, WSEN_NS);
		SOAPElement pull = message.getSOAPBody().addChildElement("Pull", WSEN_PREFIX);
		pull.addChildElement("EnumerationContext", WSEN_PREFIX).addTextNode(enumId);
		pull.addChildElement("MaxElements", WSEN_PREFIX).addTextNode(String.valueOf(MAX_ELEMENTS_PER_REQUEST));
		SOAPMessage response = wsman.call(message);

		// Update enumerationId
		try {
			// Because the path is relative to the body, a response without it yields an empty
			// string and the previous context is kept.
			String enumerationContext = Util.evalXPath(response.getSOAPBody(), "n:PullResponse/n:EnumerationContext");
			if (enumerationContext != null && !enumerationContext.isEmpty()) {
				enumId = enumerationContext;
			}
		} catch (XPathExpressionException e) {
			throw new SOAPException(e);
		}
		
		// Queue the new items
		try {
			// The queued items are deep copies of each child of Items.
			List<Node> nodeList = Util.evalXPathMulti(response.getSOAPBody(), "//n:Items/*");
			itemQueue.addAll(nodeList);
			
			// Check for end of sequence
			List<Node> endOfSequenceDecl = Util.evalXPathMulti(response.getSOAPBody(), "//n:EndOfSequence");
			if (endOfSequenceDecl != null && endOfSequenceDecl.size() > 0) {
				endOfSequence = true;
			}
		
		} catch (XPathExpressionException e) {
			throw new SOAPException(e);
		}
	}
	
}
