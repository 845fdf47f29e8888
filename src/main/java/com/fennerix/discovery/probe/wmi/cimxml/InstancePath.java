/*
 * Reads an INSTANCEPATH element's NAMESPACEPATH and INSTANCENAME children into a NameSpacePath and
 * an InstanceName, each of them optional.
 */
package com.fennerix.discovery.probe.wmi.cimxml;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

// Namespace path plus instance name, together locating a particular instance
public class InstancePath extends AbstractCimNode {

    private static XPathExpression exprNS = null;
    private static XPathExpression exprInstanceName = null;

    private NameSpacePath nameSpacePath;
    private InstanceName instanceName;

    /**
     * Only the first matching child of each kind is read; a missing one leaves its field null,
     * which toString prints as null.
     */
    public InstancePath(Node node) throws XPathExpressionException {
        if (exprNS == null) {
            exprNS = xpath.compile("NAMESPACEPATH");
        }
        Node nsNode = (Node) exprNS.evaluate(node, XPathConstants.NODE);
        if (nsNode != null) {
            nameSpacePath = new NameSpacePath(nsNode);
        }


        if (exprInstanceName == null) {
            exprInstanceName = xpath.compile("INSTANCENAME");
        }
        Node insName = (Node) exprInstanceName.evaluate(node, XPathConstants.NODE);
        if (insName != null) {
            instanceName = new InstanceName(insName);
        }
    }

    public String toString() {
        return "Path:" + nameSpacePath + ":" + instanceName;
    }
}
