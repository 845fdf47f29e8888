/*
 * Names the bits of a directory access mask and gives each a display label. The four GENERIC_
 * constants are replaced by the specific rights they imply, which splitAccessMask lists.
 * toAccessFlags combines these into one deduplicated list in declaration order. The other three
 * converters map that list to bit values, labels or constant names.
 */
package com.fennerix.discovery.probe.wmi.cimxml.win32;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public enum DirectoryAccessMask {

  FILE_LIST_DIRECTORY(0x1, "Read Data"),
  FILE_ADD_FILE(0x2, "Write Data"),
  FILE_ADD_SUBDIRECTORY(0x4, "Append Data"),
  FILE_READ_EA(0x8, "Read ExAttributes"),
  FILE_WRITE_EA(0x10, "Write ExAttributes"),
  FILE_TRAVERSE(0x20, "Execute"),
  FILE_DELETE_CHILD(0x40, "Delete Subfolder And Files"),
  FILE_READ_ATTRIBUTES(0x80, "Read Attributes"),
  FILE_WRITE_ATTRIBUTES(0x100, "Write Attributes"),
  DELETE(0x10000, "Delete"),
  READ_CONTROL(0x20000, "Read Permissions"),
  WRITE_DAC(0x40000, "Write Permissions"),
  WRITE_OWNER(0x80000, "Take Ownership"),
  SYNCHRONIZE(0x100000, "Synchronize"),
  GENERIC_ALL(0x10000000, "Full Control", true),
  GENERIC_EXECUTE(0x20000000, "Full Execute", true),
  GENERIC_WRITE(0x40000000, "Full Write", true),
  /**
   * The int literal 0x80000000 is negative (Integer.MIN_VALUE), but the & test still matches,
   * because intValue of 0x80000000L has the same bit pattern.
   */
  GENERIC_READ(0x80000000, "Full Read", true);

  private int value;
  private String friendly;
  /**
   * True only for the four GENERIC_ constants. splitAccessMask compares identities instead of
   * reading this flag.
   */
  private boolean isGeneric;

  private DirectoryAccessMask(int value, String desc) {
    this(value, desc, false);
  }

  private DirectoryAccessMask(int value, String desc, boolean isGeneric) {
    this.value = value;
    this.friendly = desc;
    this.isGeneric = isGeneric;
  }

  public boolean isGeneric() {
    return isGeneric;
  }

  /**
   * Insertion order is kept here, but toAccessFlags re-sorts the result anyway.
   */
  private static Set<DirectoryAccessMask> splitAccessMask(DirectoryAccessMask am) {

    Set<DirectoryAccessMask> individuals = new LinkedHashSet<>();

    if (am == GENERIC_EXECUTE) {
      individuals.add(FILE_TRAVERSE);
      individuals.add(FILE_READ_ATTRIBUTES);
      individuals.add(READ_CONTROL);
      individuals.add(SYNCHRONIZE);
    } else if (am == GENERIC_READ) {
      individuals.add(FILE_READ_ATTRIBUTES);
      individuals.add(FILE_LIST_DIRECTORY);
      individuals.add(FILE_READ_EA);
      individuals.add(READ_CONTROL);
      individuals.add(SYNCHRONIZE);
    } else if (am == GENERIC_WRITE) {
      individuals.add(FILE_ADD_SUBDIRECTORY);
      individuals.add(FILE_WRITE_ATTRIBUTES);
      individuals.add(FILE_ADD_FILE);
      individuals.add(FILE_WRITE_EA);
      individuals.add(READ_CONTROL);
      individuals.add(SYNCHRONIZE);
    } else if (am == GENERIC_ALL) {
      // every specific right declared before the generic ones
      for (DirectoryAccessMask a : DirectoryAccessMask.values()) {
        // Stopping here keeps GENERIC_ALL from adding generic constants, so it expands to exactly
        // the 14 specific rights.
        if (a == GENERIC_ALL) {
          break;
        }
        individuals.add(a);
      }
    } else {
      // A specific right stands for itself.
      individuals.add(am);
    }

    return individuals;
  }

  public int getValue() {
    return value;
  }

  public String getFriendly() {
    return friendly;
  }

  public static List<DirectoryAccessMask> toAccessFlags(Long bitmask) {
    // Enums sort by ordinal, so the output follows declaration order and overlapping expansions
    // are merged. Example: 0x80000001L sets GENERIC_READ and FILE_LIST_DIRECTORY and gives
    // [FILE_LIST_DIRECTORY, FILE_READ_EA, FILE_READ_ATTRIBUTES, READ_CONTROL, SYNCHRONIZE].
    Set<DirectoryAccessMask> sortedMasks = new TreeSet<>();
    if (bitmask == null) {
      return new ArrayList<>(sortedMasks);
    }
    // Only the low 32 bits of the Long are tested; higher bits are dropped.
    int mask = bitmask.intValue();
    for (DirectoryAccessMask flag : DirectoryAccessMask.values()) {
      if ((flag.getValue() & mask) == flag.getValue()) {
        Set<DirectoryAccessMask> splitInto = splitAccessMask(flag);
        for (DirectoryAccessMask m : splitInto) {
          sortedMasks.add(m);
        }
      }
    }
    return new ArrayList<>(sortedMasks);
  }

  /**
   * Example: 0x80000000L gives [1, 8, 128, 131072, 1048576]; null gives an empty list.
   */
  public static List<Integer> toAccessMasks(Long bitmask) {
    List<Integer> accessMasks = new ArrayList<>();
    for (DirectoryAccessMask d : toAccessFlags(bitmask)) {
      accessMasks.add(d.getValue());
    }
    return accessMasks;
  }

  /**
   * Example: 0x80000000L gives ["Read Data", "Read ExAttributes", "Read Attributes", "Read
   * Permissions", "Synchronize"].
   */
  public static List<String> toAccessMaskFriendlyStrings(Long bitmask) {
    List<String> accessMasks = new ArrayList<>();
    for (DirectoryAccessMask d : toAccessFlags(bitmask)) {
      accessMasks.add(d.getFriendly());
    }
    return accessMasks;
  }

  /**
   * Gives constant names, such as "FILE_LIST_DIRECTORY", in the same order as toAccessFlags.
   */
  public static List<String> toAccessMasksStrings(Long bitmask) {
    List<String> accessMasks = new ArrayList<>();
    for (DirectoryAccessMask d : toAccessFlags(bitmask)) {
      accessMasks.add(d.toString());
    }
    return accessMasks;
  }
}
