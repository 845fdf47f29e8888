/*
 * Represents a WMI class definition whose class name and superclass name are parsed from its text
 * form with two regular expressions. The parsed values sit in fields that are not serialized, and
 * the getters re-parse them when null. Equality and hashing use the object path only.
 */
package com.fennerix.discovery.probe.wmi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An WMI Class.
 */
@SuppressWarnings("serial")
public class WmiClass extends SWbemObject {
    private transient String superClassName = null;
    /**
     * For "class Win32_Foo : CIM_Bar {" group 1 is "Win32_Foo", and the superclass pattern
     * captures "CIM_Bar". With no base class, as in "class Win32_Foo {", the superclass group
     * matches the empty string.
     */
    public static final transient Pattern classNamePattern = Pattern.compile("(?i)class ([^\\s]+)[\\s:]*[^\\s]*\\s*\\{");
    private static final transient Pattern superClassNamePattern = Pattern.compile("(?i)class [^\\s]+[\\s:]*([^\\s]*)\\s*\\{");

    private static String parseClassName(String objectAsText) {
        Matcher matcher = classNamePattern.matcher(objectAsText);
        // The first match in the text decides the result.
        while (matcher.find()) {
            if (matcher.groupCount() == 1) {
                return matcher.group(1);
            }
        }
        return null;
    }

    private static String parseSuperClassName(String objectAsText) {
        Matcher matcher = superClassNamePattern.matcher(objectAsText);
        while (matcher.find()) {
            if (matcher.groupCount() == 1) {
                return matcher.group(1);
            }
        }
        return null;
    }

    public WmiClass(String path, String objectAsText) {
        super(path, parseClassName(objectAsText), objectAsText);
        // Fills the superclass field as soon as the object is built.
        this.superClassName = getSuperClassName();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof WmiClass) {
            WmiClass classObj = (WmiClass) obj;
            // Paths are compared with case, matching hashCode, which also uses only the path.
            return this.getPath().equals(classObj.getPath());
        }
        return false;
    }

    @Override
    public String getClassName() {
        if (className == null) {
            className = parseClassName(getObjectAsText());
        }
        return className;
    }

    public String getSuperClassName() {
        if (superClassName == null) {
            superClassName = parseSuperClassName(getObjectAsText());
        }
        return superClassName;
    }

    @Override
    public int hashCode() {
        return getPath().hashCode();
    }

    @Override
    public String toString() {
        String res = getClassName();
        if (getSuperClassName() != null) {
            res += " (" + getSuperClassName() + ")";
        }
        res += " (Path: " + getPath() + ")";
        return res;
    }
}
