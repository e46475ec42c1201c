package com.selsaren.util.impl;

import java.util.Map;

/**
 * Utilities on classes.
 */
public class QfsClass {

	/** The wrapper of each primitive type. */
	private static final Map<Class<?>, Class<?>> WRAPPERS = Map.of(
			boolean.class, Boolean.class,
			byte.class, Byte.class,
			char.class, Character.class,
			short.class, Short.class,
			int.class, Integer.class,
			long.class, Long.class,
			float.class, Float.class,
			double.class, Double.class,
			void.class, Void.class);

	private QfsClass() {}

	/**
	 * Casts an object to the type the caller expects, for generic types that a plain cast cannot
	 * express without a warning.
	 *
	 * @param <T> the expected type
	 * @param object the object
	 * @return the same object
	 */
	@SuppressWarnings("unchecked")
	public static <T> T cast(final Object object) {
		return (T) object;
	}

	/**
	 * Returns the wrapper class of a primitive class, or the class itself if it is not primitive.
	 *
	 * @param clazz the class
	 * @return the wrapper class
	 */
	public static Class<?> primitiveToWrapper(final Class<?> clazz) {
		return clazz != null && clazz.isPrimitive() ? WRAPPERS.get(clazz) : clazz;
	}

}
