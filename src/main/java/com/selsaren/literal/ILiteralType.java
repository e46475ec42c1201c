package com.selsaren.literal;

import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IPluginValue;

/**
 * A data type of the fields, registered as a plugin value under its literal.
 */
public interface ILiteralType extends IPluginValue {

	/**
	 * @param dataType the literal of a data type
	 * @return the registered data type
	 * @throws IllegalArgumentException when no data type is registered under this literal
	 */
	static ILiteralType fromRegistry(final String dataType) {
		final ILiteralType type = Registry.getPlugin(ILiteralType.class).valueOf(dataType);
		if (type == null) {
			throw new IllegalArgumentException("Unknown data type '" + dataType + "'. Use one of "
					+ Registry.getPlugin(ILiteralType.class).keys());
		}
		return type;
	}

	/**
	 * @return the literal naming the data type
	 */
	String getLiteral();

	/**
	 * @return the content type of the values, or of the elements of the arrays
	 */
	int getContentType();

	/**
	 * @return whether the values are arrays
	 */
	boolean isArray();

	/**
	 * @return the plugin key of the parser of the values
	 */
	String getParser();

	/**
	 * @return whether the values are primitives
	 */
	boolean isPrimitive();

	/**
	 * @return the class of the values
	 */
	Class<?> getContentClass();

	/**
	 * @return the type of the values, one of the types of {@link com.selsaren.store.Types}
	 */
	int getType();

}
