/*
 * Holds one property read from an XML DOM node: its NAME and TYPE attributes and the text of its
 * VALUE child element. The constructor does all the parsing. The getters then read the stored text
 * according to the type string: integer types become Long or Integer, datetime becomes a Long
 * through WmiUtil, and boolean becomes Boolean.
 */
package com.fennerix.discovery.probe.wmi.cimxml;

import com.fennerix.discovery.probe.wmi.WmiUtil;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PropertyValue extends AbstractCimNode implements Property {

  /**
   * Exact lower-case integer type names; isNumeric matches them case-sensitively, so "UINT32"
   * would not count as numeric.
   */
  public static Set<String> numericTypes = new HashSet<String>();
  static {
    numericTypes.add("uint8");
    numericTypes.add("sint8");
    numericTypes.add("uint16");
    numericTypes.add("sint16");
    numericTypes.add("uint32");
    numericTypes.add("sint32");
    numericTypes.add("uint64");
    numericTypes.add("sint64");
  }

  private String name;
  private String type;
  private String value;

  /**
   * Compiled on the first construction and then shared by every instance; xpath is inherited from
   * AbstractCimNode.
   */
  private static XPathExpression expr = null;

  public PropertyValue(Node node) throws XPathExpressionException {
    if (expr == null) {
      expr = xpath.compile("VALUE");
    }
    NodeList matches = (NodeList) expr.evaluate(node, XPathConstants.NODESET);
    // When several VALUE children exist, only the last one's text is kept; with none, value stays
    // null.
    for (int i = 0; i < matches.getLength(); ++i) {
      value = matches.item(i).cloneNode(true).getTextContent();
    }
    // A missing NAME or TYPE attribute leaves the field null, and a null type makes every
    // isNumeric, isBoolean, isDate and isString check false.
    Node name_node = node.getAttributes().getNamedItem("NAME");
    if (name_node != null) {
      name = name_node.getNodeValue();
    }
    Node type_node = node.getAttributes().getNamedItem("TYPE");
    if (type_node != null) {
      type = type_node.getNodeValue();
    }
  }

  @Override
  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  public String getValue() {
    return value != null ? value.toString() : null;
  }

  /**
   * Example: TYPE "uint32" with text "42" gives Long 42, and TYPE "boolean" with "TRUE" gives
   * Boolean true. An unlisted type such as "real64" gives the text unchanged.
   */
  public Object getOriginalValue() {
    if (isNumeric() || isDate()) {
      return getLongValue();
    } else if (isBoolean()) {
      return getBooleanValue();
    }
    return getValue();
  }

  public boolean isNumeric() {
    return numericTypes.contains(getType());
  }

  public boolean isBoolean() {
    return getType() != null && Objects.equals("boolean", getType().toLowerCase());
  }

  public boolean isDate() {
    return getType() != null && Objects.equals("datetime", getType().toLowerCase());
  }

  /**
   * Integer.parseInt throws NumberFormatException when the text is outside int range, as a uint32
   * of 4294967295 would be.
   */
  public Integer getIntValue() {
    if (isNumeric() && value != null) {
      return Integer.parseInt(value);
    }
    return null;
  }

  public Long getLongValue() {
    if (isNumeric() && value != null) {
      return Long.parseLong(value);
    }
    if (isDate() && value != null) {
      return WmiUtil.convertWmiDateStringToLong(value);
    }
    return null;
  }

  public Boolean getBooleanValue() {
    // Boolean.parseBoolean yields true only for "true" in any case; any other text gives false,
    // not null.
    if (isBoolean() && value != null) {
      return Boolean.parseBoolean(value);
    }
    return null;
  }

  /**
   * Unlike isBoolean and isDate, this comparison is case-sensitive.
   */
  public boolean isString() {
    return Objects.equals(type, "string");
  }

  /**
   * Example: name Caption, type string and value C: give Caption="C:" (string). Datetime values
   * also show their converted Long in parentheses.
   */
  @Override
  public String toString() {
    if (isDate() && value != null) {
      return name + "=" + value + " (" + getLongValue() + ") (" + type + ")";
    }
    if (isString() && value != null) {
      return name + "=\"" + value + "\" (" + type + ")";
    }
    return name + "=" + value + " (" + type + ")";
  }
}
