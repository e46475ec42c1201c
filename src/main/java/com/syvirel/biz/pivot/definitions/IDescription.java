package com.syvirel.biz.pivot.definitions;

import java.io.Serializable;

/**
 * <p>
 * Common interface for the description of the parameters to be used in order to create an {@link IActivePivot}.
 * </p>
 * 
 */
public interface IDescription extends Serializable {

	/**
	 * Checks if the description is well built and throws a {@link DescriptionException} otherwise.
	 * 
	 * @param parameters
	 * 			the validation parameters
	 * @throws DescriptionException
	 *             if an error occurred in the description
	 */
	void validate(Object... parameters) throws DescriptionException;

	/**
	 * Get a validation parameter if it exists
	 *
	 * @param validationParams The Parameters and/or default values to validate the description with
	 *
	 * @param <T> The type of validation parameter
	 * @param parameterValueIndex The Index of the Parameter
	 *
	 * @return The validation Parameter, or <code>null</code> if the index is out of the parameters
	 */
	default <T> T getValidationParameter(final Object[] validationParams,
										 int parameterValueIndex){
		// Only the upper bound is checked. A negative index throws ArrayIndexOutOfBoundsException
		// and a null array throws NullPointerException. The cast is unchecked, so a wrong T fails
		// with ClassCastException at the caller.
		if (parameterValueIndex < validationParams.length) {
			//noinspection unchecked
			return (T) validationParams[parameterValueIndex];
		}
		// Callers cannot tell a missing index from a parameter passed as null.
		return null;
	}

}
