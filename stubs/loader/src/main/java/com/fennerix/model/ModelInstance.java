// Stand-in for the program that loads the plug-in: the model a probe fills.
package com.fennerix.model;

import java.util.Set;

/**
 * A model: the elements a probe found and the associations between them.
 */
public interface ModelInstance {

	/** Called by an element's constructor. */
	void addElement(ElementClass element);

	/** Removes the element and every association it takes part in. */
	void removeElement(ElementClass element);

	/** The element of the type (or a subtype) with this instance ID, or null. */
	<T extends ElementClass> T getElement(Class<T> type, String instanceID);

	/**
	 * The elements of the type or a subtype, in the order they were added, as a set of the type or
	 * of one of its supertypes.
	 */
	<T extends ElementClass> Set<T> getElements(Class<? extends T> type);

	Set<ElementClass> getElements();

	/** Called when an element's instance ID changes. */
	void instanceIDChanged(ElementClass element, String oldID);

	void addAssociation(AssociationClass association);

	void removeAssociation(AssociationClass association);

	Set<AssociationClass> getAssociations();
}
