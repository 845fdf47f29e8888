/*
 * Indexes WmiObjects by class name, attribute name and attribute value, so objects with a given
 * value can be found without scanning. Class and attribute names match exactly, while values match
 * case-insensitively. Lookups never return null.
 */
package com.fennerix.discovery.probe.wmi;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

public class WmiAttributeValueCache {

	private class AttributeNameCache {
		/**
		 * Values map to sets, so an object added twice under one value is kept once, by WmiObject
		 * equality. A null value cannot be stored, because the case-insensitive comparator cannot
		 * compare it.
		 */
		private Map<String, Collection<WmiObject>> valueCache = new TreeMap<String, Collection<WmiObject>>(
				String.CASE_INSENSITIVE_ORDER);

		public void addObject(String value, WmiObject object) {
			Collection<WmiObject> woc = valueCache.get(value);
			if (woc == null) {
				woc = new HashSet<WmiObject>();
				valueCache.put(value, woc);
			}
			woc.add(object);
		}

		/**
		 * Returns the stored set itself when present; otherwise it returns a fresh empty set that
		 * is not kept.
		 */
		public Collection<WmiObject> getObjects(String value) {
			Collection<WmiObject> objects = valueCache.get(value);
			if (objects != null) {
				return objects;
			}
			return new HashSet<WmiObject>();
		}
	}

	private class ClassNameCache {
		private Map<String, AttributeNameCache> nameCache = new HashMap<String, AttributeNameCache>();

		public void addObject(String attributeName, String value, WmiObject object) {
			AttributeNameCache nc = nameCache.get(attributeName);
			if (nc == null) {
				nc = new AttributeNameCache();
				nameCache.put(attributeName, nc);
			}
			nc.addObject(value, object);
		}

		/**
		 * True once any value has been added for the attribute, which tells "not indexed" apart
		 * from "indexed, no match".
		 */
		public boolean containsCache(String attributeName) {
			AttributeNameCache nc = nameCache.get(attributeName);
			if (nc != null) {
				return true;
			}
			return false;
		}

		public Collection<WmiObject> getObjects(String attributeName, String value) {
			AttributeNameCache nc = nameCache.get(attributeName);
			if (nc == null) {
				nc = new AttributeNameCache();
			}
			return nc.getObjects(value);
		}
	}

	private Map<String, ClassNameCache> classCache = new HashMap<String, ClassNameCache>();

	public void addObject(String className, String attributeName, String attributeValue, WmiObject object) {
		ClassNameCache cn = classCache.get(className);
		if (cn == null) {
			cn = new ClassNameCache();
			classCache.put(className, cn);
		}
		cn.addObject(attributeName, attributeValue, object);
	}

	public boolean containsCache(String className, String attributeName) {
		ClassNameCache cn = classCache.get(className);
		if (cn == null) {
			return false;
		}
		return cn.containsCache(attributeName);
	}

	public Collection<WmiObject> getObjects(String className, String attributeName, String attributeValue) {
		ClassNameCache cn = classCache.get(className);
		if (cn == null) {
			// An unknown class gets a throwaway cache, so the result is an empty set and nothing
			// is stored.
			cn = new ClassNameCache();
		}
		return cn.getObjects(attributeName, attributeValue);
	}

}
