/*
 * Builds a map from each IP address to the set of MAC addresses that carry it, for
 * WmiCache.getUniqueID to use when no usable MAC is found directly. The first pass follows each
 * Win32_NetworkAdapter through the Win32_NetworkAdapterSetting association to its settings objects
 * and reads their IPAddress arrays. Only if that yields nothing does it read MAC and IP pairs from
 * Win32_NetworkAdapterConfiguration objects.
 */
package com.fennerix.discovery.probe.wmi;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class WmiCacheUtil {

    public static Map<String, Collection<String>> getIpMacMap(WmiCache cache) {
        Map<String, Collection<String>> map = new HashMap<>();

        Collection<WmiObject> networkAdapters = cache.getObjectsOfType("Win32_NetworkAdapter");
        for (WmiObject adapter : networkAdapters) {
            String mac = adapter.getPropertyValue("MACAddress");
            if (mac == null || mac.isEmpty()) {
                continue;
            }

            // A null other class name returns objects of any class at the Setting end; the
            // association cache for this class is built on the first such call.
            Collection<WmiObject> settings = cache.getAssociatiorsOf("Win32_NetworkAdapterSetting", null, adapter, "Element", "Setting");
            for (WmiObject setting : settings) {
                if (setting.getPropertyValue("IPAddress") == null) {
                    continue;
                }

                Collection<String> ipAddresses = setting.getPropertyValueAsArray("IPAddress");
                for (String ipAddress : ipAddresses) {
                    // When two adapters share an IP, both MACs end up in the same set.
                    Collection<String> macs = map.get(ipAddress);
                    if (macs == null) {
                        macs = new HashSet<>();
                    }

                    macs.add(mac);
                    map.put(ipAddress, macs);
                }
            }
        }

        // The fallback runs only when the first pass found no IP at all, so the two sources are
        // never merged.
        if (!map.isEmpty()) {
            return map;
        }

        // Fallback to the settings stored on Win32_NetworkAdapterConfiguration.
        Collection<WmiObject> networkAdapterConfigs = cache.getObjectsOfType("Win32_NetworkAdapterConfiguration");
        for (WmiObject config : networkAdapterConfigs) {
            String mac = config.getPropertyValue("MACAddress");
            if (mac == null || mac.isEmpty() || config.getPropertyValue("IPAddress") == null) {
                continue;
            }

            Collection<String> ipAddresses = config.getPropertyValueAsArray("IPAddress");
            for (String ipAddress : ipAddresses) {
                Collection<String> macs = map.get(ipAddress);
                if (macs == null) {
                    macs = new HashSet<>();
                }

                macs.add(mac);
                map.put(ipAddress, macs);
            }
        }

        return map;
    }
}
