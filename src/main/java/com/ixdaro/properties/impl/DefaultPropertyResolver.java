package com.ixdaro.properties.impl;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Resolves the values of properties from the system properties, then from the environment
 * variables. The environment variable of a property is its key in upper case, with every
 * character that is not a letter or a digit replaced by an underscore.
 */
public class DefaultPropertyResolver {

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(DefaultPropertyResolver.class.getName());

	/**
	 * Fetches the values of properties. A property found nowhere is absent from the result, and so
	 * is a property whose value does not fit its type (a warning is logged).
	 *
	 * @param properties the properties to fetch
	 * @return the found values, converted to the type of their property
	 */
	public Map<IxdaRoProperty, Object> fetch(final Collection<IxdaRoProperty> properties) {
		final Map<IxdaRoProperty, Object> values = new EnumMap<>(IxdaRoProperty.class);
		for (final IxdaRoProperty prop : properties) {
			final String raw = resolve(prop);
			if (raw != null) {
				try {
					values.put(prop, prop.convert(raw));
				} catch (IllegalArgumentException e) {
					LOGGER.warning(e.getMessage() + ". The value is ignored.");
				}
			}
		}
		return values;
	}

	/**
	 * Reads the raw value of a property.
	 *
	 * @param prop the property
	 * @return the value, or {@code null} if it is set nowhere
	 */
	protected String resolve(final IxdaRoProperty prop) {
		final String value = System.getProperty(prop.getKey());
		return value != null ? value : System.getenv(toEnvironmentVariable(prop.getKey()));
	}

	/**
	 * Returns the environment variable matching a property key.
	 *
	 * @param key the key
	 * @return the variable name
	 */
	protected static String toEnvironmentVariable(final String key) {
		return key.replaceAll("[^A-Za-z0-9]", "_").toUpperCase(Locale.ROOT);
	}

}
