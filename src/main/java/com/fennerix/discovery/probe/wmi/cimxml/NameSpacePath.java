/*
 * Parses a NAMESPACEPATH element into its HOST text and the ordered NAME attributes of the
 * NAMESPACE elements one level below its children. It also renders them as a backslash-separated
 * path.
 */
package com.fennerix.discovery.probe.wmi.cimxml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// The host and the chain of namespaces of a namespace path
public class NameSpacePath extends AbstractCimNode {

    private static XPathExpression exprHost = null;
    private static XPathExpression exprNS = null;

    private String host;
    private List<String> namespaces;

    public NameSpacePath(Node node) throws XPathExpressionException {
        if (exprHost == null) {
            exprHost = xpath.compile("HOST");
        }
        Node hostNode = (Node) exprHost.evaluate(node, XPathConstants.NODE);
        if (hostNode != null) {
            host = hostNode.getTextContent();
        }

        if (exprNS == null) {
            exprNS = xpath.compile("*/NAMESPACE");
        }
        NodeList nsNodes = (NodeList) exprNS.evaluate(node, XPathConstants.NODESET);
        for (int j = 0; j < nsNodes.getLength(); j++) {
            Node newNode = nsNodes.item(j).cloneNode(true);
            if (namespaces == null) {
                namespaces = new ArrayList<>();
            }
            // A NAMESPACE without NAME makes the constructor throw.
            namespaces.add(newNode.getAttributes().getNamedItem("NAME").getNodeValue());
        }
    }

    public String getHost() {
        return host;
    }

    public List<String> getNamespaces() {
        if (namespaces != null) {
            return namespaces;
        }
        return new ArrayList<>();
    }

    /**
     * A leading backslash is followed by each name and a backslash, and the regex then drops the
     * final backslash: [root, cimv2] gives \root\cimv2.
     */
    public String getNameSpacesStr() {
        if (namespaces == null) {
            return null;
        }
        String str = "\\";
        for (String ns : namespaces) {
            str += ns + "\\";
        }
        return str.replaceAll("\\\\$", "");
    }

    /**
     * Prefixes two backslashes and the host, so host h with [root, cimv2] prints \\h\root\cimv2.
     */
    public String toString() {
        return "\\\\" + host + getNameSpacesStr();
    }
}
