// Stand-in for the program that loads the plug-in: an option set to a value, carried by a
// credential or handed with a found target.
package com.fennerix.discovery;

public class Option<T> {
	private final OptionDef<T> def;
	private final T value;

	Option(OptionDef<T> def, T value) {
		this.def = def;
		this.value = value;
	}

	public OptionDef<T> getDef() {
		return def;
	}

	public T getValue() {
		return value;
	}

	@Override
	public String toString() {
		return def.getName() + "=" + value;
	}
}
