/*
 * Gives its subclasses one shared static XPath evaluator for CIM-XML parsing.
 */
package com.fennerix.discovery.probe.wmi.cimxml;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

public class AbstractCimNode {

    protected static XPath xpath = XPathFactory.newInstance().newXPath();

}
