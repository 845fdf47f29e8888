/*
 * Maps decimal status strings 0 to 5 to constants.
 */
package com.fennerix.discovery.probe.wmi.cimxml.win32;

public enum ConversionStatus {

  FullyDecrypted(0l),
  FullyEncrypted(1l),
  EncryptionInProgress(2l),
  DecryptionInProgress(3l),
  EncryptionPaused(4l),
  DecryptionPaused(5l),
  ;
  
  private long type;
  
  private ConversionStatus(long type) {
    this.type = type;
  }
  
  public long getType() {
    return type;
  }
  
  /**
   * Example: "2" gives EncryptionInProgress. Null, empty text, unparseable text such as "abc" (its
   * NumberFormatException is caught) and any number other than 0 to 5 all give null.
   */
  public static ConversionStatus fromString(String status) {
    if (status == null || status.isEmpty()) {
      return null;
    }

    try {
      Long statusLong = Long.parseLong(status);
      for (ConversionStatus c : ConversionStatus.values()) {
        if (c.getType() == statusLong.longValue()) {
          return c;
        }
      }
      return null;
    } catch(Exception e) {
      return null;
    }
  }
}
