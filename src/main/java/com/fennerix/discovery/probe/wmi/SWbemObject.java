/*
 * Holds one WMI object as its path, class name and raw text, plus the model element it is mapped
 * to. Equality and hashing go through a SplitPath built lazily from the path. As a result, paths
 * that differ only in letter case, a dot-free UNC server name or key order compare equal.
 */
package com.fennerix.discovery.probe.wmi;

import com.fennerix.cim.core.coreelements.ManagedElement;

public class SWbemObject {

	private String path = null;
	private String objectAsText = null;
	protected transient String className = null;
	protected transient ManagedElement managedElement;
	protected transient SplitPath splitPath;

	protected String internString(String s) {
		return s.intern();
	}

	/**
	 * Rejects a null path or class name, and a null or empty text, with IllegalArgumentException.
	 */
	public SWbemObject(String path, String className, String objectAsText) {
		super();
		if (path == null) {
			throw new IllegalArgumentException("path can not be null");
		}
		this.path = path;

		if (className == null) {
			throw new IllegalArgumentException("className can not be null");
		}
		this.className = className;

		if (objectAsText == null || objectAsText.isEmpty()) {
			throw new IllegalArgumentException("object text can not be null or empty");
		}
		this.objectAsText = objectAsText;
	}

	@Override
	public boolean equals(Object obj) {

		if (obj == this) {
			return true;
		}

		if (obj instanceof SWbemObject) {
			SWbemObject wo = (SWbemObject) obj;
			return getSplitPath().equals(wo.getSplitPath());
		}

		return false;
	}

	public String getClassName() {
		return className;
	}

	public ManagedElement getManagedElement() {
		return managedElement;
	}

	public String getObjectAsText() {
		return objectAsText;
	}

	public String getPath() {
		return path;
	}

	public SplitPath getSplitPath() {
		if (splitPath == null) {
			splitPath = new SplitPath(path);
		}
		return splitPath;
	}

	@Override
	public int hashCode() {
		return getSplitPath().hashCode();
	}

	/**
	 * managedElement stays null until set here; HyperVUtil skips objects whose element is not of
	 * the expected type.
	 */
	public void setManagedElement(ManagedElement managedElement) {
		this.managedElement = managedElement;
	}

	@Override
	public String toString() {
		return path;
	}

}
