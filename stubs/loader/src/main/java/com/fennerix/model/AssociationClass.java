// Stand-in for the program that loads the plug-in: an association of its model.
package com.fennerix.model;

/**
 * An association between two elements, each end named by its CIM role (for example Antecedent
 * and Dependent). Subclasses are the associations callers name by type.
 */
public class AssociationClass {

	private final String name;
	private final String role1;
	private final ElementClass end1;
	private final String role2;
	private final ElementClass end2;

	public AssociationClass(String name, String role1, ElementClass end1, String role2, ElementClass end2) {
		if (end1 == null || end2 == null)
			throw new IllegalArgumentException(name + ": an association needs two ends");
		this.name = name;
		this.role1 = role1;
		this.end1 = end1;
		this.role2 = role2;
		this.end2 = end2;
	}

	/** For subclasses: the association is named after its class. */
	protected AssociationClass(String role1, ElementClass end1, String role2, ElementClass end2) {
		this(null, role1, end1, role2, end2);
	}

	public String getName() {
		return name != null ? name : getClass().getSimpleName();
	}

	public ElementClass getEnd1() {
		return end1;
	}

	public ElementClass getEnd2() {
		return end2;
	}

	/** The element playing the role, or null if neither end has it. */
	public ElementClass getEnd(String role) {
		if (role1.equals(role))
			return end1;
		if (role2.equals(role))
			return end2;
		return null;
	}

	/** The role the element plays here, or null if it is no end of this association. */
	public String getRole(ElementClass element) {
		if (end1 == element)
			return role1;
		if (end2 == element)
			return role2;
		return null;
	}

	/** The end that is not the given element, or null if the element is no end of this one. */
	public ElementClass getOtherEnd(ElementClass element) {
		if (end1 == element)
			return end2;
		if (end2 == element)
			return end1;
		return null;
	}

	@Override
	public String toString() {
		return getName() + "(" + role1 + "=" + end1.getInstanceID() + ", " + role2 + "=" + end2.getInstanceID() + ")";
	}
}
