/*
 * Reads one INSTANCE element: its CLASSNAME attribute and each direct child whose name begins with
 * PROPERTY. Each such child becomes a typed Property, stored by property name in document order.
 * PROPERTY, PROPERTY.ARRAY and PROPERTY.OBJECT map to PropertyValue, PropertyArray and
 * PropertyObject; other names are logged and skipped.
 */
package com.fennerix.discovery.probe.wmi.cimxml;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Instance extends AbstractCimNode {

    private static XPathExpression expr = null;

    private String className;
    private Map<String, Property> properties;

    /**
     * A null node fails on getAttributes, and CimObject relies on that to reject objects without
     * an instance. Exceptions from a property constructor, including an embedded object that
     * cannot be parsed, propagate and abort the whole instance.
     */
    public Instance(Node node) throws XPathExpressionException {
        NamedNodeMap attributes = node.getAttributes();
        Node attr = attributes.getNamedItem("CLASSNAME");
        if (attr != null) {
            className = attr.getNodeValue();
        }

        if (expr == null) {
            expr = xpath.compile("*[starts-with(local-name(), 'PROPERTY')]");
        }

        NodeList nodes = (NodeList) expr.evaluate(node, XPathConstants.NODESET);
        for (int i = 0; i < nodes.getLength(); i++) {
            Node newNode = nodes.item(i).cloneNode(true);
            String nodeName = newNode.getNodeName();
            Property property = null;
            if (nodeName.equals("PROPERTY")) {
                property = new PropertyValue(newNode);
            } else if (nodeName.equals("PROPERTY.ARRAY")) {
                property = new PropertyArray(newNode);
            } else if (nodeName.equals("PROPERTY.OBJECT")) {
                property = new PropertyObject(newNode);
            } else {
                Logger.getLogger(getClass()).warn("Unhandled property: " + nodeName);
            }
            if (property != null) {
                if (properties == null) {
                    // A linked hashmap keeps them in document order
                    properties = new LinkedHashMap<>();
                }
                // A repeated name replaces the earlier property but keeps its original position; a
                // PropertyArray or PropertyObject without NAME is stored under the null key.
                properties.put(property.getName(), property);
            }
        }
    }

    public Property getProperty(String name) {
        return getProperties().get(name);
    }

    public String getClassName() {
        return className;
    }

    /**
     * Live map, or a fresh empty map when no property was read.
     */
    public Map<String, Property> getProperties() {
        if (properties != null) {
            return properties;
        }

        return new HashMap<>();
    }

    public String toString() {
        return properties != null ? properties.values().toString() : "null";
    }
}
