// Stand-in for the program that loads the plug-in: the model a scan fills.
package com.fennerix.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A model that, with caching on, also keeps its elements by class and instance ID, so finding an
 * element of a class by its ID is a lookup.
 */
public class CachingModelInstanceImpl extends ModelInstanceImpl {

	private Map<Class<?>, Map<String, ElementClass>> byClassAndID;

	public CachingModelInstanceImpl(boolean caching) {
		byClassAndID = caching ? new HashMap<>() : null;
	}

	/** Drops the lookup once the model is built; finding elements then looks through them. */
	public void freeMemory() {
		byClassAndID = null;
	}

	@Override
	public void addElement(ElementClass element) {
		super.addElement(element);
		index(element);
	}

	@Override
	public void removeElement(ElementClass element) {
		super.removeElement(element);
		unindex(element, element.getInstanceID());
	}

	@Override
	public void instanceIDChanged(ElementClass element, String oldID) {
		unindex(element, oldID);
		index(element);
	}

	@Override
	public <T extends ElementClass> T getElement(Class<T> type, String instanceID) {
		if (byClassAndID == null || instanceID == null)
			return super.getElement(type, instanceID);
		Map<String, ElementClass> ids = byClassAndID.get(type);
		ElementClass e = ids != null ? ids.get(instanceID) : null;
		if (e != null)
			return type.cast(e);
		// Elements of subclasses are kept under their own class.
		for (Map.Entry<Class<?>, Map<String, ElementClass>> entry : byClassAndID.entrySet()) {
			if (entry.getKey() != type && type.isAssignableFrom(entry.getKey())) {
				e = entry.getValue().get(instanceID);
				if (e != null)
					return type.cast(e);
			}
		}
		return null;
	}

	private void index(ElementClass element) {
		if (byClassAndID != null && element.getInstanceID() != null)
			byClassAndID.computeIfAbsent(element.getClass(), c -> new HashMap<>()).putIfAbsent(element.getInstanceID(), element);
	}

	private void unindex(ElementClass element, String id) {
		if (byClassAndID == null || id == null)
			return;
		Map<String, ElementClass> ids = byClassAndID.get(element.getClass());
		if (ids != null && ids.remove(id, element)) {
			// Another element of the class may carry the same ID.
			for (ElementClass other : getElements()) {
				if (other.getClass() == element.getClass() && id.equals(other.getInstanceID())) {
					ids.put(id, other);
					break;
				}
			}
		}
	}
}
