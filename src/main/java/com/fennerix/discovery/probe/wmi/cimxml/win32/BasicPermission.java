/*
 * Each constant is a named set of DirectoryAccessMask rights. An ACE access mask is first expanded
 * by DirectoryAccessMask.toAccessFlags, which replaces generic bits with specific rights. A basic
 * permission then holds when the expanded set contains all of its rights. Several permissions can
 * hold at once: a mask holding Full Control also satisfies every other constant.
 */
package com.fennerix.discovery.probe.wmi.cimxml.win32;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum BasicPermission {

  FULL_CONTROL("Full Control",
      DirectoryAccessMask.FILE_LIST_DIRECTORY,
      DirectoryAccessMask.FILE_ADD_FILE,
      DirectoryAccessMask.FILE_ADD_SUBDIRECTORY,
      DirectoryAccessMask.FILE_READ_EA,
      DirectoryAccessMask.FILE_WRITE_EA,
      DirectoryAccessMask.FILE_TRAVERSE,
      DirectoryAccessMask.FILE_DELETE_CHILD,
      DirectoryAccessMask.FILE_READ_ATTRIBUTES,
      DirectoryAccessMask.FILE_WRITE_ATTRIBUTES,
      DirectoryAccessMask.DELETE,
      DirectoryAccessMask.READ_CONTROL,
      DirectoryAccessMask.WRITE_DAC,
      DirectoryAccessMask.WRITE_OWNER,
      DirectoryAccessMask.SYNCHRONIZE
  ),

  MODIFY("Modify",
      DirectoryAccessMask.FILE_LIST_DIRECTORY,
      DirectoryAccessMask.FILE_ADD_FILE,
      DirectoryAccessMask.FILE_ADD_SUBDIRECTORY,
      DirectoryAccessMask.FILE_READ_EA,
      DirectoryAccessMask.FILE_WRITE_EA,
      DirectoryAccessMask.FILE_TRAVERSE,
      DirectoryAccessMask.FILE_READ_ATTRIBUTES,
      DirectoryAccessMask.FILE_WRITE_ATTRIBUTES,
      DirectoryAccessMask.DELETE,
      DirectoryAccessMask.READ_CONTROL,
      DirectoryAccessMask.SYNCHRONIZE
  ),

  /**
   * Holds exactly the same rights as LIST_FOLDER_CONTENTS, so hasPermission always gives the same
   * answer for both.
   */
  READ_AND_EXECUTE("Read & execute",
      DirectoryAccessMask.FILE_LIST_DIRECTORY,
      DirectoryAccessMask.FILE_READ_EA,
      DirectoryAccessMask.FILE_TRAVERSE,
      DirectoryAccessMask.FILE_READ_ATTRIBUTES,
      DirectoryAccessMask.READ_CONTROL,
      DirectoryAccessMask.SYNCHRONIZE
  ),

  LIST_FOLDER_CONTENTS("List folder contents",
      DirectoryAccessMask.FILE_LIST_DIRECTORY,
      DirectoryAccessMask.FILE_READ_EA,
      DirectoryAccessMask.FILE_TRAVERSE,
      DirectoryAccessMask.FILE_READ_ATTRIBUTES,
      DirectoryAccessMask.READ_CONTROL,
      DirectoryAccessMask.SYNCHRONIZE
  ),

  READ("Read",
      DirectoryAccessMask.FILE_LIST_DIRECTORY,
      DirectoryAccessMask.FILE_READ_EA,
      DirectoryAccessMask.FILE_READ_ATTRIBUTES,
      DirectoryAccessMask.READ_CONTROL,
      DirectoryAccessMask.SYNCHRONIZE
  ),

  WRITE("Write",
      DirectoryAccessMask.FILE_ADD_FILE,
      DirectoryAccessMask.FILE_ADD_SUBDIRECTORY,
      DirectoryAccessMask.FILE_WRITE_EA,
      DirectoryAccessMask.FILE_WRITE_ATTRIBUTES,
      DirectoryAccessMask.READ_CONTROL,
      DirectoryAccessMask.SYNCHRONIZE
  ),
  ;

  /**
   * Filled once by the constructor. getAccessMasks hands out this same list, so callers must not
   * modify it.
   */
  private List<DirectoryAccessMask> accessMasks = new ArrayList<>();
  private String description;

  private BasicPermission(String desc, DirectoryAccessMask... masks) {
    this.description = desc;
    if (masks != null && masks.length > 0) {
      accessMasks.addAll(Arrays.asList(masks));
    }
  }

  /**
   * The text description of the Basic Permission
   * 
   * @return the description
   */
  public String getDescription() {
    return description;
  }

  public List<DirectoryAccessMask> getAccessMasks() {
    return accessMasks;
  }

  /**
   * Descriptions come in declaration order; a null or zero mask gives an empty list.
   */
  public static List<String> getBasicPermissionStrings(Long aceAccessMask) {
    List<String> permissions = new ArrayList<>();
    for (BasicPermission bp : getBasicPermissions(aceAccessMask)) {
      permissions.add(bp.getDescription());
    }
    return permissions;
  }

  /**
   * Example: 0x80000000L (GENERIC_READ) expands to the five rights READ needs but lacks
   * FILE_TRAVERSE, so the result is [READ]. 0x1F01FFL sets all 14 specific rights and returns all
   * six constants.
   */
  public static List<BasicPermission> getBasicPermissions(Long aceAccessMask) {
    List<BasicPermission> permissions = new ArrayList<>();
    for (BasicPermission bp : BasicPermission.values()) {
      if (bp.hasPermission(aceAccessMask)) {
        permissions.add(bp);
      }
    }
    return permissions;
  }

  /**
   * A zero mask expands to an empty set, which cannot contain any constant's non-empty right list,
   * so the result is false.
   */
  public boolean hasPermission(Long aceAccessMask) {
    if (aceAccessMask == null) {
      return false;
    }
    return DirectoryAccessMask.toAccessFlags(aceAccessMask).containsAll(getAccessMasks());
  }

}
