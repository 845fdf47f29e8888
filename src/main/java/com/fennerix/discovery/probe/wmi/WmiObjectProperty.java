package com.fennerix.discovery.probe.wmi;

import com.fennerix.model.UnicodeUtil;

import org.apache.log4j.Logger;

/**
 * Property used by WmiObject. This is placed into a distinct class to make it
 * easier to filter and sort them
 */
public class WmiObjectProperty implements Comparable<WmiObjectProperty> {

  private String key;
  private String value;

  /**
   * Computed on the first getFixedValue call and reused afterwards.
   */
  private String fixedValue;

  public WmiObjectProperty(String key, String value) {
    this.key = key;
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  public String getKey() {
    return key;
  }

  public String getFixedValue(boolean warnIfIgnored) {
    if (fixedValue == null) {
      String s = UnicodeUtil.substituteInvalidXMLCharacters(value);
      fixedValue = StringInterner.getInternedString(s);
    }

    // The warning is logged on every call that sees "IGN", not only the first.
    if (warnIfIgnored && fixedValue instanceof String && fixedValue.equals("IGN")) {
      // note a reference to a malformed (IGN) field in the logs
      Logger.getLogger(getClass())
            .warn(new StringBuilder("Property '")
                                   .append(key)
                                   .append("' referenced but value is '")
                                   .append(fixedValue)
                                   .append("'").toString());
    }

    return fixedValue;
  }

  @Override
  public int compareTo(WmiObjectProperty other) {
    // Ignores case, the same as the comparator WmiObject sorts with.
    return this.key.compareToIgnoreCase(other.key);
  }

  @Override
  public String toString() {
    return new StringBuilder(String.valueOf(getKey())).append("=").append(getValue()).toString();
  }
}
