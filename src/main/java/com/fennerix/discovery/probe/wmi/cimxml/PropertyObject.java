/*
 * Reads a PROPERTY.OBJECT element: its NAME attribute and, when present, the embedded VALUE.OBJECT
 * parsed as a CimObject.
 */
package com.fennerix.discovery.probe.wmi.cimxml;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class PropertyObject extends AbstractCimNode implements Property {

    private static XPathExpression expr = null;

    private String name;
    private CimObject value;

    /**
     * The VALUE.OBJECT element itself is passed to CimObject, which finds its INSTANCE through the
     * direct-child fallback; if that parse fails, the exception escapes and rejects the enclosing
     * instance.
     */
    public PropertyObject(Node node) throws XPathExpressionException {
        if (expr == null) {
            expr = xpath.compile("VALUE.OBJECT");
        }
        Node listNode = (Node) expr.evaluate(node, XPathConstants.NODE);
        if (listNode != null) {
            value = new CimObject(listNode);
        }

        NamedNodeMap attributes = node.getAttributes();
        Node nameAttr = attributes.getNamedItem("NAME");
        if (nameAttr != null) {
            name = nameAttr.getNodeValue();
        }
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name + "=" + value;
    }

    public CimObject getObject() {
        return value;
    }

}
