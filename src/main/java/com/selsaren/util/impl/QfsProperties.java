package com.selsaren.util.impl;

import java.util.Properties;

/**
 * Utilities on {@link Properties}.
 */
public class QfsProperties {

	private QfsProperties() {}

	/**
	 * Copies properties, defaults included, so that changes to the copy do not reach the original.
	 *
	 * @param properties the properties, may be {@code null}
	 * @return the copy, or {@code null} for {@code null} properties
	 */
	public static Properties clone(final Properties properties) {
		if (properties == null) {
			return null;
		}
		final Properties copy = new Properties();
		for (final String name : properties.stringPropertyNames()) {
			copy.setProperty(name, properties.getProperty(name));
		}
		// Values that are not strings are kept as they are.
		copy.putAll(properties);
		return copy;
	}

	/**
	 * Reads a property, whatever the type of its value.
	 *
	 * @param properties the properties, may be {@code null}
	 * @param key the key
	 * @return the value, or {@code null} if absent
	 */
	public static Object getProperty(final Properties properties, final String key) {
		if (properties == null) {
			return null;
		}
		final Object value = properties.get(key);
		return value != null ? value : properties.getProperty(key);
	}

}
