/*
 * Names the bits of an ACE flags value. isSet tests one flag, while toAceFlags and
 * toStringAceFlags list every flag whose bits are all set, in declaration order. Bits with no
 * constant, such as 0x20, are ignored.
 */
package com.fennerix.discovery.probe.wmi.cimxml.win32;

import java.util.ArrayList;
import java.util.List;

public enum AceFlag {

  OBJECT_INHERIT_ACE(0x1),
  CONTAINER_INHERIT_ACE(0x2),
  NO_PROPAGATE_INHERIT_ACE(0x4),
  INHERIT_ONLY_ACE(0x8),
  INHERITED_ACE(0x10),
  SUCCESSFUL_ACCESS_ACE_FLAG(0x40),
  FAILED_ACCESS_ACE_FLAG(0x80);

  private int value;

  private AceFlag(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  /**
   * Null or negative masks give false; otherwise only the low 32 bits are tested.
   */
  public boolean isSet(Long bitmask) {
    if (bitmask == null || bitmask < 0) {
      return false;
    }
    int mask = bitmask.intValue();
    if ((getValue() & mask) == getValue()) {
      return true;
    }
    return false;
  }

  /**
   * Null gives an empty list. Example: 11 (0xB) gives OBJECT_INHERIT_ACE, CONTAINER_INHERIT_ACE
   * and INHERIT_ONLY_ACE. Negative values are not rejected here, unlike isSet.
   */
  public static List<AceFlag> toAceFlags(Long bitmask) {
    List<AceFlag> aceFlags = new ArrayList<>();
    if (bitmask == null) {
      return aceFlags;
    }
    int mask = bitmask.intValue();
    for (AceFlag flag : AceFlag.values()) {
      if ((flag.getValue() & mask) == flag.getValue()) {
        aceFlags.add(flag);
      }
    }
    return aceFlags;
  }

  public static List<String> toStringAceFlags(Long bitmask) {
    List<String> aceFlags = new ArrayList<>();
    if (bitmask == null) {
      return aceFlags;
    }
    int mask = bitmask.intValue();
    for (AceFlag flag : AceFlag.values()) {
      if ((flag.getValue() & mask) == flag.getValue()) {
        aceFlags.add(flag.toString());
      }
    }
    return aceFlags;
  }
}
