/*
 * Opens a WinRM connection whose settings come from system properties, runs "netstat -anb" in a
 * remote shell through RemoteShellHandler, and prints each line of its standard output. The
 * handler is cleaned up in a finally block whether or not the command succeeds. main raises
 * logging to every level before constructing the object, because all the remote work happens
 * inside the constructor. The remaining helpers enumerate a root/cimv2 WMI class or list and
 * delete remote shells over the same kind of WSMan connection.
 */
package winrm;

import com.fennerix.discovery.probe.wmi.wsman.WSMan;
import com.fennerix.discovery.probe.wmi.wsman.WSManEnumeration;
import com.fennerix.discovery.probe.wmi.wsman.rsp.RemoteShell;
import com.fennerix.discovery.probe.wmi.wsman.rsp.RemoteShellHandler;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.soap.SOAPException;

import org.w3c.dom.Node;

public class WinRMTest2 {
   public WinRMTest2 () throws Exception {
      
      // create a WSMan object
      // Each value comes from a system property of the same name; the default is the value written here.
      String host = System.getProperty("winrm.host", "192.168.11.201");
      String domain = System.getProperty("winrm.domain", "isl");
      String username = System.getProperty("winrm.user", "Administrator");
      String password = System.getProperty("winrm.password", "password");
      // parseBoolean yields true only for "true" in any letter case, so a value such as "yes"
      // still selects plain HTTP.
      boolean ssl = Boolean.parseBoolean(System.getProperty("winrm.https", "false"));
      // Integer.getInteger falls back to 5985 both when the property is absent and when its text
      // is not a decimal integer, such as "abc".
      int port = Integer.getInteger("winrm.port", 5985);
      
      // Arguments go in the order host, domain, user, password, ssl flag, port.
      WSMan man = new WSMan (host, domain, username, password, ssl, port);
      
      // run a command in a remote shell and print its standard output
      RemoteShellHandler handler = new RemoteShellHandler (man, null, null, null);
      try {
         // "UTF-8" is the charset name passed along with the command; getStdOut yields the output
         // as separate lines.
         for (String line : handler.execCommand("netstat -anb", "UTF-8").getStdOut()) {
            System.out.println(line);
         }
      } finally {
         // Runs after the output has been printed, or after the command or its output fails.
         handler.cleanUp();
      }
   }
   

   
   private void enumerateCim (WSMan man, String className) throws SOAPException {
      long startTime = System.currentTimeMillis();
      // The class name is appended to the fixed root/cimv2 resource URI.
      WSManEnumeration enumeration = WSManEnumeration.enumerate(man, "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/cimv2/" + className);
      
      int count = 0;
      while (enumeration.hasNext()) {
         count++;
         
         Node node = enumeration.next();
         System.out.println("Node: " + node);
      }
      
      long stopTime = System.currentTimeMillis();
      // Integer division truncates, so a run of 1999 ms prints "1s".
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
      // This runs before the constructor so that log records from the connection and the remote
      // command pass at every level.
      setJavaLoggingLevel (logLevel);
      
      WinRMTest2 test = new WinRMTest2();
   }
   
   /**
    * Sets the level on the root logger and on each handler attached to it now.
    */
   private static void setJavaLoggingLevel (Level level) {
      Logger root = Logger.getLogger("");
      root.setLevel(level);
      for (Handler h : root.getHandlers()) {
           h.setLevel(level);
      }
   }
}
