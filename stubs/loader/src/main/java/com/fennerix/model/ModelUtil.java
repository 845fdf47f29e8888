// Stand-in for the program that loads the plug-in: finds the typed properties of model elements.
package com.fennerix.model;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A typed property of an element class is an instance field of the class or of one of its
 * superclasses below {@link ElementClass}; its name is the CIM name with the first letter lowered
 * (InstanceID is instanceID).
 */
public class ModelUtil {

	private static final Map<Class<?>, Map<String, Field>> properties = new ConcurrentHashMap<>();

	private static Map<String, Field> properties(Class<?> type) {
		return properties.computeIfAbsent(type, t -> {
			Map<String, Field> fields = new LinkedHashMap<>();
			for (Class<?> c = t; c != null && c != ElementClass.class && c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
						f.setAccessible(true);
						fields.putIfAbsent(f.getName(), f);
					}
				}
			}
			return Collections.unmodifiableMap(fields);
		});
	}

	/** The type of the property, or null if the class has no property of that name. */
	public static Class<?> getPropertyType(Class<?> type, String name) {
		Field f = properties(type).get(name);
		return f != null ? f.getType() : null;
	}

	/** The element type of a List or Set property, else null. */
	public static Class<?> getGenericPropertyType(Class<?> type, String name) {
		Field f = properties(type).get(name);
		if (f == null || !(f.getGenericType() instanceof ParameterizedType))
			return null;
		Type[] args = ((ParameterizedType) f.getGenericType()).getActualTypeArguments();
		return args.length == 1 && args[0] instanceof Class ? (Class<?>) args[0] : null;
	}

	public static Collection<String> getAllPropertyNames(Class<?> type) {
		return properties(type).keySet();
	}

	public static Object getProperty(ElementClass element, String name) {
		Field f = field(element, name);
		try {
			return f.get(element);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sets the property through its setter, so the element sees the change, or through its field
	 * when it has no setter.
	 * @throws IllegalArgumentException if there is no such property or the value does not fit it
	 */
	public static void setProperty(ElementClass element, String name, Object value) {
		Field f = field(element, name);
		if (value != null && !f.getType().isInstance(value))
			throw new IllegalArgumentException(element.getClass().getSimpleName() + "." + name + " is " + f.getType().getSimpleName() + ", not " + value.getClass().getSimpleName());
		try {
			Method setter = null;
			try {
				setter = element.getClass().getMethod("set" + Character.toUpperCase(name.charAt(0)) + name.substring(1), f.getType());
			} catch (NoSuchMethodException e) {
				f.set(element, value);
			}
			if (setter != null)
				setter.invoke(element, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field field(ElementClass element, String name) {
		Field f = properties(element.getClass()).get(name);
		if (f == null)
			throw new IllegalArgumentException(element.getClass().getSimpleName() + " has no property " + name);
		return f;
	}

	/** The format of dates kept as text in the model: ISO 8601 in UTC, for example 2021-03-04T05:06:07.000Z. */
	public static DateFormat getDateFormat() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}
}
