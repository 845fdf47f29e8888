/*
 * Builds and sends WS-Management requests as SOAP 1.2 messages to the endpoint
 * http(s)://host:port/wsman through an HttpClientSOAPConnection that carries NT credentials. The
 * constructor fixes the URI and the message factory, then opens the connection. newActionMessage
 * fills in the WS-Addressing and wsman headers; callers then add body content and selectors and
 * pass the message to call. call shares the single connection field and replaces it after a socket
 * timeout, and it turns SOAP faults in a response into exceptions.
 */
package com.fennerix.discovery.probe.wmi.wsman;

import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.log4j.Logger;

/**
 * Client for sending WS-Management messages.
 */
public class WSMan {
	static final boolean DEBUG = false;
	
	public static final String WSA_PREFIX = "wsa";
	public static final String WSA_NS = "http://schemas.xmlsoap.org/ws/2004/08/addressing";
	
	public static final String WSMAN_PREFIX = "wsman";
	public static final String WSMAN_NS = "http://schemas.dmtf.org/wbem/wsman/1/wsman.xsd";
	
	/**
	 * An xs:duration value that is copied verbatim into the OperationTimeout header of every
	 * message.
	 */
	static final String WSMAN_OPERATION_TIMEOUT = "PT600.000S"; // 600 second timeout
	
	private final MessageFactory messageFactory;
	private final URI uri;
	/**
	 * Not final because initConnection swaps in a new connection after a socket timeout.
	 */
	private HttpClientSOAPConnection conn;
	private final String domain, username, password;
	private final boolean useHTTPS;
	
	public WSMan(String host, String domain, String username, String password, boolean useHTTPS, int port) {
		this.domain = domain;
		this.username = username;
		this.password = password;
		this.useHTTPS = useHTTPS;
		if (this.useHTTPS) {
			this.uri = URI.create("https://" + host + ":" + port + "/wsman");
		} else {
			this.uri = URI.create("http://" + host + ":" + port + "/wsman");
		}
		try {
			messageFactory = MessageFactory.newInstance("SOAP 1.2 Protocol");
		} catch (SOAPException e) {
			throw new RuntimeException("Failed to instatiate new SOAP message factory", e);
		}
		
		initConnection();
	}

	private void initConnection() {
		// If the connection is still active, close it
		close();
		
		// Create a new connection and preset NT credentials for the endpoint URI
		HttpClientSOAPConnection conn = new HttpClientSOAPConnection(messageFactory, domain, username, password, true, useHTTPS);
		// The credentials are registered for the endpoint URI in addition to being passed to the
		// constructor.
		conn.addNTCredential(uri, domain, username, password);
		this.conn = conn;
	}

	/**
	 * A failure to close is logged and swallowed; the field keeps pointing at the closed
	 * connection until initConnection replaces it.
	 */
	public void close() {
		if (conn != null) {
			try {
				conn.close();
			} catch (SOAPException e) {
				Logger.getLogger(getClass()).error("Failed to close SOAP connection: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * After a socket timeout the connection is rebuilt before the original exception is rethrown,
	 * so the caller still sees the failure but the next call uses a fresh connection. A response
	 * whose body holds a Fault becomes an unchecked SOAPFaultException.
	 */
	public SOAPMessage call(SOAPMessage request) throws SOAPException {
		SOAPMessage response = null;
		try {
			response = conn.call(request, uri);
		} catch (SOAPException e) {
			if (e.getCause() instanceof SocketTimeoutException) {
				Logger.getLogger(getClass()).warn("Socket timed out, resetting SOAP connection");
				initConnection();
			}
			throw e;
		}
		if (response.getSOAPBody().getFault() != null) {
			throw new SOAPFaultException(response.getSOAPBody().getFault());
		}
		return response;
	}
	
	public SOAPMessage newCreateMessage(final String resourceUri) throws SOAPException {
		return newActionMessage("http://schemas.xmlsoap.org/ws/2004/09/transfer/Create", resourceUri);
	}

	
	/**
	 * Produces only the header block, with no body content; the address that is actually reached
	 * comes from uri in call, not from the fixed To header below.
	 */
	public SOAPMessage newActionMessage(String action, final String resourceUri) throws SOAPException {	
		SOAPMessage message = messageFactory.createMessage();
		
		SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();
		// These declarations must come before the createQName calls below, which resolve the "wsa"
		// and "wsman" prefixes against the declarations in scope.
		envelope.addNamespaceDeclaration(WSA_PREFIX, WSA_NS);
		envelope.addNamespaceDeclaration(WSMAN_PREFIX, WSMAN_NS);

		// Add SOAP header
		SOAPHeader soapHeader = message.getSOAPHeader();
		soapHeader.addHeaderElement(envelope.createQName("To", "wsa")).addTextNode("http://localhost:80/wsman");
		SOAPHeaderElement headerElement = soapHeader.addHeaderElement(envelope.createQName("ReplyTo", "wsa"));
		SOAPElement elem = headerElement.addChildElement("Address", "wsa");
		// ReplyTo, Action, ResourceURI and MaxEnvelopeSize are marked mustUnderstand, while Locale
		// is explicitly optional.
		headerElement.setMustUnderstand(true);
		elem.addTextNode("http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous");

		headerElement = soapHeader.addHeaderElement(envelope.createQName("Action", "wsa"));
		headerElement.setMustUnderstand(true);
		headerElement.addTextNode(action);
		
		headerElement = soapHeader.addHeaderElement(envelope.createQName("MessageID", "wsa"));
		headerElement.addTextNode("uuid:" + newUuid());
		
		headerElement = soapHeader.addHeaderElement(envelope.createQName("ResourceURI", "wsman"));
		headerElement.setMustUnderstand(true);
		headerElement.addTextNode(resourceUri);
		
		headerElement = soapHeader.addHeaderElement(envelope.createQName("MaxEnvelopeSize", "wsman"));
		headerElement.setMustUnderstand(true);
		headerElement.addTextNode("153600");
		
		// Set English locale
		headerElement = soapHeader.addHeaderElement(envelope.createQName("Locale", "wsman"));
		headerElement.setMustUnderstand(false);
		// The "xml" prefix is bound by XML itself, so it needs no declaration.
		headerElement.addAttribute(envelope.createQName("lang", "xml"), "en-US");
		
		headerElement = soapHeader.addHeaderElement(envelope.createQName("OperationTimeout", "wsman"));
		headerElement.addTextNode(WSMAN_OPERATION_TIMEOUT);
		
		return message;
	}

	/**
	 * Reuses the first SelectorSet header if one exists and otherwise creates it, then appends a
	 * Selector; repeated keys are not merged. The message must come from newActionMessage so that
	 * the "wsman" prefix is declared.
	 */
	public static void addSelector(SOAPMessage message, final String key, final String value) throws SOAPException {
		QName qname = message.getSOAPPart().getEnvelope().createQName("SelectorSet", "wsman");
		Iterator<?> it = message.getSOAPHeader().getChildElements(qname);
		SOAPElement e;
		if (it.hasNext()) {
			e = (SOAPElement)it.next();
		} else {
			e = message.getSOAPHeader().addHeaderElement(qname);
		}
		Util.setAttribute(e.addChildElement("Selector", "wsman"), "Name", key).addTextNode(value);
	}

	/**
	 * Counts per instance: the first message gets MessageID uuid:10000 and the next uuid:10001.
	 * The method is synchronized so concurrent builders get distinct ids.
	 */
	private int uuidCounter = 10000; // starts with 5 digits
	private synchronized String newUuid() {
		return String.valueOf(uuidCounter++);
	}

	
	
}
