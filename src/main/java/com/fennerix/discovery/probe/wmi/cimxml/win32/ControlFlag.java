/*
 * Names the bits of a security descriptor control value. isSet tests one flag, and toControlFlags
 * lists the names of every set flag in declaration order.
 */
package com.fennerix.discovery.probe.wmi.cimxml.win32;

import java.util.ArrayList;
import java.util.List;

public enum ControlFlag {

  SE_OWNER_DEFAULTED(0x1),
  SE_GROUP_DEFAULTED(0x2),
  SE_DACL_PRESENT(0x4),
  SE_DACL_DEFAULTED(0x8),
  SE_SACL_PRESENT(0x10),
  SE_SACL_DEFAULTED(0x20),
  SE_DACL_AUTO_INHERIT_REQ(0x100),
  SE_SACL_AUTO_INHERIT_REQ(0x200),
  SE_DACL_AUTO_INHERITED(0x400),
  SE_SACL_AUTO_INHERITED(0x800),
  SE_DACL_PROTECTED(0x1000),
  SE_SACL_PROTECTED(0x2000),
  SE_SELF_RELATIVE(0x8000),
  ;

  private int value;

  private ControlFlag(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  /**
   * Precondition: controlBitmask must be non-null, since intValue on null throws
   * NullPointerException.
   */
  public boolean isSet(Long controlBitmask) {
    int bitmask = controlBitmask.intValue();
    if ((getValue() & bitmask) == getValue()) {
      return true;
    }
    return false;
  }

  /**
   * Null gives an empty list. Example: 0x8004 gives SE_DACL_PRESENT and SE_SELF_RELATIVE.
   */
  public static List<String> toControlFlags(Long bitmask) {
    List<String> controlFlags = new ArrayList<>();
    if (bitmask == null) {
      return controlFlags;
    }
    int mask = bitmask.intValue();
    for (ControlFlag flag : ControlFlag.values()) {
      if ((flag.getValue() & mask) == flag.getValue()) {
        controlFlags.add(flag.toString());
      }
    }
    return controlFlags;
  }
}
