/*
 * Holds share type codes as decimal strings; each Admin code is 2147483648 plus its base code,
 * which is beyond int range.
 */
package com.fennerix.discovery.probe.wmi.cimxml.win32;

public enum ShareType {
  
  DiskDrive("0"),
  PrintQueue("1"),
  Device("2"),
  IPC("3"),
  DiskDriveAdmin("2147483648"),
  PrintQueueAdmin("2147483649"),
  DeviceAdmin("2147483650"),
  IPCAdmin("2147483651"),
  SpecialTemporary("3221225472")
  ;
  
  private String type;
  
  private ShareType(String type) {
    this.type = type;
  }
  
  public String getType() {
    return type;
  }

}
