package com.selsaren.desc;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.literal.ILiteralType;
import com.selsaren.literal.impl.LiteralType;
import com.selsaren.store.ConfigurationException;
import com.selsaren.store.Types;

/**
 * Interface describing a simple field.
 *
 */
public interface IFieldDescription {

	/**
	 * @return name of the field
	 */
	String getName();

	/**
	 * @return qfs type of the field
	 */
	String getDataType();

	/**
	 * @return true if field is nullable
	 */
	boolean isNullable();

	/**
	 * @return true if field can be set to empty string
	 */
	boolean canBeEmptyString();

	/**
	 * @return true if the field is dictionarized
	 */
	boolean isDictionarized();

	/**
	 * @return default value of the field
	 */
	Object getDefault();

	/**
	 * @return the java content class of the field
	 */
	Class<?> getContentClass();

	IAllocationSettings getAllocationSettings();

	/**
	 * Default method to obtain the literal type of this field description.
	 *
	 * @param fieldDescription
	 * @param hasDictionary
	 * @return the literal type of the field
	 */
	static int getLiteralType(IFieldDescription fieldDescription, boolean hasDictionary) {
		// Any ConfigurationException is rethrown with the field in its message, keeping the
		// recommended action and the original cause.
		try {
			final ILiteralType type = LiteralType.checkAndGetType(fieldDescription.getDataType());
			// The flags are passed positionally, so their order must follow createType's
			// parameters: dictionary, nullable, empty string, array, primitive.
			return Types.createType(
					type.getContentType(),
					hasDictionary,
					fieldDescription.isNullable(),
					fieldDescription.canBeEmptyString(),
					type.isArray(),
					type.isPrimitive());
		}
		catch (ConfigurationException e) {
			throw new ConfigurationException("Field " + fieldDescription + " is of unknown type.",
					e.getRecommendedAction(),
					e);
		}
	}
}
