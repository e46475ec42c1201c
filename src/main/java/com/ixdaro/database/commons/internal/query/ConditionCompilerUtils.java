package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.commons.internal.condition.ConditionParameterMapper;
import com.ixdaro.database.commons.internal.condition.IBaseCondition;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.condition.ICondition;
import com.selsaren.store.ExtendedContentType;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Utility functions that may be used by a {@link ConditionCompiler}.
 *
 */
public class ConditionCompilerUtils {

	/** Types supported for the condition contains(String)*/
	public static final List<ExtendedContentType> CONTAINS_SUPPORTED_TYPES =
			List.of(ExtendedContentType.STRING, ExtendedContentType.LONG, ExtendedContentType.INTEGER);

	/**
	 * Static helpers only, so the class is not instantiable.
	 */
	private ConditionCompilerUtils() {
		// Not used
	}

	/**
	 * Check that the given object is a {@link Collection} and return it. Otherwise throw.
	 *
	 * @param operand An object supposed to be a {@link Collection}
	 * @return operand as a {@link Collection}
	 */
	public static Collection<?> ensureInOperandIsCollection(Object operand) {
		// The cast below is only reached for Collection instances; any other operand type is
		// rejected with its class in the message.
		if (!(operand instanceof Collection)) {
			throw new IxdaRoRuntimeException(
					"Can only apply IN filter on Collection but received " + operand.getClass());
		}
		return (Collection<?>) operand;
	}

	/**
	 * Check that the given condition has the expected number of fields.
	 * Throws an {@link IllegalArgumentException} if it does not.
	 *
	 * @param condition A {@link ICondition}
	 * @param expectedLength The number of fields expected by the condition
	 */
	public static void ensureFieldsSize(final ICondition condition, final int expectedLength) {
		// The check is on an exact count, so both too many and too few field paths are rejected.
		if (condition.getFieldPaths().size() != expectedLength) {
			throw new IllegalArgumentException(
					"Condition must have " + expectedLength + " fields but has " + condition.getFieldPaths().size());
		}
	}

	/**
	 * Check that the given condition has the expected number of sub conditions.
	 * Throws an {@link IllegalArgumentException} if it does not.
	 *
	 * @param condition A {@link ICondition}
	 * @param expectedLength The number of sub conditions expected by the condition
	 */
	public static void ensureSubConditionsSize(final IBaseCondition condition, final int expectedLength) {
		if (condition.getSubConditions().length != expectedLength) {
			throw new IllegalArgumentException("Condition must have " + expectedLength
					+ " sub conditions but has " + condition.getSubConditions().length);
		}
	}

	/**
	 * @param field Any {@link IDataTableField}
	 * @param operand Any non-null Object
	 *
	 * @return True if the field is not nullable and the operands contains its default value, or if the operand contains null. False otherwise.
	 *
	 */
	public static boolean needNullCheck(final IDataTableField field, final Collection<?> operand) {
		// An explicit null in the IN set always requires a null check, whatever the field's
		// nullability.
		final boolean operandContainedNull = operand.stream().anyMatch(Objects::isNull);
		// On a non-nullable field, matching its default value is flagged as well; nullable fields
		// skip this part entirely.
		final boolean defaultAndNonNullable = !field.getType().isNullable() && operand.contains(field.getType().getDefaultValue());
		return operandContainedNull || defaultAndNonNullable;
	}

	/**
	 * @param field Any {@link IDataTableField}
	 * @param operand Any non-null Object
	 *
	 * @return true if the field is not nullable and the operand equals its default value. False otherwise.
	 *
	 */
	public static boolean needNullCheck(final IDataTableField field, final Object operand) {
		// Nullable fields always return false here. Because equals is called on the default value,
		// a null operand also gives false.
		return !field.getType().isNullable() && field.getType().getDefaultValue().equals(operand);
	}

	/**
	 * @param field Any {@link IDataTableField}
	 * @param operand Any non-null Object
	 *
	 * @return true if the field is not nullable and the default value of the field contains the value of the operand, ignoring case. False otherwise.
	 *
	 */
	public static boolean needNullCheckForContains(final IDataTableField field, final Object operand) {
		// A null operand or a null default can never match, and returning early keeps toString
		// from being called on null.
		if (operand == null || field.getType().getDefaultValue() == null) {
			return false;
		}

		// This is a case-insensitive substring test on string forms. For example, a non-nullable
		// field whose default prints as "N/A", tested with operand "n/", returns true.
		return !field.getType().isNullable() && field.getType().getDefaultValue().toString().toLowerCase().contains(operand.toString().toLowerCase());
	}

	/**
	 * This is a thin wrapper, so callers holding a mapper and callers holding a condition share
	 * the same validation path.
	 */
	public static List<Object> validatePreparedQueriesNamedParameters(
			final ConditionParameterMapper mapper,
			final Map<String, Object> parameters) {
		// Ensure that parameters can be associated with query fields (Will throw otherwise)
		return mapper.toParametersByIndex(parameters);
	}

	public static List<Object> validatePreparedQueriesNamedParameters(
			final ICondition condition,
			final Map<String, Object> parameters) {
		// A new mapper is built from the condition on every call.
		return validatePreparedQueriesNamedParameters(new ConditionParameterMapper(condition), parameters);
	}

	/**
	 * Return an {@link UnsupportedOperationException} containing a default message indicating that the Contains condition
	 * is not allowed on the given field
	 *
	 * @param fieldName The name of the field for which the condition is not allowed
	 * @param fieldContentType The {@link ExtendedContentType} of the field for which the condition is not allowed
	 *
	 * @return An {@link UnsupportedOperationException} containing a descriptive error message
	 */
	public static UnsupportedOperationException getContainsConditionNotAllowed(final String fieldName, final ExtendedContentType fieldContentType) {
		// The message is built from CONTAINS_SUPPORTED_TYPES, so it stays in line with that list
		// when it changes.
		return new UnsupportedOperationException("'Contains' condition is not allowed for the field " + fieldName + " of type " + fieldContentType
				+ ". 'Contains' condition is only allowed for fields with type in " + CONTAINS_SUPPORTED_TYPES);
	}
}
