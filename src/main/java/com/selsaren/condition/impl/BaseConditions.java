package com.selsaren.condition.impl;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.commons.internal.condition.BaseCondition;
import com.ixdaro.database.commons.internal.condition.ConstantCondition;
import com.ixdaro.database.commons.internal.condition.IBaseCondition;
import com.ixdaro.database.commons.internal.condition.IConstantCondition;
import com.ixdaro.database.commons.internal.condition.ImplementationCode;
import com.selsaren.condition.ICondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Factory of the base {@link ICondition conditions}: the constants, the comparisons of a field with a
 * value, and their combinations. The combinations are simplified with the constants: an {@code AND}
 * with a {@code FALSE} condition is {@code FALSE}, a {@code TRUE} condition is dropped from it, and
 * the reverse for an {@code OR}.
 */
public class BaseConditions {

	/** The condition accepting every record. */
	public static final IConstantCondition TRUE = constant(ImplementationCode.TRUE);

	/** The condition accepting no record. */
	public static final IConstantCondition FALSE = constant(ImplementationCode.FALSE);

	private BaseConditions() {}

	private static IConstantCondition constant(final ImplementationCode code) {
		return new ConstantCondition(Collections.emptyList(), new ICondition[0], null, code);
	}

	/**
	 * @param field the field
	 * @param value the value
	 * @return the condition accepting the records whose field equals the value
	 */
	public static IConstantCondition equal(final FieldPath field, final Object value) {
		return compare(field, value, ImplementationCode.EQ);
	}

	/**
	 * @param field the field
	 * @param values the accepted values
	 * @return the condition accepting the records whose field is one of the values
	 */
	public static IConstantCondition in(final FieldPath field, final Collection<?> values) {
		return compare(field, Collections.unmodifiableSet(new LinkedHashSet<>(values)), ImplementationCode.IN);
	}

	/**
	 * @param field the field
	 * @param value a collection of accepted values, or the accepted value
	 * @return an {@link #in(FieldPath, Collection) in} condition for a collection, else an
	 *         {@link #equal(FieldPath, Object) equal} one
	 */
	public static IConstantCondition inOrEqual(final FieldPath field, final Object value) {
		return value instanceof Collection ? in(field, (Collection<?>) value) : equal(field, value);
	}

	/**
	 * @param field the field
	 * @param pattern the pattern, where {@code %} matches any sequence of characters
	 * @return the condition accepting the records whose field matches the pattern
	 */
	public static IConstantCondition like(final FieldPath field, final String pattern) {
		return compare(field, pattern, ImplementationCode.LIKE);
	}

	/**
	 * @param field the field
	 * @param value the bound
	 * @return the condition accepting the records whose field is less than the bound
	 */
	public static IConstantCondition less(final FieldPath field, final Object value) {
		return compare(field, value, ImplementationCode.L);
	}

	/**
	 * @param field the field
	 * @param value the bound
	 * @return the condition accepting the records whose field is less than or equal to the bound
	 */
	public static IConstantCondition lessOrEqual(final FieldPath field, final Object value) {
		return compare(field, value, ImplementationCode.LE);
	}

	/**
	 * @param field the field
	 * @param value the bound
	 * @return the condition accepting the records whose field is greater than the bound
	 */
	public static IConstantCondition greater(final FieldPath field, final Object value) {
		return compare(field, value, ImplementationCode.G);
	}

	/**
	 * @param field the field
	 * @param value the bound
	 * @return the condition accepting the records whose field is greater than or equal to the bound
	 */
	public static IConstantCondition greaterOrEqual(final FieldPath field, final Object value) {
		return compare(field, value, ImplementationCode.GE);
	}

	private static IConstantCondition compare(final FieldPath field, final Object value, final ImplementationCode code) {
		return new ConstantCondition(List.of(field), new ICondition[0], value, code);
	}

	/**
	 * @param conditions conditions
	 * @return the condition accepting the records that all the conditions accept
	 */
	public static IConstantCondition and(final ICondition... conditions) {
		return and(Arrays.asList(conditions));
	}

	/**
	 * @param conditions conditions
	 * @return the condition accepting the records that all the conditions accept
	 */
	public static IConstantCondition and(final Collection<? extends ICondition> conditions) {
		return combine(conditions, ImplementationCode.AND, ImplementationCode.FALSE, ImplementationCode.TRUE);
	}

	/**
	 * @param conditions conditions
	 * @return the condition accepting the records that one of the conditions accepts
	 */
	public static IConstantCondition or(final ICondition... conditions) {
		return or(Arrays.asList(conditions));
	}

	/**
	 * @param conditions conditions
	 * @return the condition accepting the records that one of the conditions accepts
	 */
	public static IConstantCondition or(final Collection<? extends ICondition> conditions) {
		return combine(conditions, ImplementationCode.OR, ImplementationCode.TRUE, ImplementationCode.FALSE);
	}

	/**
	 * Combines conditions.
	 *
	 * @param conditions the conditions
	 * @param code the code of the combination
	 * @param absorbing the code of the constant that makes the combination constant
	 * @param neutral the code of the constant that is dropped from the combination
	 * @return the combination
	 */
	private static IConstantCondition combine(
			final Collection<? extends ICondition> conditions,
			final ImplementationCode code,
			final ImplementationCode absorbing,
			final ImplementationCode neutral) {
		final List<ICondition> kept = new ArrayList<>(conditions.size());
		for (final ICondition condition : conditions) {
			if (condition == null) {
				throw new NullPointerException("A condition to combine is null.");
			} else if (isBaseCondition(condition, absorbing)) {
				return absorbing == ImplementationCode.TRUE ? TRUE : FALSE;
			} else if (!isBaseCondition(condition, neutral)) {
				kept.add(condition);
			}
		}
		if (kept.isEmpty()) {
			return neutral == ImplementationCode.TRUE ? TRUE : FALSE;
		} else if (kept.size() == 1 && kept.get(0) instanceof IConstantCondition) {
			return (IConstantCondition) kept.get(0);
		}
		final ICondition[] subConditions = kept.toArray(new ICondition[0]);
		return new ConstantCondition(BaseCondition.mergeFields(subConditions), subConditions, null, code);
	}

	/**
	 * @param condition a condition
	 * @return the condition accepting the records that the condition rejects
	 */
	public static IConstantCondition not(final ICondition condition) {
		if (isTrueCondition(condition)) {
			return FALSE;
		} else if (isFalseCondition(condition)) {
			return TRUE;
		}
		return new ConstantCondition(condition.getFieldPaths(), new ICondition[] {condition}, null, ImplementationCode.NOT);
	}

	/**
	 * @param condition a condition
	 * @return {@code true} if it is the condition accepting every record
	 */
	public static boolean isTrueCondition(final ICondition condition) {
		return isBaseCondition(condition, ImplementationCode.TRUE);
	}

	/**
	 * @param condition a condition
	 * @return {@code true} if it is the condition accepting no record
	 */
	public static boolean isFalseCondition(final ICondition condition) {
		return isBaseCondition(condition, ImplementationCode.FALSE);
	}

	/**
	 * @param condition a condition
	 * @param code an implementation code
	 * @return {@code true} if the condition is a base condition with that code
	 */
	public static boolean isBaseCondition(final ICondition condition, final ImplementationCode code) {
		return condition instanceof IBaseCondition && ((IBaseCondition) condition).getImplementationCode() == code;
	}

	/**
	 * @param condition a condition
	 * @param code an implementation code
	 * @return {@code true} if the condition is a constant condition with that code
	 */
	public static boolean isConstantCondition(final ICondition condition, final ImplementationCode code) {
		return condition instanceof IConstantCondition && ((IConstantCondition) condition).getImplementationCode() == code;
	}

}
