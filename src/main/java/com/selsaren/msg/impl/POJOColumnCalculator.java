package com.selsaren.msg.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.msg.IColumnCalculator;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads a column from a plain Java object: its getter named after the column (<code>getX</code> or
 * <code>isX</code>), or else its field of that name.
 */
public class POJOColumnCalculator implements IColumnCalculator<Object> {

	/** The name of the computed column */
	protected final String columnName;

	/** The accessor of the column, by class of object */
	protected final Map<Class<?>, Accessor> accessors = new ConcurrentHashMap<>();

	/**
	 * Constructor.
	 *
	 * @param columnName the name of the computed column, the name of a property of the objects
	 */
	public POJOColumnCalculator(final String columnName) {
		this.columnName = columnName;
	}

	@Override
	public String getColumnName() {
		return this.columnName;
	}

	@Override
	public Object compute(final IColumnCalculationContext<Object> context) {
		final Object pojo = context.getContext();
		if (pojo == null) {
			return null;
		}
		try {
			return this.accessors.computeIfAbsent(pojo.getClass(), this::findAccessor).read(pojo);
		} catch (IllegalAccessException | InvocationTargetException e) {
			throw new IxdaRoRuntimeException("Could not read the property " + this.columnName + " of " + pojo, e);
		}
	}

	/**
	 * @param clazz the class of the objects
	 * @return the accessor of the column in the objects of the class
	 */
	protected Accessor findAccessor(final Class<?> clazz) {
		final String suffix = Character.toUpperCase(this.columnName.charAt(0)) + this.columnName.substring(1);
		for (final String prefix : new String[] {"get", "is"}) {
			try {
				final Method getter = clazz.getMethod(prefix + suffix);
				return getter::invoke;
			} catch (NoSuchMethodException e) {
				// try the next form
			}
		}
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				final Field field = c.getDeclaredField(this.columnName);
				field.setAccessible(true);
				return field::get;
			} catch (NoSuchFieldException e) {
				// try the super class
			}
		}
		throw new IxdaRoRuntimeException("No property " + this.columnName + " in " + clazz.getName());
	}

	/** Reads a property of an object. */
	@FunctionalInterface
	protected interface Accessor {

		Object read(Object pojo) throws IllegalAccessException, InvocationTargetException;
	}

}
