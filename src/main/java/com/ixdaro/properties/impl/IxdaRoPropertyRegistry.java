package com.ixdaro.properties.impl;

import com.ixdaro.properties.IIxdaRoPropertyRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe {@link IIxdaRoPropertyRegistry} holding the values in memory.
 */
public class IxdaRoPropertyRegistry implements IIxdaRoPropertyRegistry {

	/** The values, by property. */
	protected final Map<IxdaRoProperty, Object> values = new ConcurrentHashMap<>();

	@Override
	public String getString(final IxdaRoProperty prop, final String defaultValue) {
		return get(prop, String.class, defaultValue);
	}

	@Override
	public String getRequiredString(final IxdaRoProperty prop) {
		return getRequired(prop, String.class);
	}

	@Override
	public boolean getBoolean(final IxdaRoProperty prop, final boolean defaultValue) {
		return get(prop, Boolean.class, defaultValue);
	}

	@Override
	public boolean getRequiredBoolean(final IxdaRoProperty prop) {
		return getRequired(prop, Boolean.class);
	}

	@Override
	public int getInteger(final IxdaRoProperty prop, final int defaultValue) {
		return get(prop, Integer.class, defaultValue);
	}

	@Override
	public int getRequiredInteger(final IxdaRoProperty prop) {
		return getRequired(prop, Integer.class);
	}

	@Override
	public double getDouble(final IxdaRoProperty prop, final double defaultValue) {
		return get(prop, Double.class, defaultValue);
	}

	@Override
	public double getRequiredDouble(final IxdaRoProperty prop) {
		return getRequired(prop, Double.class);
	}

	@Override
	public long getLong(final IxdaRoProperty prop, final long defaultValue) {
		return get(prop, Long.class, defaultValue);
	}

	@Override
	public long getRequiredLong(final IxdaRoProperty prop) {
		return getRequired(prop, Long.class);
	}

	@Override
	public void set(final IxdaRoProperty prop, final Object value) {
		if (value == null) {
			clear(prop);
		} else {
			values.put(prop, prop.convert(value));
		}
	}

	@Override
	public void clear(final IxdaRoProperty prop) {
		values.remove(prop);
	}

	/**
	 * Reads a value, checking that the property has the requested type.
	 *
	 * @param prop the property
	 * @param type the requested type
	 * @param defaultValue the value returned when the property is not set
	 * @return the value
	 */
	protected <T> T get(final IxdaRoProperty prop, final Class<T> type, final T defaultValue) {
		if (prop.getType() != type) {
			throw new IllegalArgumentException("The property " + prop.getKey() + " is of type "
					+ prop.getType().getSimpleName() + ", not " + type.getSimpleName());
		}
		final Object value = values.get(prop);
		return value == null ? defaultValue : type.cast(value);
	}

	/**
	 * Reads a value that must be set.
	 *
	 * @param prop the property
	 * @param type the requested type
	 * @return the value
	 * @throws IllegalStateException if the property is not set
	 */
	protected <T> T getRequired(final IxdaRoProperty prop, final Class<T> type) {
		final T value = get(prop, type, null);
		if (value == null) {
			throw new IllegalStateException("The required property " + prop.getKey() + " is not set");
		}
		return value;
	}

}
