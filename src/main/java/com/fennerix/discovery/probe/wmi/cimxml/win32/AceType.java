/*
 * Maps the integer ACE type codes 0 to 2 to constants. toAceType returns null for null or for any
 * other code.
 */
package com.fennerix.discovery.probe.wmi.cimxml.win32;

public enum AceType {

  Access_Allowed(0),
  Access_Denied(1),
  Audit(2);

  private int value;

  private AceType(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public static AceType toAceType(Integer aceType) {
    if (aceType == null) {
      return null;
    }
    int at = aceType.intValue();
    for (AceType type : AceType.values()) {
      if (type.getValue() == at) {
        return type;
      }
    }
    return null;
  }

}
