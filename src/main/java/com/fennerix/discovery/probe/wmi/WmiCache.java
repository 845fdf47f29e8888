package com.fennerix.discovery.probe.wmi;

import com.fennerix.discovery.probe.wmi.commands.Command;
import com.fennerix.discovery.probe.wmi.commands.PowerShellCommand;
import com.fennerix.discovery.probe.wmi.commands.ScriptCommand;
import com.fennerix.discovery.probe.wmi.powershell.MSXmlObject;
import com.fennerix.model.ClassifyUtil;
import com.fennerix.validation.ip.IPAddressValidator;
import com.fennerix.validation.mac.MACAddressValidator;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * This class caches WMI objects, as they might be queried several times.
 */
@SuppressWarnings("serial")
public class WmiCache {
    private transient AssociatorCache associatorCache = new AssociatorCache();
    private static transient Logger log = Logger.getLogger(WmiCache.class);

    private boolean ignoreCertificatesPersonalStore;	//Ignore certificates in the Personal store.

    /**
     * cacheVersion is used to make it possible to parse old discovery results after changes to the WmiCache and WmiObject classes.
     * Those classes are read from XML, and the cacheVersion variable and the readResolve method can be used to populate new variables.
     */
    private static final transient int CACHE_VERSION = 1;
    private int cacheVersion;					//The version of this WmiCache instance;

    private String host;
    private String hostIP;
    private String foundByTech;

    /**
     * Key: Path to a WMI objects as a String
     */
    private Map<String, SWbemObject> objects = new HashMap<String, SWbemObject>() {
        @Override
        public SWbemObject put(String key, SWbemObject value) {
            // Keys are lowercased on insert so lookups by path can ignore case. A null key is
            // stored unchanged.
            return super.put(key != null ? key.toLowerCase() : key, value);
        }
    };

    /**
     * key: identifier of the PowerShell query.
     * value: the raw serialized string of the result as returned from the identifier.
     */
    private Map<String, String> powerShellResults;

    /**
     * key: identifier of the Script query.
     * value: the output from the script run.
     */
    private Map<String, List<String>> scriptResults = null;

    /**
     * Key: SplitPath to an object, to avoid case sensitivity problems.
     */
    private transient Map<SplitPath, SWbemObject> objectsBySplitPath = new HashMap<SplitPath, SWbemObject>();

    private Map<Query, Collection<SWbemObject>> queryMap = null;

    //The commandMap is deprecated
    @Deprecated
    private Map<Command, Collection<SWbemObject>> commandMap = null;

    private transient Map<String, Collection<SWbemObject>> classNameMap = new HashMap<String, Collection<SWbemObject>>();
    private transient String uniqueID = null;

    private transient Map<String, Collection<WmiObject>> objectsCache = new HashMap<String, Collection<WmiObject>>();    //A cache from WmiObject class className to the values.
    private transient WmiAttributeValueCache wmiAttributeValueCache = new WmiAttributeValueCache();

    private transient SortedSet<String> foundTargets;
    private transient Set<Integer> foundSQLPorts;
    private transient Boolean hasClientOS;

    public void setFoundByTech(String foundByTech) {
        this.foundByTech = foundByTech;
    }

    public String getFoundByTech() {
        return foundByTech;
    }

    /**
     * The constructor stamps CACHE_VERSION, so a fresh cache always carries the current version. A
     * deserialized one keeps whatever version was stored with it.
     */
    public WmiCache(String ip, String hostname) {
        this.hostIP = ip;
        this.host = hostname;
        this.cacheVersion = CACHE_VERSION;
    }

    public void addFoundSQLPort(Integer port) {
        if (this.foundSQLPorts == null) this.foundSQLPorts = new HashSet<Integer>();
        this.foundSQLPorts.add(port);
    }

    public Set<Integer> getFoundSQLPorts() {
        return foundSQLPorts;
    }

    public void addFoundTarget(String targetIPOrHostname) {
        // Only valid non-loopback IPv4 addresses are kept, sorted by the TreeSet. Both getters
        // return null until something has been added.
        if (IPAddressValidator.get().isValidNonLoopbackIPv4(targetIPOrHostname)) {
            if (foundTargets == null) foundTargets = new TreeSet<String>();
            foundTargets.add(targetIPOrHostname);
        }
    }

    public Set<String> getFoundIPAddresses() {
        return foundTargets;
    }

    private void clearCaches() {
        synchronized (objectsCache) {
            objectsCache.clear();
        }
        synchronized (associatorCache) {
            associatorCache.clear();
        }
        wmiAttributeValueCache = new WmiAttributeValueCache();
    }

    /**
     * Returns the installed server features on this computer.
     *
     * @return Returns the installed server features on this computer in a map with the ID as keys.
     */
    public Map<String, String> getInstalledServerFeatures() {
        Map<String, String> serverFeatures = new HashMap<String, String>();
        for (WmiObject ob : getObjectsOfType("Win32_ServerFeature")) {
            String ID = ob.getPropertyValue("ID");
            String name = ob.getPropertyValue("Name");

            if (ID != null && name != null) {
                serverFeatures.put(ID, name);
            }
        }

        return serverFeatures;
    }

    /**
     * Returns true if the machine has the given server features installed.
     */
    public boolean hasInstalledServerFeature(String ID, String name) {
        // ID takes precedence, and name is only checked when ID is null. When both are null the
        // result is false.
        if (ID != null) {
            return getInstalledServerFeatures().keySet().contains(ID);
        } else if (name != null) {
            return getInstalledServerFeatures().values().contains(name);
        }
        return false;
    }

    public Set<MSXmlObject> getObjectsForPowerShellCommand(String identifier) {
        if (powerShellResults != null) {
            String rawData = powerShellResults.get(identifier);
            if (rawData != null) {
                return MSXmlObject.toXMLObjects(rawData);
            }
        }
        return null;
    }

    public synchronized void addPowerShellResult(PowerShellCommand command, String rawData) {
        if (powerShellResults == null) {
            powerShellResults = new HashMap<String, String>();
        }
        String key = command.getIdentifier();
        // Commands without an identifier are keyed by the MD5 of their command line. A later
        // result with the same key replaces the earlier one.
        if (key == null) key = getMD5String(command.getCommandLine());
        powerShellResults.put(key, rawData);
    }

    /**
     * Simple method to convert a String to an MD5 String
     *
     * @param _string The String to convert to md5
     * @return md5 of the input String
     */
    private static String getMD5String(String _string) {
        StringBuffer buff = new StringBuffer();
        byte[] digest;
        try {
            final MessageDigest alg = MessageDigest.getInstance("MD5");
            alg.reset();
            alg.update(_string.getBytes());
            digest = alg.digest();
        } catch (NoSuchAlgorithmException e) {
            // With no MD5 provider the result is null, and addPowerShellResult then stores under a
            // null key.
            return null;
        }
        // Each byte becomes two lowercase hex digits, e.g. 0x0a gives "0a", so a 16-byte digest
        // gives 32 characters.
        for (int i = 0; i < digest.length; i++) {
            if ((0xFF & digest[i]) < 0x10) {
                buff.append("0" + Integer.toHexString((0xFF & digest[i])));
            } else {
                buff.append(Integer.toHexString(0xFF & digest[i]));
            }
        }
        return buff.toString();
    }

    /**
     * Return the Script results for the given Command.
     * Null is returned if no Script Command result is present.
     *
     * @param command The command to get script result for.
     * @return result for given command, null if no result is present.
     */
    public List<String> getScriptResult(Command command) {
        final String key;
        // This key choice must match addScriptResult. Non-script commands are keyed by simple
        // class name, so all instances of one class share a slot.
        if (command instanceof ScriptCommand) key = ((ScriptCommand) command).getCommand();
        else key = command.getClass().getSimpleName();

        return scriptResults != null ? scriptResults.get(key) : null;
    }

    /**
     * Add the script result for the given Command
     *
     * @param command The command to be added
     * @param results The output of the executed script
     */
    public void addScriptResult(Command command, List<String> results) {
        if (scriptResults == null) {
            scriptResults = new HashMap<String, List<String>>();
        }

        final String key;
        if (command instanceof ScriptCommand) key = ((ScriptCommand) command).getCommand();
        else key = command.getClass().getSimpleName();

        scriptResults.put(key, results);
    }

    /**
     * Add the result from a Query.
     *
     * @param query The executed Query
     * @param wmiObjects Objects returned from the Query
     */
    public synchronized void addQueryResult(Command query, Collection<SWbemObject> wmiObjects) {
        // Objects are de-duplicated by SplitPath, so the first object seen for a path wins and
        // later copies of it are dropped.
        for (SWbemObject ob : wmiObjects) {
            String path = ob.getPath();
            SplitPath splitPath = ob.getSplitPath(); //To avoid comparison problems caused by case sensitivity
            if (!objectsBySplitPath.containsKey(splitPath)) {
                objects.put(path, ob);
                addToMap(ob);
                objectsBySplitPath.put(splitPath, ob);
            }
        }

        // The per-class and associator caches are snapshots built from earlier contents. Without
        // this clear, objects added here would be missing from later getObjectsOfType and
        // getAssociatiorsOf results.
        clearCaches();
    }

    private void addToMap(SWbemObject ob) {
        addToMap_(ob.getClassName(), ob);

        //Add objects with creation class names too, to the cache.
        if (ob instanceof WmiObject) {
            String creationClassName = ((WmiObject) ob).getCreationClassName();
            // An object is indexed a second time under its creation class when that name differs,
            // so type queries on either name find it.
            if (creationClassName != null && !creationClassName.equals(ob.getClassName())) {
                addToMap_(creationClassName, ob);
            }
        }
    }

    private void addToMap_(String className, SWbemObject ob) {
        Collection<SWbemObject> obs = classNameMap.get(className);
        if (obs == null) {
            obs = new ArrayList<SWbemObject>();
            classNameMap.put(className, obs);
        }
        obs.add(ob);
    }

    /**
     * Get all the objects of the wanted Association Class with that have an association attribute that links to the object.
     * Assumes the association attribute points to a valid WMI object path.
     *
     * @param className The name of the Association Class.
     * @param object The WMI object the result should link to.
     * @param associationAttribute The name of the association attribute containing the path to the WMI object.
     * @param matchOnNextLevelUp Whether to match next level up if the host name and domain differs but the rest of the path is identical. (See the equals method in the SplitPath class for details)
     * @return All matching WMI objects.
     */
    public Collection<WmiObject> getAssociations(String className, WmiObject object, String associationAttribute, boolean matchOnNextLevelUp) {
        // An empty list is returned when any argument is missing. Every call scans all objects of
        // the class without caching.
        List<WmiObject> res = new ArrayList<WmiObject>();
        if (className == null || associationAttribute == null || object == null || object.getPath() == null) {
            return res;
        }

        SplitPath objectSplitPath = new SplitPath(object.getPath());

        for (WmiObject associator : getObjectsOfType(className)) {
            SplitPath toSplitPath = new SplitPath(associator.getPropertyValue(associationAttribute));
            if (objectSplitPath.equals(toSplitPath, matchOnNextLevelUp)) {
                res.add(associator);
            }
        }
        return res;
    }

    /**
     * Get all the WMI objects of the wanted class name, which is associated with the object by using the association class.
     *
     * @param associationClassName The name of the Association Class.
     * @param otherClassName The class name of the objects we're looking for, use null for all classes.
     * @param object The reference WMI object, the result is objects associated with this object.
     * @param associationFromAttribute Attribute in the association class used as a starting point.
     * @param associationToAttribute Attribute in the association class used as the end point.
     * @return All matching WMI objects.
     */
    public Collection<WmiObject> getAssociatiorsOf(String associationClassName, String otherClassName, WmiObject object, String associationFromAttribute, String associationToAttribute) {
        return getAssociatiorsOf(associationClassName, otherClassName, object, associationFromAttribute, associationToAttribute, Boolean.FALSE);
    }

    /**
     * Get all the WMI objects of the wanted class name, which is associated with the object by using the association class.
     *
     * @param associationClassName The name of the Association Class.
     * @param otherClassName The class name of the objects we're looking for, use null for all classes.
     * @param object The reference WMI object, the result is objects associated with this object.
     * @param associationFromAttribute Attribute in the association class used as a starting point.
     * @param associationToAttribute Attribute in the association class used as the end point.
     * @param matchOnNextLevelUp Whether to match next level up if the host name and domain differs but the rest of the path is identical. (See the equals method in the SplitPath class for details)
     * @return All matching WMI objects.
     */
    public Collection<WmiObject> getAssociatiorsOf(String associationClassName, String otherClassName, WmiObject object, String associationFromAttribute, String associationToAttribute, Boolean matchOnNextLevelUp) {
        if (associationClassName == null || associationFromAttribute == null || object == null || object.getPath() == null || associationToAttribute == null) {
            return new ArrayList<WmiObject>();
        }

        Collection<WmiObject> associators;
        // The associator cache is keyed only by association class name. The first call for a class
        // fixes its contents (from/to attributes, matchOnNextLevelUp) for every later call until
        // clearCaches runs.
        synchronized (associatorCache) {
            // isCached is true only after at least one pair was added. A class whose to-ends never
            // resolve is rescanned on every call.
            if (!associatorCache.isCached(associationClassName)) {
                for (WmiObject ob : getObjectsOfType(associationClassName)) {
                    SplitPath from = new SplitPath(ob.getPropertyValue(associationFromAttribute));
                    WmiObject toObject = getObjectByPath(null/*nameSpace*/, ob.getPropertyValue(associationToAttribute), matchOnNextLevelUp);
                    if (toObject != null) {
                        associatorCache.addElement(associationClassName, from, toObject);
                    }
                }
            }

            // This returns the cache's own set, so a caller that modifies it alters the cache.
            associators = associatorCache.getOtherEnds(associationClassName, object.getSplitPath(), otherClassName);
        }
        return associators;
    }

    public int getNumberOfObjects() {
        // This counts distinct SplitPaths, not entries in the objects map.
        if (objectsBySplitPath != null) {
            return objectsBySplitPath.size();
        } else {
            return 0;
        }
    }

    public WmiObject getObjectByPath(String objectPath) {
        return getObjectByPath(null/*nameSpace*/, objectPath, false/*matchOnNextLevelUp*/);
    }

    /**
     * Find the WmiObject with the given object path.
     * WmiObject paths are case insensitive, so an object with the same path but different case letters will match.
     * @param nameSpace Name space of the requested object.
     * @param objectPath Path of the object.
     * @param matchOnNextLevelUp Whether to also search for a match on the next level up if no exact match is found.
     * @return null if no object is found, else the object.
     */
    public WmiObject getObjectByPath(String nameSpace, String objectPath, boolean matchOnNextLevelUp) {
        // Lookup order is exact SplitPath hash, then an optional linear scan with next-level-up
        // matching, then the raw objects map.
        if (objectPath == null) return null;

        WmiObject res;

        SplitPath splitPath = new SplitPath(objectPath);
        SWbemObject ob = objectsBySplitPath.get(splitPath);

        if (ob instanceof WmiObject) {
            res = (WmiObject) ob;
        } else {
            res = null;
            if (matchOnNextLevelUp) {
                //Used as fallback if the object was not found with the directly with the hash.
                for (SWbemObject sOb : objectsBySplitPath.values()) {
                    if (splitPath.equals(sOb.getSplitPath(), matchOnNextLevelUp)) {
                        // The namespace is only checked in the fallback scan, not in the hash
                        // lookup.
                        if ((nameSpace == null) || (nameSpace != null && nameSpace.equalsIgnoreCase(sOb.getSplitPath().getNameSpace()))) {
                            if (sOb instanceof WmiObject) {
                                //e.g. if only creation object exists in the object hash.
                                res = (WmiObject) sOb;
                                break;
                            }
                        }
                    }
                }
            }
            if (res == null) {
                //This is here for discovery result parsing
                ob = objects.get(objectPath);
                if (ob instanceof WmiObject) {
                    res = (WmiObject) ob;
                }
            }
        }

        return res;
    }

    /**
     * Get the WmiObject with the given class name that has a path ending with the input pathEnd string
     * Returns null if there is none or if pathEnd is null.
     * The pathEnd param has a minimum length set to 10 and if it's shorter we return null.
     */
    public WmiObject getObjectOfTypePathEndsWith(String className, String pathEnd) {
        // Suffixes shorter than 10 characters return null rather than matching. Comparison ignores
        // case, and the first match in set order is returned.
        if (pathEnd == null || pathEnd.length() < 10) {
            return null;
        }

        pathEnd = pathEnd.toLowerCase();
        for (WmiObject ob : getObjectsOfType(className)) {
            if (ob.getPath().toLowerCase().endsWith(pathEnd)) {
                return ob;
            }
        }
        return null;
    }

    /**
     * @return All objects added.
     */
    public Collection<WmiObject> getObjects() {
        return getObjects(objectsBySplitPath.values());
    }

    /**
     * Converts the collection of WMI objects from SWbemObject type to WmiObject type.
     */
    public Collection<WmiObject> getObjects(Collection<SWbemObject> ob) {
        Collection<WmiObject> res = new HashSet<WmiObject>();
        if (ob == null) {
            return res;
        }

        for (SWbemObject sOb : ob) {
            if (sOb instanceof WmiObject) {
                res.add((WmiObject) sOb);
            }
        }

        return res;
    }

    /**
     * Get all objects of a given class, that has the same attribute value.
     */
    public Collection<WmiObject> getObjectsAttributeEquals(String className, String attributeName, String attributeValue) {
        // A null value is looked up as the text "null".
        attributeValue = (attributeValue == null) ? "null" : attributeValue;

        // Once a class/attribute pair is cached, it is answered from the cache without rescanning
        // objects.
        if (wmiAttributeValueCache.containsCache(className, attributeName)) {
            return wmiAttributeValueCache.getObjects(className, attributeName, attributeValue);
        }

        for (WmiObject object : getObjectsOfType(className)) {
            String value = object.getPropertyValue(attributeName);
            wmiAttributeValueCache.addObject(className, attributeName, value, object);
        }

        return wmiAttributeValueCache.getObjects(className, attributeName, attributeValue);
    }

    /**
     * Get all objects of a given class.
     */
    public Collection<WmiObject> getObjectsOfType(String className) {
        // Callers get the cached collection itself, shared between calls, not a copy.
        synchronized (objectsCache) {
            Collection<WmiObject> obs = objectsCache.get(className);
            if (obs == null) {
                obs = getObjects(classNameMap.get(className));
                if (obs == null) {
                    obs = new HashSet<WmiObject>();
                }
                objectsCache.put(className, obs);
            }
            return obs;
        }
    }

    public boolean isClientOS() {
        if (hasClientOS == null) {
            hasClientOS = false;
            // With several Win32_OperatingSystem objects, the last one iterated decides the
            // result. The result is computed once and then reused.
            for (WmiObject ob : getObjectsOfType("Win32_OperatingSystem")) {
                hasClientOS = ClassifyUtil.isClientOS(ob.getPropertyValue("Name"));
            }
        }
        return hasClientOS;
    }

    /**
     *
     * Returns a unique String for this WmiCache by using the MAC addresses found in Win32_NetworkAdapters.
     *
     * @return a unique String for this WmiCache.
     */
    public String getUniqueID() {
        // The ID is computed once per instance and then reused.
        if (uniqueID == null) {
            Set<String> allMACAddresses = new TreeSet<String>();
            Set<String> validMACAddresses = new TreeSet<String>();

            //Extract valid MAC addresses, where we discard the ones that does not have a PNPDeviceID or where the address is invalid or blacklisted.
            for (WmiObject ob : getObjectsOfType("Win32_NetworkAdapter")) {
                String macAddress = ob.getPropertyValue("MACAddress");
                if (macAddress == null || macAddress.isEmpty()) continue;
                macAddress = macAddress.toLowerCase();
                allMACAddresses.add(macAddress);
                String pnpDeviceId = ob.getPropertyValue("PNPDeviceID");
                if (pnpDeviceId == null || pnpDeviceId.toLowerCase().startsWith("root\\")) //Skip virtual devices.
                    continue;

                if (MACAddressValidator.get().isValidAndNotBlackListed(macAddress)) {
                    validMACAddresses.add(macAddress);
                }
            }

            // Win32_NetworkAdapterConfiguration is consulted only when the adapters yielded no
            // valid MAC, and it has no PNPDeviceID filter.
            if (validMACAddresses.size() <= 0) {
                //No valid MAC Address could be found under Win32_NetworkAdapter, try with Win32_NetworkAdapterConfiguration also since MAC addresses are also found here
                for (WmiObject ob : getObjectsOfType("Win32_NetworkAdapterConfiguration")) {
                    String macAddress = ob.getPropertyValue("MACAddress");
                    if (macAddress == null || macAddress.isEmpty()) continue;
                    macAddress = macAddress.toLowerCase();
                    allMACAddresses.add(macAddress);
                    if (MACAddressValidator.get().isValidAndNotBlackListed(macAddress)) {
                        validMACAddresses.add(macAddress);
                    }
                }
            }

            // On client OSes, WAN miniport MACs are dropped, but only if that still leaves at
            // least one MAC.
            if (isClientOS()) {
                Set<String> filtered = validMACAddresses.stream().filter(m -> !MACAddressValidator.get().isWanMiniPort(m)).collect(Collectors.toSet());
                if (!filtered.isEmpty()) {
                    // We have valid MAC without WAN miniports.
                    validMACAddresses.retainAll(filtered);
                }
            }

            if (validMACAddresses.size() == 0) {
                //Still no valid MAC address to use
                log.warn(
                    "Could not find any MAC address to use towards instanceID, amongst "
                        + getObjectsOfType("Win32_NetworkAdapter").size()
                        + " Win32_NetworkAdapters. MAC addresses: " + allMACAddresses
                );
                // The last resort is the MACs bound to the host name, or else to its IP, prefixed
                // with the host name. The call throws if neither has an entry.
                Map<String, Collection<String>> ipToMACs = WmiCacheUtil.getIpMacMap(this);
                Collection<String> macs = ipToMACs.get(host);
                if (macs == null && hostIP != null) macs = ipToMACs.get(hostIP);
                if (macs == null)
                    throw new RuntimeException(
                        "Could not find any way to build a reliable unique ID for target '"
                            + host
                            + "'. Target is missing MAC addresses information which should be present."
                    );
                if (!macs.isEmpty()) {
                    uniqueID = host + "." + macs.toString();
                } else {
                    uniqueID = host + "." + allMACAddresses.toString();
                }
            } else {
                // TreeSet keeps the MACs sorted and lowercased, so adapter order doesn't change
                // the ID, e.g. "[aa…, bb…]".
                uniqueID = validMACAddresses.toString();
            }

            // Adding SerialNumber if present
            Collection<WmiObject> biosObjects = getObjectsOfType("Win32_BIOS");
            for (WmiObject obj: biosObjects) {
                String serialNumber = obj.getPropertyValue("SerialNumber");
                if (serialNumber == null) continue;
                // Placeholder serials containing "serial number" in any case are skipped. Each
                // usable BIOS serial is prefixed, e.g. "ABC123-[...]".
                if (! serialNumber.toLowerCase().contains("serial number")) {
                    // Save results when SerialNumber contains a otherwise valid value
                    uniqueID = serialNumber + "-" + uniqueID;
                }
            }
        }
        return uniqueID;
    }

    /**
     * After deserialization the transient lookup maps are rebuilt from the objects map.
     */
    private Object readResolve() {
        // Transient fields come back null after deserialization and their initializers don't run,
        // so the lookup maps are rebuilt here from the persisted objects.
        classNameMap = new HashMap<String, Collection<SWbemObject>>();
        if (associatorCache == null) {
            associatorCache = new AssociatorCache();
        }

        if (objectsBySplitPath == null) {
            objectsBySplitPath = new HashMap<SplitPath, SWbemObject>();
        }

        // When two stored objects share a SplitPath, the later one overwrites the earlier one in
        // objectsBySplitPath, while both are added to classNameMap.
        for (SWbemObject ob : objects.values()) {
            addToMap(ob);
            objectsBySplitPath.put(ob.getSplitPath(), ob);
        }

        if (objectsCache == null) {
            objectsCache = new HashMap<String, Collection<WmiObject>>();
        }

        if (wmiAttributeValueCache == null) {
            wmiAttributeValueCache = new WmiAttributeValueCache();
        }

        // queryMap is not kept on a deserialized cache.
        queryMap = null;

        return this;
    }

    /**
     * Returns whether to ignore certificates in the Personal store.
     * @return Whether to ignore certificates in the Personal store.
     */
    public boolean getIgnoreCertificatesPersonalStore() {
        return ignoreCertificatesPersonalStore;
    }

    public void setIgnoreCertificatesPersonalStore(boolean ignoreCertificatesPersonalStore) {
        this.ignoreCertificatesPersonalStore = ignoreCertificatesPersonalStore;
    }

    private static class AssociatorCache {
        Map<String, Map<SplitPath, Set<WmiObject>>> map = new HashMap<String, Map<SplitPath, Set<WmiObject>>>();
        /**
         * For each association class, a from-path maps to the to-objects grouped by their class
         * name. This allows filtering by other class without a scan.
         */
        Map<String, Map<SplitPath, Map<String, Set<WmiObject>>>> mapByOtherClass = new HashMap<String, Map<SplitPath, Map<String, Set<WmiObject>>>>(); //Key: association class

        public void addElement(String associationClassName, SplitPath from, WmiObject toObject) {
            Map<SplitPath, Set<WmiObject>> subMap = map.get(associationClassName);
            if (subMap == null) {
                subMap = new HashMap<SplitPath, Set<WmiObject>>();
                map.put(associationClassName, subMap);
            }
            Set<WmiObject> objects = subMap.get(from);
            if (objects == null) {
                objects = new HashSet<WmiObject>();
                subMap.put(from, objects);
            }
            objects.add(toObject);

            Map<SplitPath, Map<String, Set<WmiObject>>> subMap2 = mapByOtherClass.get(associationClassName);
            if (subMap2 == null) {
                subMap2 = new HashMap<SplitPath, Map<String, Set<WmiObject>>>();
                mapByOtherClass.put(associationClassName, subMap2);
            }
            Map<String, Set<WmiObject>> subOject2 = subMap2.get(from);
            if (subOject2 == null) {
                subOject2 = new HashMap<String, Set<WmiObject>>();
                subMap2.put(from, subOject2);
            }
            Set<WmiObject> objects2 = subOject2.get(toObject.getClassName());
            if (objects2 == null) {
                objects2 = new HashSet<WmiObject>();
                subOject2.put(toObject.getClassName(), objects2);
            }
            objects2.add(toObject);
        }

        public Set<WmiObject> getOtherEnds(String associationClassName, SplitPath from, String otherClassName) {
            // A null otherClassName returns all other ends. Missing entries give a new empty set,
            // never null.
            if (otherClassName == null) {
                Map<SplitPath, Set<WmiObject>> subMap = map.get(associationClassName);
                if (subMap == null) {
                    return new HashSet<WmiObject>();
                }
                Set<WmiObject> objects = subMap.get(from);
                if (objects == null) {
                    return new HashSet<WmiObject>();
                }
                return objects;
            } else {
                Map<SplitPath, Map<String, Set<WmiObject>>> subMap2 = mapByOtherClass.get(associationClassName);
                if (subMap2 == null) {
                    return new HashSet<WmiObject>();
                }
                Map<String, Set<WmiObject>> subObject2 = subMap2.get(from);
                if (subObject2 == null) {
                    return new HashSet<WmiObject>();
                }
                Set<WmiObject> objects2 = subObject2.get(otherClassName);
                if (objects2 == null) {
                    return new HashSet<WmiObject>();
                }
                return objects2;
            }
        }

        public boolean isCached(String className) {
            if (map.get(className) != null) {
                return true;
            }
            return false;
        }

        public void clear() {
            map.clear();
            mapByOtherClass.clear();
        }
    }
}
