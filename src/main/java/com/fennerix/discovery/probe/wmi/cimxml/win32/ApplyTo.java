package com.fennerix.discovery.probe.wmi.cimxml.win32;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Combinations of AceFlags that determine which "Apply To" value is shown for a permission entry:
 * 
 * This folder only (none) 
 * This folder and files (OBJECT_INHERIT_ACE) 
 * This folder and subfolders (CONTAINER_INHERIT_ACE) 
 * This folder, subfolders and files (OBJECT_INHERIT_ACE | CONTAINER_INHERIT_ACE) 
 * Files only (OBJECT_INHERIT_ACE | INHERIT_ONLY_ACE) 
 * Subfolders only (CONTAINER_INHERIT_ACE | INHERIT_ONLY_ACE) 
 * Subfolders and files only (OBJECT_INHERIT_ACE | CONTAINER_INHERIT_ACE | INHERIT_ONLY_ACE)
 */
public enum ApplyTo {

  THIS_FOLDER_ONLY("This folder only"),
  THIS_FOLDER_AND_FILES("This folder and files", AceFlag.OBJECT_INHERIT_ACE),
  THIS_FOLDER_AND_SUBFOLDERS("This folder and subfolders", AceFlag.CONTAINER_INHERIT_ACE),
  THIS_FOLDER_SUBFOLDERS_AND_FILES("This folder, subfolders and files", AceFlag.CONTAINER_INHERIT_ACE,
      AceFlag.OBJECT_INHERIT_ACE),
  FILES_ONLY("Files only", AceFlag.OBJECT_INHERIT_ACE, AceFlag.INHERIT_ONLY_ACE),
  SUBFOLDERS_ONLY("Subfolders only", AceFlag.CONTAINER_INHERIT_ACE, AceFlag.INHERIT_ONLY_ACE),
  SUBFOLDERS_AND_FILES_ONLY("Subfolders and files only", AceFlag.OBJECT_INHERIT_ACE, AceFlag.CONTAINER_INHERIT_ACE,
      AceFlag.INHERIT_ONLY_ACE),
  ;

  /**
   * THIS_FOLDER_ONLY keeps this empty list, so containsAll matches it for every mask.
   */
  private List<AceFlag> aceFlags = new ArrayList<>();
  private String description;

  private ApplyTo(String desc, AceFlag... aceFlags) {
    this.description = desc;
    if (aceFlags != null && aceFlags.length > 0) {
      this.aceFlags = Arrays.asList(aceFlags);
    }
  }

  public List<AceFlag> getAceFlags() {
    return aceFlags;
  }

  /**
   * The text description of where this permission applies on a directory tree
   * 
   * @return the description
   */
  public String getDescription() {
    return description;
  }

  /**
   * Converts an ACE DWORD bitmask into an ApplyTo enum based on the bitmasks for OIA, CIA and InheritOnly
   * 
   * @param aceFlagBitmask the dword usually provided by the Win32_AceList wmi object
   * @return the matching ApplyTo, or null for a null or negative bitmask
   */
  public static ApplyTo fromAceFlags(Long aceFlagBitmask) {
    if (aceFlagBitmask == null || aceFlagBitmask < 0) {
      return null;
    }
    ApplyTo applyTo = null;
    List<AceFlag> aceFlags = AceFlag.toAceFlags(aceFlagBitmask);
    if (aceFlags.isEmpty()) {
      applyTo = THIS_FOLDER_ONLY;
    }
    // the last matching value in declaration order wins
    for (ApplyTo at : ApplyTo.values()) {
      if (aceFlags.containsAll(at.getAceFlags())) {
        applyTo =  at;
      }
    }
    return applyTo;
  }

  /**
   * Returns the text description of the ApplyTo by converting an ACE DWORD bitmask into an ApplyTo enum based on the
   * bitmasks for OIA, CIA and InheritOnly
   * 
   * @param aceFlagBitmask the dword usually provided by the Win32_AceList wmi object
   * @return this description of where this permission applies on a directory tree
   */
  public static String fromAceFlagsToString(Long aceFlagBitmask) {
    ApplyTo at = fromAceFlags(aceFlagBitmask);
    // A null or negative mask gives "Unknown".
    return at == null ? "Unknown" : at.getDescription();
  }
}
