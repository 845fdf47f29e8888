// Stand-in for the program that loads the plug-in: the base of every element of its model.
package com.fennerix.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * An element of a model: it joins the model it is created with and keeps its custom attributes
 * and the associations it takes part in. Typed properties are the fields of its subclasses.
 */
public abstract class ElementClass {

	private final ModelInstance model;
	private final Map<String, Object> customAttributes = new LinkedHashMap<>();
	private final Set<AssociationClass> associations = new LinkedHashSet<>();

	protected ElementClass(ModelInstance model) {
		this.model = model;
		if (model != null)
			model.addElement(this);
	}

	public abstract String getInstanceID();

	/** Tells the model that the instance ID changed, so it finds the element under the new one. */
	protected void instanceIDChanged(String oldID) {
		if (model != null)
			model.instanceIDChanged(this, oldID);
	}

	public Object getCustomAttribute(String name) {
		return customAttributes.get(name);
	}

	/** A null value removes the attribute. */
	public void setCustomAttribute(String name, Object value) {
		if (value == null)
			customAttributes.remove(name);
		else
			customAttributes.put(name, value);
	}

	public Object getProperty(String name) {
		return ModelUtil.getProperty(this, name);
	}

	public void setProperty(String name, Object value) {
		ModelUtil.setProperty(this, name, value);
	}

	public Set<AssociationClass> getAssociations() {
		return Collections.unmodifiableSet(associations);
	}

	public <A extends AssociationClass> Set<A> getAssociations(Class<A> type) {
		Set<A> result = new LinkedHashSet<>();
		for (AssociationClass a : associations)
			if (type.isInstance(a))
				result.add(type.cast(a));
		return result;
	}

	/** The associations between this element and the other one. */
	public Set<AssociationClass> getAssociationsWith(ElementClass other) {
		Set<AssociationClass> result = new LinkedHashSet<>();
		for (AssociationClass a : associations)
			if (a.getOtherEnd(this) == other)
				result.add(a);
		return result;
	}

	/** The associations of the given type in which this element plays the given role. */
	protected <A extends AssociationClass> Set<A> getAssociations(Class<A> type, String role) {
		Set<A> result = new LinkedHashSet<>();
		for (A a : getAssociations(type))
			if (a.getEnd(role) == this)
				result.add(a);
		return result;
	}

	/** Links both ends through the association and records it in the model. */
	protected void addAssociation(AssociationClass association) {
		association.getEnd1().associations.add(association);
		association.getEnd2().associations.add(association);
		if (model != null)
			model.addAssociation(association);
	}

	/**
	 * Adds the association after dropping those of the same name in which this element plays the
	 * same role, so this element has at most one of them.
	 */
	protected void setAssociation(AssociationClass association) {
		String role = association.getRole(this);
		for (AssociationClass a : new LinkedHashSet<>(associations))
			if (a.getName().equals(association.getName()) && role.equals(a.getRole(this)))
				unlink(a);
		addAssociation(association);
	}

	/** Removes the association from both ends and from the model. */
	void unlink(AssociationClass association) {
		association.getEnd1().associations.remove(association);
		association.getEnd2().associations.remove(association);
		if (model != null)
			model.removeAssociation(association);
	}
}
