/*
 * Parses CIM-XML OBJECT elements into a tree of objects that callers query by property name or by
 * child class. fromXml wraps the raw text in one root element and builds a CimObject for each
 * top-level OBJECT. Each constructor reads the optional instance path and the required instance,
 * derives a content-based id, then recurses into nested OBJECT children and collects OBJPROPERTY
 * nodes. Parsing works on cloned DOM nodes, and an object that fails to parse is logged and
 * skipped without aborting its siblings. The compiled XPath expressions are static, compiled on
 * first use and shared by all instances.
 */
package com.fennerix.discovery.probe.wmi.cimxml;

import java.io.StringReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.apache.log4j.Logger;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CimObject extends AbstractCimNode {

    /**
     * Matches XML declarations in any letter case; they are removed because a declaration is legal
     * only at the very start of a document, and the text is about to be wrapped inside ROOT.
     */
    private static Pattern xmlPattern = Pattern.compile("(<\\?xml [^>]+\\?>)", Pattern.CASE_INSENSITIVE);

    /**
     * Class name, a dot, and a 32-character hex MD5 of the class name plus text content; null for
     * NULLDACL objects.
     */
    private String instanceId;

    /**
     * Each is compiled by the first call that needs it and reused for every later object.
     */
    private static XPathExpression exprObject = null;
    private static XPathExpression exprObjectProps = null;
    private static XPathExpression exprInstance = null;
    private static XPathExpression exprInstanceWithPath = null;
    private static XPathExpression exprInstancePath = null;

    /**
     * Value of the parsed node's CLASS attribute, or null if absent; this is separate from the
     * class name read from the INSTANCE.
     */
    private String objectType;
    private InstancePath instancePath;
    private Instance instance;
    /**
     * OBJPROPERTY nodes keyed by NAME; stays null until the first named one is found.
     */
    private Map<String, Node> objProperties;

    /**
     * Direct OBJECT children grouped by class name in document order; null when there are none.
     */
    private Map<String, List<CimObject>> children;

    /**
     * Joins the parts in order before parsing, so an OBJECT element split across two parts is
     * reassembled; a null list gives an empty result.
     */
    public static List<CimObject> fromXml(List<String> xmlParts) {
        if (xmlParts == null) {
            return new ArrayList<>();
        }
        String xml = "";
        for (String part : xmlParts) {
            xml += part;
        }
        return fromXml(xml);
    }

    public static List<CimObject> fromXml(String _xml) {
        // Declarations are stripped wherever they occur, not only at the start, so each
        // concatenated part may carry its own.
        String xml = xmlPattern.matcher(_xml).replaceAll("");

        List<CimObject> cimObjects = new ArrayList<>();
        try {
            // Wrapping in ROOT lets several sibling OBJECT elements form one well-formed document;
            // only OBJECT elements directly under ROOT are taken.
            xml = "<ROOT>\n" + xml + "</ROOT>";
            NodeList cimObjectNodes = (NodeList) xpath.compile("/ROOT/OBJECT").evaluate(new InputSource(new StringReader(xml)), XPathConstants.NODESET);

            for (int i = 0; i < cimObjectNodes.getLength(); i++) {
                // Cloning the subtree gives a parentless copy, so each object is parsed apart from
                // the wrapper.
                Node node = cimObjectNodes.item(i).cloneNode(true);
                CimObject cimObject;
                try {
                    cimObject = new CimObject(node);
                } catch (Exception e) {
                    // An object that cannot be parsed, for example one with no INSTANCE, is logged
                    // at debug level and skipped, and the rest are kept.
                    Logger.getLogger(CimObject.class).debug("Failed to parse CimObject: " + e.getMessage(), e);
                    continue;
                }
                cimObjects.add(cimObject);
            }
        } catch (Exception e) {
            // A failure of the evaluation itself, such as text that is not well-formed, happens
            // before the loop, so an empty list is returned.
            Logger.getLogger(CimObject.class).warn("Failed to parse CimObjects: " + e.getMessage(), e);
            // Math.max keeps the start index at zero when the XML is shorter than 1024 characters.
            Logger.getLogger(CimObject.class).debug("Failed XML: ..." + xml.substring(Math.max(0, xml.length() - 1024), xml.length()));
        }

        return cimObjects;
    }

    /**
     * Returns the live list for that class, or a new empty list that is not stored, so adding to
     * it changes nothing.
     */
    public List<CimObject> getChildren(String className) {
        List<CimObject> list = getChildren().get(className);

        if (list != null) {
            return list;
        }

        return new ArrayList<>();
    }

    /**
     * The live map is returned when children exist; otherwise each call gets a fresh empty map.
     */
    public Map<String, List<CimObject>> getChildren() {
        if (children != null) {
            return children;
        }
        return new HashMap<>();
    }

    /**
     * Null for NULLDACL objects, which have no instance, and when the INSTANCE has no CLASSNAME.
     */
    public String getClassName() {
        return instance != null ? instance.getClassName() : null;
    }

    public String getObjectType() {
        return objectType;
    }

    /**
     * Prefers the INSTANCE inside VALUE.OBJECTWITHPATH and falls back to one directly below the
     * node. If neither exists, the Instance constructor fails on the null node, and the failure
     * becomes an IllegalArgumentException that callers treat as an unparseable object.
     */
    private static Instance getInstance(Node node) {
        try {
            if (exprInstanceWithPath == null) {
                exprInstanceWithPath = xpath.compile("VALUE.OBJECTWITHPATH/INSTANCE");
            }
            Node instanceNode = (Node) exprInstanceWithPath.evaluate(node, XPathConstants.NODE);
            if (instanceNode == null) {
                if (exprInstance == null) {
                    exprInstance = xpath.compile("INSTANCE");
                }
                instanceNode = (Node) exprInstance.evaluate(node, XPathConstants.NODE);
            }
            return new Instance(instanceNode);
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not find an instance");
        }
    }

    /**
     * An absent path is allowed and gives null; only a malformed one, for example an INSTANCENAME
     * without CLASSNAME, raises IllegalArgumentException.
     */
    private static InstancePath getInstancePath(Node node) {
        try {
            if (exprInstancePath == null) {
                exprInstancePath = xpath.compile("VALUE.OBJECTWITHPATH/INSTANCEPATH");
            }
            Node instancePathNode = (Node) exprInstancePath.evaluate(node, XPathConstants.NODE);
            if (instancePathNode == null) {
                return null;
            }
            return new InstancePath(instancePathNode);
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not find an instance path");
        }
    }

    /**
     * The instance must be read before the id is built, because getClassName reads it.
     */
    public CimObject(Node node) throws IllegalArgumentException {
        NamedNodeMap attributes = node.getAttributes();
        if (attributes != null) {
            Node className = attributes.getNamedItem("CLASS");
            if (className != null) {
                objectType = className.getNodeValue();
            }
        }

        // NULLDACL objects stop here, leaving instance, path, id, children and object properties
        // all null.
        if (Objects.equals(objectType, "NULLDACL")) {
            return;
        }

        instancePath = getInstancePath(node);
        instance = getInstance(node);


        // Create an instanceId for this object which combines the class name with the MD5 hash of its
        // text content, so for identical content we get identical instanceIds
        instanceId = getClassName() + "." + node.getTextContent();
        // getTextContent joins all descendant text but no attribute values, so two objects of one
        // class whose text matches and whose attributes differ get the same id; for class
        // Win32_Service the final id looks like Win32_Service followed by a dot and 32 hex digits.
        instanceId = getMD5String(instanceId);
        // A random UUID gives a different id on each parse of the same content.
        if (instanceId == null) {
            // If for some reason we could not do an md5 hash, create a random UUID
            instanceId = UUID.randomUUID().toString();
        }
        // Add classname back onto the instanceId
        instanceId = getClassName() + "." + instanceId;

        // Children and object properties are optional; failures while parsing them are logged
        // inside those methods and never abort this object.
        populateChildren(node);
        populateObjectProperties(node);
    }

    /**
     * Only OBJPROPERTY elements directly under this node are read; ones without NAME are dropped,
     * and a repeated NAME replaces the earlier node but keeps its first position.
     */
    private void populateObjectProperties(Node node) {
        try {
            if (exprObjectProps == null) {
                exprObjectProps = xpath.compile("OBJPROPERTY");
            }
            NodeList propNodes = (NodeList) exprObjectProps.evaluate(node, XPathConstants.NODESET);
            for (int i = 0; i < propNodes.getLength(); i++) {
                Node newNode = propNodes.item(i).cloneNode(true);
                String name = null;
                NamedNodeMap attributes = newNode.getAttributes();
                if (attributes != null) {
                    Node nameAttr = attributes.getNamedItem("NAME");
                    if (nameAttr != null) {
                        name = nameAttr.getNodeValue();
                    }
                }
                if (name != null) {
                    if (objProperties == null) {
                        // A linked hashmap keeps them in document order
                        objProperties = new LinkedHashMap<>();
                    }
                    objProperties.put(name, newNode);
                }
            }
        } catch (Exception e) {
            // A failure keeps whatever properties were collected before it.
            Logger.getLogger(getClass()).debug("Failed to parse object properties: " + e.getMessage(), e);
        }
    }

    // Hex encoded MD5 digest of the input, or null if MD5 is unavailable
    private static String getMD5String(String input) {
        StringBuffer sb = new StringBuffer();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII text can hash differently
            // on machines with different defaults.
            byte[] messageDigest = md.digest(input.getBytes());
            for (int i = 0; i < messageDigest.length; i++) {
                // Bytes below 0x10 get a leading zero so each byte is exactly two hex digits, for
                // example 0x0a gives 0a rather than a; the sixteen digest bytes give 32
                // characters.
                if ((0xFF & messageDigest[i]) < 0x10) {
                    sb.append("0" + Integer.toHexString((0xFF & messageDigest[i])));
                } else {
                    sb.append(Integer.toHexString(0xFF & messageDigest[i]));
                }
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }


    /**
     * Each direct OBJECT child is built recursively and filed under its class name; NULLDACL
     * children and instances without CLASSNAME end up under the null key.
     */
    private void populateChildren(Node node) {
        try {
            if (exprObject == null) {
                exprObject = xpath.compile("OBJECT");
            }
            NodeList nodes = (NodeList) exprObject.evaluate(node, XPathConstants.NODESET);
            for (int i = 0; i < nodes.getLength(); i++) {
                Node newNode = nodes.item(i).cloneNode(true);
                CimObject cimObject;
                try {
                    cimObject = new CimObject(newNode);
                } catch (Exception e) {
                    // A child that fails to parse is left out, and its siblings are still added.
                    Logger.getLogger(getClass()).debug("Failed to parse child: " + e.getMessage(), e);
                    continue;
                }

                if (children == null) {
                    // A linked hashmap keeps them in document order
                    children = new LinkedHashMap<>();
                }

                List<CimObject> cimObjects = children.get(cimObject.getClassName());
                if (cimObjects == null) {
                    cimObjects = new ArrayList<>();
                    children.put(cimObject.getClassName(), cimObjects);
                }
                cimObjects.add(cimObject);
            }
        } catch (Exception e) {
            Logger.getLogger(getClass()).debug("Failed to parse children: " + e.getMessage(), e);
        }
    }

    public String getInstanceId() {
        return instanceId;
    }

    public Property getProperty(String name) {
        return getProperties().get(name);
    }

    /**
     * Only a PropertyValue yields text; missing, array and object properties all give null.
     */
    public String getPropertyValue(String name) {
        Property property = getProperty(name);
        if (property instanceof PropertyValue) {
            return ((PropertyValue) property).getValue();
        }
        return null;
    }

    public Node getObjectProperty(String name) {
        if (objProperties != null) {
            return objProperties.get(name);
        }
        return null;
    }

    /**
     * Fresh empty map when no named OBJPROPERTY was found; otherwise the live map.
     */
    public Map<String, Node> getObjectProperties() {
        if (objProperties != null) {
            return objProperties;
        }
        return new HashMap<>();
    }

    /**
     * Delegates to the instance, so NULLDACL objects report no properties.
     */
    public Map<String, Property> getProperties() {
        if (instance != null) {
            return instance.getProperties();
        }
        return new HashMap<>();
    }

    /**
     * Children print recursively under a count per class; only a child's first line receives the
     * four-space indent.
     */
    public String toString() {
        String out = "CimObject(" + ((instancePath != null) ? instancePath : "NoPath") + "):" + instance + "\n";
        if (children != null) {
            for (Map.Entry<String, List<CimObject>> entry : children.entrySet()) {
                out += "  " + entry.getKey() + " (" + entry.getValue().size() + "):\n";
                for (CimObject cimObject : entry.getValue()) {
                    out += "    " + cimObject;
                }
            }
        }
        return out;
    }
}
