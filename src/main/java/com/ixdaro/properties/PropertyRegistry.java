package com.ixdaro.properties;

import com.ixdaro.properties.impl.IxdaRoProperty;
import com.ixdaro.properties.impl.IxdaRoPropertyRegistry;
import com.ixdaro.properties.impl.DefaultPropertyResolver;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Using this class, you can access properties to configure your ActivePivot
 * application at runtime. This class captures all the
 * configurable parameters of your application, which makes it easier to apply
 * changes by just setting property values.
 * <p>
 * For a list of configurable properties, see the provided
 * {@link IxdaRoProperty}. Note that you cannot set a nonexistent property.
 * <p>
 * <code>PropertyRegistry</code> offers five flavors of “get” for retrieving property values. The required getters
 * throw an exception when the property is not found. The type returned by a getter must match the type of the
 * selected <code>IxdaRoProperty</code>.
 * <ul>
 * <li>{@link PropertyRegistry#getBoolean(IxdaRoProperty, boolean)} (resp. {@link PropertyRegistry#getRequiredBoolean(IxdaRoProperty)}) retrieves a Boolean value (if not found, fall back to provided default, if provided),
 * <li>{@link PropertyRegistry#getInteger(IxdaRoProperty, int)} (resp. {@link PropertyRegistry#getRequiredInteger(IxdaRoProperty)})  retrieves a int value (if not found, fall back to provided default, if provided), and
 * <li>{@link PropertyRegistry#getDouble(IxdaRoProperty, double)} (resp. {@link PropertyRegistry#getRequiredDouble(IxdaRoProperty)})  retrieves a double value (if not found, fall back to provided default, if provided)
 * <li>{@link PropertyRegistry#getLong(IxdaRoProperty, long)} (resp. {@link PropertyRegistry#getRequiredLong(IxdaRoProperty)})  retrieves a long value (if not found, fall back to provided default, if provided)
 * <li>{@link PropertyRegistry#getString(IxdaRoProperty, String)} (resp. {@link PropertyRegistry#getString(IxdaRoProperty)})  retrieves a String value (if not found, fall back to provided default, if provided)
 * </ul>
 *
 */
public class PropertyRegistry {

	/** Logger */
	private static final Logger LOGGER = Logger.getLogger(PropertyRegistry.class.getName());

	/** The actual registry */
	protected static final IIxdaRoPropertyRegistry REGISTRY;
	static {
		// fetch all the properties at the same time
		final List<IxdaRoProperty> props = Arrays.asList(IxdaRoProperty.values());
		// All properties are fetched together, once, when the class is initialized. After that,
		// values in this class change only through set and clear.
		final Map<IxdaRoProperty, Object> values = new DefaultPropertyResolver().fetch(props);
		REGISTRY = new IxdaRoPropertyRegistry();
		// Initial values go straight into the registry, so set does not log them.
		values.forEach(REGISTRY::set);
	}

	/**
	 * Retrieves a String property or the specified default if the property is not found.
	 *
	 * @param prop the property
	 * @param defaultValue the default value
	 * @return the String
	 */
	public static String getString(final IxdaRoProperty prop, final String defaultValue) {
		// Every getter reads the one shared static registry, so a value set by any caller is seen
		// by all callers.
		return REGISTRY.getString(prop, defaultValue);
	}

	/**
	 * Retrieves a String property. If no default value is defined, this method may return null.
	 *
	 * @param prop the property
	 * @return the String
	 */
	public static String getString(final IxdaRoProperty prop) {
		// A null default means a missing property yields null rather than an exception.
		// getRequiredString is the variant that fails instead.
		return getString(prop, null);
	}

	/**
	 * Retrieves a {@link String} property or throws an exception if the property is
	 * not found. If the property is found, the returned value is never
	 * <code>null</code>.
	 *
	 * @param prop the required property
	 * @return the corresponding {@link String}
	 * @throws IllegalStateException if the property is not found
	 */
	public static String getRequiredString(final IxdaRoProperty prop) throws IllegalStateException {
		return REGISTRY.getRequiredString(prop);
	}

	/**
	 * Retrieves a boolean property or the specified default if the property is not found.
	 *
	 * @param prop the property
	 * @param defaultValue the default value
	 * @return the boolean
	 */
	public static boolean getBoolean(final IxdaRoProperty prop, final boolean defaultValue) {
		return REGISTRY.getBoolean(prop, defaultValue);
	}

	/**
	 * Retrieves a {@link Boolean} property or throws an exception if the property
	 * is not found. If the property is found, the returned value is never
	 * <code>null</code>.
	 *
	 * @param prop the required property
	 * @return the corresponding {@link Boolean}
	 * @throws IllegalStateException if the property is not found
	 */
	public static boolean getRequiredBoolean(final IxdaRoProperty prop) throws IllegalStateException {
		return REGISTRY.getRequiredBoolean(prop);
	}

	/**
	 * Retrieves a integer property or the specified default if the property is not found.
	 *
	 * @param prop the property
	 * @param defaultValue the default value
	 * @return the integer
	 */
	public static int getInteger(final IxdaRoProperty prop, final int defaultValue) {
		return REGISTRY.getInteger(prop, defaultValue);
	}

	/**
	 * Retrieves a required {@link Integer} property. If no such property is set, an {@link IllegalStateException} is thrown.
	 *
	 * @param prop the integer property
	 * @return the corresponding int.
	 * @throws IllegalStateException if the property is not found
	 */
	public static int getRequiredInteger(final IxdaRoProperty prop) throws IllegalStateException {
		return REGISTRY.getRequiredInteger(prop);
	}

	/**
	 * Retrieves a double property or the specified default if the property is not found.
	 *
	 * @param prop the property
	 * @param defaultValue the default value
	 * @return the double
	 */
	public static double getDouble(final IxdaRoProperty prop, final double defaultValue) {
		return REGISTRY.getDouble(prop, defaultValue);
	}

	/**
	 * Retrieves a required {@link Double} property. If no such property is set, an {@link IllegalStateException} is thrown.
	 *
	 * @param prop the double property
	 * @return the corresponding double.
	 * @throws IllegalStateException if the property is not found
	 */
	public static double getRequiredDouble(final IxdaRoProperty prop) throws IllegalStateException {
		return REGISTRY.getRequiredDouble(prop);
	}

	/**
	 * Retrieves a long property or the specified default if the property is not found.
	 *
	 * @param prop the property
	 * @param defaultValue the default value
	 * @return the long
	 */
	public static long getLong(final IxdaRoProperty prop, final long defaultValue) {
		return REGISTRY.getLong(prop, defaultValue);
	}

	/**
	 * Retrieves a required {@link Long} property. If no such property is set, an {@link IllegalStateException} is thrown.
	 *
	 * @param prop the long property
	 * @return the corresponding long.
	 * @throws IllegalStateException if the property is not found
	 */
	public static long getRequiredLong(final IxdaRoProperty prop) throws IllegalStateException {
		return REGISTRY.getRequiredLong(prop);
	}

	/**
	 * Sets a {@link IxdaRoProperty}.
	 *
	 * @param prop the property to set
	 * @param value the value to set
	 */
	public static void set(final IxdaRoProperty prop, final Object value) {
		// The guard skips building the message when FINER is off. A null value is printed as
		// "null".
		if(LOGGER.isLoggable(Level.FINER)) {
			LOGGER.finer("Set the value of the " + prop.getKey() + " property: " + value);
		}
		// Replaces any earlier value, including one fetched at class initialization.
		REGISTRY.set(prop, value);
	}

	/**
	 * Removes a {@link IxdaRoProperty}.
	 *
	 * @param prop the property to clear
	 */
	public static void clear(final IxdaRoProperty prop) {
		// Same guard as in set, so no message is built unless FINER is on.
		if(LOGGER.isLoggable(Level.FINER)) {
			LOGGER.finer("Clearing the " + prop.getKey() + " property");
		}
		// After this, getters behave as for a property not found: the plain ones return their
		// default and the required ones throw.
		REGISTRY.clear(prop);
	}

}
