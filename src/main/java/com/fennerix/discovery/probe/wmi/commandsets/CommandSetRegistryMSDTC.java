/*
 * Detects the MSDTC class ID in HKCR\CID and records it as a SoftwareIdentity installed on the
 * main computer system. getCommands enumerates the CID subtree with level argument 2, tags results
 * "RegistryKey_MSDTC" and keeps all values; process reads those objects back by that tag. For each
 * Description key whose default value is "MSDTC", the CID path segment becomes the serial number.
 * The identity's ID is fixed per computer system, so only the first match is recorded.
 */
package com.fennerix.discovery.probe.wmi.commandsets;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.core.software.SoftwareIdentity;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.probe.wmi.WmiCache;
import com.fennerix.discovery.probe.wmi.WmiObject;
import com.fennerix.discovery.probe.wmi.WmiProcessor;
import com.fennerix.discovery.probe.wmi.commands.Hive;
import com.fennerix.discovery.probe.wmi.commands.RegistryEnumerateSubTree;
import com.fennerix.discovery.probe.wmi.commands.WMICommand;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class CommandSetRegistryMSDTC extends AbstractCommandSet {

    protected static transient Logger log = Logger.getLogger(CommandSetRegistryMSDTC.class);
    /**
     * Keeps only key paths containing the literal segment "\description\" (lower case as written,
     * since no case flag is given).
     */
    private static Pattern rgxPath = Pattern.compile(".*\\\\description\\\\.*");
    
    @Override
    public Collection<WMICommand> getCommands(WmiProcessor processor) {
        ArrayList<WMICommand> list = new ArrayList<WMICommand>();
        // The empty-free ".*" value pattern keeps every value of the collected keys, including the
        // one read as "DEFVALUE" below.
        list.add(new RegistryEnumerateSubTree(Hive.HKCR, "CID\\", "RegistryKey_MSDTC", 2, rgxPath, Pattern.compile(".*")));
        return list;
    }

    @Override
    public void process(CachingModelInstanceImpl impl, WmiCache cache, ProbeLogger logger) {
    
        // Without a ComputerSystem under context ID "main" (including a null result) there is
        // nothing to attach to, so the method returns.
        ManagedElement obj = impl.getElementByContextId(ComputerSystem.class, "main", false);
        if (!(obj instanceof ComputerSystem))
            return;
        ComputerSystem cs = (ComputerSystem)obj;
    
        for (WmiObject o: cache.getObjectsOfType("RegistryKey_MSDTC")) {
            
            // Check if this is the Description key. Then check if the default value is "MSDTC"
            if (o.getPath().toLowerCase().endsWith("description\\")) {
                String defaultValue = o.getPropertyValue("DEFVALUE");
                // Surrounding whitespace is ignored, but the comparison with "MSDTC" is
                // case-sensitive.
                if (defaultValue != null && defaultValue.trim().equals("MSDTC")){
                    // Then get the CID from the path.
                    String matchSuffix = ".*CID\\\\([^\\\\]+)\\\\Description.*";
                    // Case-insensitive, and [^\\]+ stops at the next backslash, so only the
                    // segment right after CID is captured; for example "CID\X1\Description\" gives
                    // "X1".
                    Matcher matcher = Pattern.compile(matchSuffix, Pattern.CASE_INSENSITIVE).matcher(o.getPath());
                    if (matcher.matches()) {
                        // Create and associate SoftwareIdentity to ComputerSystem
                        String groupName = matcher.group(1).trim();
                        // The ID depends only on the computer system, so at most one MSDTC
                        // identity exists per system; a later Description key that also says MSDTC
                        // finds it and leaves its serial number unchanged.
                        String softwareElementID = cs.getInstanceID() + ".msdtcid";
                        SoftwareIdentity softwareIdentity = impl.getElement(SoftwareIdentity.class, softwareElementID);
                        if (softwareIdentity == null) {
                            softwareIdentity = new SoftwareIdentity(impl);
                            softwareIdentity.setInstanceID(softwareElementID);
                            softwareIdentity.setElementName("MSDTC");
                            softwareIdentity.setSerialNumber(groupName);
                            // The association is made only when the identity is created, so
                            // repeated runs add no duplicate links.
                            softwareIdentity.assocAddInstalledSoftwareIdentitySystem(cs);
                        }
                    }
                }
            }
        }
    }

}
