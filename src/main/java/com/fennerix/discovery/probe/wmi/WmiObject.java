package com.fennerix.discovery.probe.wmi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Holds one WMI instance as text ("instance of X { Key = Value; ... }") and parses its properties
 * lazily on first access. Equality and hash code go by path only.
 */
public class WmiObject extends SWbemObject {

  protected static transient Logger log = Logger.getLogger(WmiObject.class);

  /** cached to improve performance */
  private transient List<WmiObjectProperty> properties = null;
  private transient Map<String, List<WmiObject>> propertiesWithChildren = null;

  private transient String creationClassName;

  /**
   * The name must follow a newline and optional indentation, and '.' does not cross lines, so the
   * capture stays within one line.
   */
  private static final transient Pattern creationClassNamePattern = Pattern.compile(
    "\\n[ \\t]*CreationClassName = \\\"(.*)\\\"",
    Pattern.CASE_INSENSITIVE);

  public static final transient Pattern classNamePattern = Pattern.compile(
    "(?i)instance of " + // Case Insensitive
      "([^\\s]+)" + // = Non-whitespace
      "\\s*\\{"); // Open squirrely

  /**
   * Group 2 is the single first character of the value, so m.end(2) - 1 is the index where the
   * value starts. Keys cannot contain '=' or whitespace.
   */
  private static final transient Pattern nextAttribute = Pattern.compile(
    "\\n\\s*" +
      "([^=\\s]+)" + // Property Name
      " = " +
      "(.)"); // First char of Property value

  /** sorts properties by property name (case insensitive) */
  private transient Comparator<WmiObjectProperty> propertyComparator = new Comparator<WmiObjectProperty>() {
    @Override
    public int compare(WmiObjectProperty p1, WmiObjectProperty p2) {
      return p1.getKey().compareToIgnoreCase(p2.getKey());
    }
  };

  @Deprecated
  private transient boolean propertyValuesEscaped;

  /**
   * Subclasses may override this to change how property names and values are located.
   */
  protected Pattern getNextattributePattern() {
    return nextAttribute;
  }

  /**
   * Gets a WMI Class name from the object text: the class name follows the
   * text "instance of" and ends before the open squirrely.
   */
  private static String parseClassName(String text) {

    // The pattern has exactly one group, so the first match is returned. Returns null when the
    // text has no "instance of X {".
    Matcher m = classNamePattern.matcher(text);
    while (m.find()) {
      if (m.groupCount() == 1) {
        return m.group(1);
      }
    }
    return null;
  }

  private static List<String> splitAttributeIntoObjects(String attributeValue) {
    List<String> objectStrings = new ArrayList<String>();
    if (attributeValue != null && attributeValue.contains("instance of")) { // (A) - Do "instance of" exist?
      // The search resumes after each object's closing '}', so an "instance of" nested inside
      // another object stays part of that object.
      Matcher m = Pattern.compile("(?si)(instance of [^\\s]+)\\s*(\\{)").matcher(attributeValue);
      while (m.find()) {
        // Matcher is set *between* "instance of" and "{"
        int squirrilyEnd = WmiUtil.getOutermostMatchingChar(
          attributeValue,
          m.end(2) - 1, // Index of the open squirrely
          '{',
          Collections.singletonList('}'));
        // Only a positive index is taken as a found closing brace; otherwise this object is left
        // out.
        if (squirrilyEnd > 0) { // the matching closing squirrely was found
          // Extract object string
          objectStrings.add(
            attributeValue.substring(
              m.start(1), // Start Index
              squirrilyEnd + 1)); // End Index
          m.region(squirrilyEnd + 1, attributeValue.length());
        }
      }
      return objectStrings;
    }

    return objectStrings;
  }

  public WmiObject(String path, String text) {
    this(path, parseClassName(text), text);
  }

  public WmiObject(String path, String className, String objectAsText) {
    super(path, className, objectAsText);
  }

  /**
   * compares path
   */
  @Override
  public boolean equals(Object o) {
    // Two objects with the same path are equal even if their text differs. This matches hashCode.
    if (this == o) return true;

    if (o instanceof WmiObject) {
      WmiObject o2 = (WmiObject) o;
      return this.getPath().equals(o2.getPath());
    }

    return false;
  }

  /**
   * Returns the actual class name of this object
   */
  @Override
  public String getClassName() {
    if (className != null) {
      return className;
    }

    // A null result is not cached, so the text is parsed again on the next call.
    className = parseClassName(getObjectAsText()); // Cached

    return className;
  }

  /**
   * returns value of "CreationClassName" parameter or null if the object
   * doesn't have this parameter
   */
  public String getCreationClassName() {
    // An empty string marks a previous lookup that found nothing.
    if (creationClassName != null) {
      // an empty string marks a previous lookup that found nothing
      return creationClassName.isEmpty() ? null : creationClassName;
    }

    // shortcut if properties have already been computed
    // - this can only be after the parsePropertyValues() method has been run
    if (properties != null) {
      // This path does not fill the creationClassName cache.
      return getProperty("CreationClassName");
    }

    // A regex lookup avoids parsing every property just for this one value.
    String objectAsText = getObjectAsText();
    if (objectAsText != null) {
      Matcher m = creationClassNamePattern.matcher(objectAsText);
      if (m.find()) {
        creationClassName = m.group(1);
        return creationClassName;
      }
    }

    creationClassName = "";
    return null;
  }

  /** returns all the properties in this WmiObject */
  public List<WmiObjectProperty> getProperties() {
    if (properties == null) {
      parsePropertyValues();
    }
    return properties;
  }

  /** @param name property name and it must match exactly (case-insensitive) */
  private String getProperty(String name) {
    // Needs properties non-null and sorted by propertyComparator. With duplicate keys, any one of
    // them may be returned.
    int ix = Collections.binarySearch(
      properties,
      new WmiObjectProperty(name, null),
      propertyComparator);
    return ix >= 0 ? properties.get(ix).getValue() : null;
  }

  /** @param name property name and it must match exactly (case-insensitive) */
  private WmiObjectProperty getPropertyObject(String name) {
    int ix = Collections.binarySearch(
      properties,
      new WmiObjectProperty(name, null),
      propertyComparator);
    return ix >= 0 ? properties.get(ix) : null;
  }

  /**
   * returns value of the WMI property found on this WmiObject or null if
   * property does not exist.
   *
   * @param name of property on this object
   */
  public String getPropertyValue(String name) {
    return getPropertyValue(name, true); // warn if "IGN" is referenced
  }

  /**
   * Returns value of WMI object without trimming the value.
   *
   * @param name  attribute name
   * @see #getPropertyValue(String)
   */
  public String getPropertyValueUntrimmed(String name) {
    if (properties == null) {
      parsePropertyValues();
    }

    WmiObjectProperty p = getPropertyObject(name);
    if (p instanceof TrimmedWmiObjectProperty) {
      return ((TrimmedWmiObjectProperty) p).getUntrimmedValue();
    }

    return (p != null) ? p.getFixedValue(true) : null;
  }

  /** see {@link #getPropertyValue(String)} */
  public String getPropertyValue(String name, boolean warnIfIgnored) {
    if (properties == null) {
      parsePropertyValues();
    }

    WmiObjectProperty p = getPropertyObject(name);
    return (p == null) ? null : p.getFixedValue(warnIfIgnored);
  }

  /**
   * Converts WMI values such as {11,23,90} or {"one"; "two"} into a list,
   * or returns null if the value is missing or does not start with '{'
   *
   * @param name WMI propertyname to pull data from
   */
  public List<String> getPropertyValueAsArray(String name) {
    List<String> a = new ArrayList<String>();
    if (properties == null) {
      parsePropertyValues();
    }
    // This is the parsed value, trimmed and unescaped, not the XML-fixed value.
    String s = getProperty(name);
    if (s == null) {
      return null;
    }
    if (s.startsWith("{")) {
      // Items end with a comma or the closing '}'
      List<Character> delims = Arrays.asList(',', '}');
      // Example: "{11, \"a\",}" gives ["11", "a"]. Empty items are dropped, and quotes are
      // stripped only when an item both starts and ends with one.
      int pos = 1; // Skip the open squirrely at 0
      while (true) {
        int nextPos = WmiUtil.findNextChar(s, pos, delims, null);
        if (nextPos < 0) {
          break;
        }
        String item = s.substring(pos, nextPos).trim();
        if (item.startsWith("\"") && item.endsWith("\"")) {
          item = item.substring(1, item.length() -1).trim();
        }
        if (item != null && !item.isEmpty()) {
          a.add(item);
        }
        pos = nextPos + 1;
      }
      return a;
    }

    // could not split into pieces for the given wmi object
    return null;
  }

  /**
   * returns the given propertyKey's value as a list of child WmiObjects or
   * an empty list if there are no child objects
   */
  public List<WmiObject> getPropertyValueAsObjects(String propertyKey) {
    if (propertiesWithChildren == null) {
      parsePropertyValues();
    }

    // The key must match exactly here, unlike the case-insensitive getPropertyValue. An existing
    // key returns the cached list itself.
    List<WmiObject> wmiObjects = propertiesWithChildren.get(propertyKey);
    return (wmiObjects == null) ? new ArrayList<WmiObject>() : wmiObjects;
  }

  @Override
  public int hashCode() {
    return getPath().hashCode();
  }

  /*
   * Finds key=value pairs, also known as properties.
   */
  private void parsePropertyValues() {
    // Both caches are created before the null-text return, so callers get empty collections and
    // the text is not parsed again.
    if (properties == null) {
      properties = new ArrayList<WmiObjectProperty>();
    }

    if (propertiesWithChildren == null) {
      propertiesWithChildren = new HashMap<String, List<WmiObject>>();
    }

    if (getObjectAsText() == null) {
      return;
    }

    // property names and values are separated by ' = '
    Matcher m = getNextattributePattern().matcher(getObjectAsText());

    int fromIndex = 0;
    // find(fromIndex) resets the matcher and searches from that index.
    while (fromIndex >= 0 && m.find(fromIndex)) {

      String key = m.group(1);
      String value = null;
      int start = -1;
      int end = -1;

      // Get value of the key=value pair
      start = m.end(2) - 1;
      char firstChar = getObjectAsText().charAt(start);
      if (firstChar == '{') { // Handle: " = {Value}"
        end = WmiUtil.getOutermostMatchingChar(
          getObjectAsText(),
          start, // Start index
          '{',
          Collections.singletonList('}'));
        // This holds only when a closing brace was found at or after the opening one.
        if (end + 1 > start) {
          value = getObjectAsText().substring(start, end + 1);

          // If value holds objects, split it into discrete child objects
          List<String> discreteObjects = splitAttributeIntoObjects(value);
          if (!discreteObjects.isEmpty()) {
            List<WmiObject> propertyObjects = propertiesWithChildren.get(key);
            if (propertyObjects == null) {
              propertyObjects = new ArrayList<WmiObject>();
              propertiesWithChildren.put(key, propertyObjects);
            }
            for(String str : discreteObjects) {
              // Every child gets the empty path, so all children compare equal to one another.
              propertyObjects.add(
                  new WmiObject("", str));
            }
          }
        }
      } else if (firstChar == '"') { // Handle: " = "Value";"
        // The value terminates with ";\n".
        end = WmiUtil.findNextNeedle(getObjectAsText(), start, ";\n");
        if (end > start + 1) {
          value = getObjectAsText().substring(start, end);
          if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() -1);
          }
        }
      } else { // Handle: " = Value;"
        // An unquoted value ends at the first ';'.
        end = WmiUtil.findNextChar(getObjectAsText(), start, Collections.singletonList(';'), null);
        if (end > start) {
          value = getObjectAsText().substring(start, end);
        }
      }

      // un-escape property value if necessary
      if (value != null) {
        // Backslashes are unescaped before quotes. For example, C:\\dir becomes C:\dir.
        value = value.replace("\\\\", "\\");
        value = value.replace("\\\"", "\"");
      }

      /*
       * For the property "Name" with a value of at most 32 chars, keep the
       * untrimmed value as well.
       */
      String untrimmedName = null;
      // The key match is case-sensitive. Example: " PC1 " is stored as "PC1", with " PC1 " kept as
      // the untrimmed value.
      if (Objects.equals(key, "Name")) {
        if (value != null && value.length() <= 32) {
          untrimmedName = value;
        }
      }

      if (value != null) {
        value = value.trim();
      }

      if (untrimmedName != null && Objects.equals(untrimmedName, value) == false) {
        properties.add(
          new TrimmedWmiObjectProperty(
            internString(key),
            internString(value),
            internString(untrimmedName)));
      } else {
        properties.add(
          new WmiObjectProperty(
            internString(key),
            internString(value)));
      }

      /*
       * Ensure that each iteration advances through the input.
       */
      if (end < 0 || end < fromIndex) {
        break;
      }

      // The next search starts after the terminator.
      fromIndex = end + 1; // +1 to skip terminator
    }

    // getProperty and getPropertyObject binary-search with this same comparator and depend on this
    // order.
    Collections.sort(properties, propertyComparator);
  }

  @Override
  public String toString() {
    StringBuilder sw = new StringBuilder("Class: ");
    sw.append(getClassName());
    sw.append(" Path:").append(getPath());
    sw.append(" (").append(getManagedElement()).append(")");

    return sw.toString();
  }

}
