/*
 * Reads a PROPERTY.ARRAY element into its name, its CIM type and the text of each VALUE inside
 * VALUE.ARRAY. It then offers those values converted by type. Numeric and datetime arrays convert
 * to Long, boolean arrays to Boolean, and anything else stays as strings; datetime conversion is
 * delegated to WmiUtil.
 */
package com.fennerix.discovery.probe.wmi.cimxml;

import com.fennerix.discovery.probe.wmi.WmiUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PropertyArray extends AbstractCimNode implements Property {

    private static XPathExpression expr = null;

    private String name;
    private String type;
    /**
     * Null, not empty, when the element held no VALUE entries; every converting getter then
     * returns null.
     */
    private List<String> values;

    public PropertyArray(Node node) throws XPathExpressionException {
        NamedNodeMap attributes = node.getAttributes();
        Node nameAttr = attributes.getNamedItem("NAME");
        if (nameAttr != null) {
            name = nameAttr.getNodeValue();
        }

        Node typeAttr = attributes.getNamedItem("TYPE");
        if (typeAttr != null) {
            type = typeAttr.getNodeValue();
        }

        if (expr == null) {
            expr = xpath.compile("VALUE.ARRAY/VALUE");
        }

        NodeList nodes = (NodeList) expr.evaluate(node, XPathConstants.NODESET);
        for (int i = 0; i < nodes.getLength(); i++) {
            Node newNode = nodes.item(i).cloneNode(true);
            if (values == null) {
                values = new ArrayList<>();
            }
            values.add(newNode.getTextContent());
        }
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public List<String> getValues() {
        return values;
    }

    /**
     * Numeric types are tested before datetime, and both map to a list of Long; unrecognised types
     * fall through to the raw strings.
     */
    public List<?> getOriginalValue() {

        if (isNumeric() || isDate()) {
            return getLongValues();
        }
        if (isBoolean()) {
            return getBooleanValues();
        }

        // Treat string values as default
        return getValues();
    }

    public boolean isNumeric() {
        // Matches the type exactly against the set kept by PropertyValue, so letter case matters
        // here, unlike in isBoolean and isDate.
        return PropertyValue.numericTypes.contains(getType());
    }

    public boolean isBoolean() {
        return getType() != null && Objects.equals("boolean", getType().toLowerCase());
    }

    /**
     * Exact, case-sensitive comparison; getOriginalValue does not use it.
     */
    public boolean isString() {
        return Objects.equals(type, "string");
    }

    public boolean isDate() {
        return getType() != null && Objects.equals("datetime", getType().toLowerCase());
    }

    /**
     * Integer.parseInt throws NumberFormatException for empty entries and for values outside int
     * range, such as 4294967296, which getLongValues accepts.
     */
    public List<Integer> getIntValues() {
        if (isNumeric() && values != null) {
            List<Integer> integers = new ArrayList<>();
            for (String value : values) {
                integers.add(value != null ? Integer.parseInt(value) : null);
            }
            return integers;
        }
        return null;
    }

    /**
     * Numeric parsing takes precedence over datetime; a type that is neither, or a null value
     * list, yields null.
     */
    public List<Long> getLongValues() {
        if (isNumeric() && values != null) {
            List<Long> longs = new ArrayList<>();
            for (String value : values) {
                longs.add(value != null ? Long.parseLong(value) : null);
            }
            return longs;
        } else {
            if (isDate() && values != null) {
                List<Long> longs = new ArrayList<>();
                for (String value : values) {
                    longs.add(value != null ? WmiUtil.convertWmiDateStringToLong(value) : null);
                }
                return longs;
            }
        }

        return null;
    }

    /**
     * Boolean.parseBoolean turns any text other than a case-insensitive true into false, so
     * malformed entries become false rather than failing.
     */
    public List<Boolean> getBooleanValues() {
        if (isBoolean() && values != null) {
            List<Boolean> booleans = new ArrayList<>();
            for (String value : values) {
                booleans.add(value != null ? Boolean.parseBoolean(value) : null);
            }
            return booleans;
        }
        return null;
    }

    public String toString() {
        // Datetime arrays also show their converted Long values beside the raw text.
        if (isDate() && values != null) {
            return name + "=" + values + " (" + getLongValues() + ") (" + type + ")";
        }
        return name + "=" + values + " (" + type + ")";
    }


}
