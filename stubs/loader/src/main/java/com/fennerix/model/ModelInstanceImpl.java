// Stand-in for the program that loads the plug-in: its plain model and the model check.
package com.fennerix.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A model that keeps its elements and associations in the order they were added and finds
 * elements by looking through them.
 */
public class ModelInstanceImpl implements ModelInstance {

	private final Set<ElementClass> elements = new LinkedHashSet<>();
	private final Set<AssociationClass> associations = new LinkedHashSet<>();
	private final Map<String, ElementClass> contextElements = new LinkedHashMap<>();

	@Override
	public void addElement(ElementClass element) {
		elements.add(element);
	}

	@Override
	public void removeElement(ElementClass element) {
		if (!elements.remove(element))
			return;
		for (AssociationClass a : new ArrayList<>(element.getAssociations()))
			element.unlink(a);
		contextElements.values().remove(element);
	}

	@Override
	public <T extends ElementClass> T getElement(Class<T> type, String instanceID) {
		if (instanceID == null)
			return null;
		for (ElementClass e : elements)
			if (type.isInstance(e) && instanceID.equals(e.getInstanceID()))
				return type.cast(e);
		return null;
	}

	@Override
	public <T extends ElementClass> Set<T> getElements(Class<? extends T> type) {
		Set<T> result = new LinkedHashSet<>();
		for (ElementClass e : elements)
			if (type.isInstance(e))
				result.add(type.cast(e));
		return result;
	}

	@Override
	public Set<ElementClass> getElements() {
		return Collections.unmodifiableSet(elements);
	}

	@Override
	public void instanceIDChanged(ElementClass element, String oldID) {
	}

	@Override
	public void addAssociation(AssociationClass association) {
		associations.add(association);
	}

	@Override
	public void removeAssociation(AssociationClass association) {
		associations.remove(association);
	}

	@Override
	public Set<AssociationClass> getAssociations() {
		return Collections.unmodifiableSet(associations);
	}

	/** Marks the element as the one the probe knows by this context ID (for example "main"). */
	public void setElementByContextId(ElementClass element, String contextId) {
		contextElements.put(contextId, element);
	}

	/**
	 * The element known by this context ID if it is of the type; with create, one made of the type
	 * and marked when there is none.
	 */
	public <T extends ElementClass> T getElementByContextId(Class<T> type, String contextId, boolean create) {
		ElementClass e = contextElements.get(contextId);
		if (type.isInstance(e))
			return type.cast(e);
		if (!create)
			return null;
		try {
			T created = type.getConstructor(ModelInstance.class).newInstance(this);
			setElementByContextId(created, contextId);
			return created;
		} catch (ReflectiveOperationException ex) {
			throw new IllegalArgumentException("Cannot create " + type.getName(), ex);
		}
	}

	/**
	 * Checks the model: every element has an instance ID, and both ends of every association are
	 * elements of the model.
	 * @throws IllegalStateException naming each fault found
	 */
	public static void validate(ModelInstance model) {
		List<String> faults = new ArrayList<>();
		Set<ElementClass> elements = model.getElements();
		for (ElementClass e : elements) {
			String id = e.getInstanceID();
			if (id == null || id.trim().isEmpty())
				faults.add(e.getClass().getSimpleName() + " without instance ID");
		}
		for (AssociationClass a : model.getAssociations()) {
			if (!elements.contains(a.getEnd1()) || !elements.contains(a.getEnd2()))
				faults.add(a + " has an end that is not in the model");
		}
		if (!faults.isEmpty())
			throw new IllegalStateException("Invalid model: " + String.join("; ", faults));
	}
}
