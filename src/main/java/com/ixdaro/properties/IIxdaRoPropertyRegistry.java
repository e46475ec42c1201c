package com.ixdaro.properties;

import com.ixdaro.properties.impl.IxdaRoProperty;

/**
 * A registry of the values of the {@link IxdaRoProperty properties}. A getter whose type does not
 * match the type of the property throws an {@link IllegalArgumentException}.
 */
public interface IIxdaRoPropertyRegistry {

	/**
	 * Retrieves a String property or the default if the property is not found.
	 *
	 * @param prop the property
	 * @param defaultValue the default value
	 * @return the value
	 */
	String getString(IxdaRoProperty prop, String defaultValue);

	/**
	 * Retrieves a String property.
	 *
	 * @param prop the property
	 * @return the value
	 * @throws IllegalStateException if the property is not found
	 */
	String getRequiredString(IxdaRoProperty prop) throws IllegalStateException;

	/**
	 * Retrieves a boolean property or the default if the property is not found.
	 *
	 * @param prop the property
	 * @param defaultValue the default value
	 * @return the value
	 */
	boolean getBoolean(IxdaRoProperty prop, boolean defaultValue);

	/**
	 * Retrieves a boolean property.
	 *
	 * @param prop the property
	 * @return the value
	 * @throws IllegalStateException if the property is not found
	 */
	boolean getRequiredBoolean(IxdaRoProperty prop) throws IllegalStateException;

	/**
	 * Retrieves an int property or the default if the property is not found.
	 *
	 * @param prop the property
	 * @param defaultValue the default value
	 * @return the value
	 */
	int getInteger(IxdaRoProperty prop, int defaultValue);

	/**
	 * Retrieves an int property.
	 *
	 * @param prop the property
	 * @return the value
	 * @throws IllegalStateException if the property is not found
	 */
	int getRequiredInteger(IxdaRoProperty prop) throws IllegalStateException;

	/**
	 * Retrieves a double property or the default if the property is not found.
	 *
	 * @param prop the property
	 * @param defaultValue the default value
	 * @return the value
	 */
	double getDouble(IxdaRoProperty prop, double defaultValue);

	/**
	 * Retrieves a double property.
	 *
	 * @param prop the property
	 * @return the value
	 * @throws IllegalStateException if the property is not found
	 */
	double getRequiredDouble(IxdaRoProperty prop) throws IllegalStateException;

	/**
	 * Retrieves a long property or the default if the property is not found.
	 *
	 * @param prop the property
	 * @param defaultValue the default value
	 * @return the value
	 */
	long getLong(IxdaRoProperty prop, long defaultValue);

	/**
	 * Retrieves a long property.
	 *
	 * @param prop the property
	 * @return the value
	 * @throws IllegalStateException if the property is not found
	 */
	long getRequiredLong(IxdaRoProperty prop) throws IllegalStateException;

	/**
	 * Sets the value of a property, converted to the type of the property. A {@code null} value
	 * clears it.
	 *
	 * @param prop the property
	 * @param value the value
	 * @throws IllegalArgumentException if the value does not fit the type of the property
	 */
	void set(IxdaRoProperty prop, Object value);

	/**
	 * Removes the value of a property.
	 *
	 * @param prop the property
	 */
	void clear(IxdaRoProperty prop);

}
