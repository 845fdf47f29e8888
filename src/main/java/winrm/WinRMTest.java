/*
 * Raises logging to every level and then constructs an instance whose constructor does nothing, so
 * running main makes no remote calls. Each helper takes a WSMan connection: one enumerates
 * instances of a WMI class under root/cimv2, printing each returned DOM node, the count and the
 * elapsed time, and the other two enumerate the remote shells to print or delete each one.
 */
package winrm;

import com.fennerix.discovery.probe.wmi.wsman.WSMan;
import com.fennerix.discovery.probe.wmi.wsman.WSManEnumeration;
import com.fennerix.discovery.probe.wmi.wsman.rsp.RemoteShell;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.soap.SOAPException;

import org.w3c.dom.Node;

public class WinRMTest {
   public WinRMTest () throws Exception {
   }
   

   
   /**
    * The class name is appended to the fixed root/cimv2 resource URI, so "Win32_Service" selects
    * that class's instances.
    */
   private void enumerateCim (WSMan man, String className) throws SOAPException {
      long startTime = System.currentTimeMillis();
      WSManEnumeration enumeration = WSManEnumeration.enumerate(man, "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/cimv2/" + className);
      
      int count = 0;
      while (enumeration.hasNext()) {
         count++;
         
         Node node = enumeration.next();
         System.out.println("Node: " + node);
      }
      
      long stopTime = System.currentTimeMillis();
      // Integer division truncates the milliseconds, so a 1999 ms run prints "0s" only below 1000
      // ms and "1s" here.
      System.out.println("Enumerated " + count + " " + className + " in " + ((stopTime - startTime)/1000) + "s");
   }
   
   private void listShells (WSMan man) throws SOAPException {
      for (RemoteShell shell : RemoteShell.enumerate(man)) {
         System.out.println("Shell: " + shell);
      }
   }
   
   private void deleteAllRemoteShells (WSMan man) throws SOAPException {
      for (RemoteShell shell : RemoteShell.enumerate(man)) {
         shell.delete();
      }
   }
   
  
   
   

   
   
   public static void main (String[] args) throws Exception {

      // adjust java logging
      Level logLevel = Level.ALL;
      setJavaLoggingLevel (logLevel);
      
      WinRMTest test = new WinRMTest();
   }
   
   /**
    * Both the root logger and each of its current handlers need the level, since a handler drops
    * records below its own level even when the logger passes them; handlers added afterwards keep
    * their own level.
    */
   private static void setJavaLoggingLevel (Level level) {
      Logger root = Logger.getLogger("");
      root.setLevel(level);
      for (Handler h : root.getHandlers()) {
           h.setLevel(level);
      }
   }
}
