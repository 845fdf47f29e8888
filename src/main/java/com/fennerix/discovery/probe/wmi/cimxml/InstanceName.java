/*
 * Parses an INSTANCENAME element into its class name and key bindings, mapping each binding name
 * to the text of its KEYVALUE children in document order. It also renders the bindings as a
 * comma-separated list of name="value" pairs.
 */
package com.fennerix.discovery.probe.wmi.cimxml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// Identifies a particular instance by its class name and key bindings
public class InstanceName extends AbstractCimNode {

    private static XPathExpression exprKeyBinding = null;
    private static XPathExpression exprKeyValue = null;

    private String className;
    private Map<String, List<String>> keyBindings;

    /**
     * CLASSNAME and each KEYBINDING's NAME are required: when one is missing, the lookup returns
     * null and the call on it throws, which CimObject reports as an unreadable instance path.
     */
    public InstanceName(Node node) throws XPathExpressionException {
        NamedNodeMap attributes = node.getAttributes();
        Node className = attributes.getNamedItem("CLASSNAME");
        this.className = className.getNodeValue();

        if (exprKeyBinding == null) {
            exprKeyBinding = xpath.compile("KEYBINDING");
        }
        NodeList keyBindingNodes = (NodeList) exprKeyBinding.evaluate(node, XPathConstants.NODESET);

        for (int j = 0; j < keyBindingNodes.getLength(); j++) {
            Node newNode = keyBindingNodes.item(j).cloneNode(true);
            if (keyBindings == null) {
                keyBindings = new LinkedHashMap<>();
            }

            String keyBindingsName = newNode.getAttributes().getNamedItem("NAME").getNodeValue();
            // Bindings that repeat a name add their values to the same list instead of replacing
            // it.
            List<String> values = keyBindings.get(keyBindingsName);
            if (values == null) {
                values = new ArrayList<>();
                keyBindings.put(keyBindingsName, values);
            }

            if (exprKeyValue == null) {
                exprKeyValue = xpath.compile("KEYVALUE");
            }
            // Only KEYVALUE children count; a binding that holds anything else keeps an empty
            // list.
            NodeList keyValueNodes = (NodeList) exprKeyValue.evaluate(newNode, XPathConstants.NODESET);
            for (int k = 0; k < keyValueNodes.getLength(); k++) {
                Node keyValueNode = keyValueNodes.item(k).cloneNode(true);
                values.add(keyValueNode.getTextContent());
            }
        }
    }

    public String getClassName() {
        return className;
    }

    /**
     * Null when the element had no KEYBINDING children.
     */
    public Map<String, List<String>> getKeyBindings() {
        return keyBindings;
    }

    /**
     * Emits one name="value" pair per value, then strips the trailing comma; for example Name→[a]
     * and Id→[1,2] give Name="a",Id="1",Id="2". It is null without bindings, and an empty string
     * when no binding has values.
     */
    public String getKeyBindingsStr() {
        if (keyBindings == null) {
            return null;
        }
        String str = "";
        for (Map.Entry<String, List<String>> entry : keyBindings.entrySet()) {
            for (String value : entry.getValue()) {
                str += entry.getKey() + "=\"" + value + "\",";
            }
        }
        return str.replaceAll(",$", "");
    }

    public String toString() {
        return getClassName() + "." + getKeyBindingsStr();
    }

}
