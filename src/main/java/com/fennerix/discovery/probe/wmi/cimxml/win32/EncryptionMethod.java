/*
 * Maps decimal method strings 0 to 7 to constants. Unlike ConversionStatus, any other parseable
 * number gives UNKNOWN instead of null.
 */
package com.fennerix.discovery.probe.wmi.cimxml.win32;

public enum EncryptionMethod {

  NotEncrypted(0l),
  AES_128_WITH_DIFFUSER(1l),
  AES_256_WITH_DIFFUSER(2l),
  AES_128(3l),
  AES_256(4l),
  HARDWARE_ENCRYPTION(5l),
  XTS_AES_128(6l),
  XTS_AES_256(7l),
  UNKNOWN(Long.MAX_VALUE)
  ;
  
  private long type;
  
  private EncryptionMethod(long type) {
    this.type = type;
  }
  
  public long getType() {
    return type;
  }
  
  /**
   * Null, empty or unparseable text gives null. "9" gives UNKNOWN, and so does
   * "9223372036854775807", which equals UNKNOWN's own code.
   */
  public static EncryptionMethod fromString(String status) {
    if (status == null || status.isEmpty()) {
      return null;
    }

    try {
      Long statusLong = Long.parseLong(status);
      for (EncryptionMethod c : EncryptionMethod.values()) {
        if (c.getType() == statusLong.longValue()) {
          return c;
        }
      }
      return UNKNOWN;
    } catch(Exception e) {
      return null;
    }
  }
}
