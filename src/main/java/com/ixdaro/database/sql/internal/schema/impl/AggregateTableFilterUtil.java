package com.ixdaro.database.sql.internal.schema.impl;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.commons.internal.condition.ConstantCondition;
import com.ixdaro.database.commons.internal.condition.IBaseCondition;
import com.ixdaro.database.commons.internal.condition.IConstantCondition;
import com.ixdaro.database.internal.schema.IAggregateTableFilter;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AggregateTableFilterUtil {

	private AggregateTableFilterUtil() {
		// Prevent instantiation
	}

	/**
	 * Rewrite an {@link ICondition} using a field mapping.
	 *
	 * @param condition
	 * 		Condition to rewrite.
	 * @param fieldMapping
	 * 		Map from the fields of the query to the fields to use in the result query.
	 * @return Rewritten condition.
	 */
	public static ICondition rewriteCondition(
			ICondition condition,
			Map<FieldPath, FieldPath> fieldMapping) {
		// Only constant conditions can be rewritten; any other kind of condition throws, including
		// when it is nested inside a constant one.
		if (condition instanceof IConstantCondition) {
			return rewriteConstantCondition((IConstantCondition) condition, fieldMapping);
		} else {
			throw new IllegalArgumentException("Unsupported condition to rewrite: " + condition);
		}
	}

	/**
	 * Test whether a condition is stricter than the aggregate filters.
	 *
	 * Returns true if {@code aggregateTableFilters} is empty. In practice, a condition is always stricter than an empty
	 * list of filters.
	 *
	 * This method is conservative, it returns {@code true} only if the inputs guarantee that {@code condition} is
	 * stricter than {@code aggregateTableFilters} but this may not be the case despite a {@code false} being returned.
	 *
	 * @param condition
	 * 		Condition to test.
	 * @param aggregateTableFilters
	 * 		Filters to test.
	 * @return Whether the condition is stricter than the aggregate filters.
	 */
	public static boolean isStricterThan(ICondition condition, Map<FieldPath, IAggregateTableFilter> aggregateTableFilters) {
		// An empty filter map drops no rows, so any condition counts as stricter. allMatch on an
		// empty stream would also give true.
		if (aggregateTableFilters.isEmpty()) {
			return true;
		}
		// Every filtered field must report MATCHED. INDEPENDENT fails too, because a condition
		// that leaves a filtered field unconstrained can select rows the filter removed.
		return aggregateTableFilters.entrySet().stream()
				.allMatch(entry -> isConditionStricterOnField(condition, entry.getKey(), entry.getValue())
						.equals(MatchingStatus.MATCHED));
	}

	/**
	 * Convert a filter to a condition.
	 *
	 * @param field
	 * 		Field for which to return a condition.
	 * @param filter
	 * 		Filter to convert into a condition.
	 * @return Condition.
	 */
	public static IBaseCondition toCondition(FieldPath field, IAggregateTableFilter filter) {
		// An IS_IN filter must hold a Collection as its value, otherwise the cast throws
		// ClassCastException.
		switch (filter.getFilterType()) {
			case EQUAL:
				return BaseConditions.equal(field, filter.value());
			case IS_IN:
				return BaseConditions.in(field, (Collection<?>) filter.value());
			default:
				throw new UnsupportedOperationException("Unsupported filter to convert " + filter);
		}
	}

	private static ICondition rewriteConstantCondition(
			IConstantCondition condition,
			Map<FieldPath, FieldPath> fieldMapping) {
		// Every field of the condition needs an entry in fieldMapping: a missing one maps to null,
		// and toUnmodifiableList rejects null elements with a NullPointerException.
		final List<FieldPath> newFields = condition.getFieldPaths()
				.stream()
				.map(fieldMapping::get)
				.collect(Collectors.toUnmodifiableList());
		// Sub-conditions are rewritten recursively with the same mapping, so they must be constant
		// conditions as well.
		final List<ICondition> subConditions = Arrays.stream(condition.getSubConditions())
				.map(sub -> rewriteCondition(sub, fieldMapping))
				.collect(Collectors.toUnmodifiableList());
		// Operand and implementation code are copied unchanged; only the field paths are replaced.
		return new ConstantCondition(
				newFields,
				subConditions,
				condition.getOperand(),
				condition.getImplementationCode());
	}

	/**
	 * Test whether a condition is stricter than a filter on a given field.
	 *
	 * @param condition
	 * 		Condition to check
	 * @param fieldToCheck
	 * 		Field pertaining to the filter
	 * @param aggregateTableFilter
	 * 		Filter to test
	 * @return MatchingStatus of the match
	 */
	private static MatchingStatus isConditionStricterOnField(ICondition condition, FieldPath fieldToCheck, IAggregateTableFilter aggregateTableFilter) {
		if (!(condition instanceof IConstantCondition)) {
			return MatchingStatus.INCOMPATIBLE;
		}
		final IConstantCondition constantCondition = (IConstantCondition) condition;
		switch (constantCondition.getImplementationCode()) {
			case EQ:
				return isEqualStricterThanFilter(constantCondition, fieldToCheck, aggregateTableFilter);
			case IN:
				return isIsInStricterThanFilter(constantCondition, fieldToCheck, aggregateTableFilter);
			case AND:
				// In a conjunction, one INCOMPATIBLE branch makes the whole INCOMPATIBLE, and
				// otherwise one MATCHED branch is enough. Example: a=1 AND b=2 against filter a IN
				// {1,3} merges MATCHED with INDEPENDENT into MATCHED.
				final List<MatchingStatus> subMatches = Stream.of(constantCondition.getSubConditions())
						.map(sub -> isConditionStricterOnField(sub, fieldToCheck, aggregateTableFilter))
						.collect(Collectors.toUnmodifiableList());
				return MatchingStatus.merge(subMatches);
			default:
				// Any other operator is not analysed. Touching the filtered field gives
				// INCOMPATIBLE; otherwise the result is INDEPENDENT.
				return condition.getFieldPaths().stream().anyMatch(field -> field.equals(fieldToCheck))
						? MatchingStatus.INCOMPATIBLE
						: MatchingStatus.INDEPENDENT;
		}
	}

	/**
	 * Test whether the EQ condition is stricter than a filter on a given field.
	 *
	 * @param condition
	 * 		EQ Condition to check
	 * @param fieldToCheck
	 * 		Field pertaining to the filter
	 * @param aggregateTableFilter
	 * 		Filter to test
	 * @return MatchingStatus of the match
	 */
	private static MatchingStatus isEqualStricterThanFilter(IConstantCondition condition, FieldPath fieldToCheck, IAggregateTableFilter aggregateTableFilter) {
		// Only the first field path is read; an empty list throws IndexOutOfBoundsException.
		final FieldPath field = condition.getFieldPaths().get(0);
		if (!field.equals(fieldToCheck)) {
			return MatchingStatus.INDEPENDENT;
		}
		// A value outside the filter is INCOMPATIBLE rather than INDEPENDENT, because the
		// condition then selects rows of this field that the filter excludes.
		return matchesEqValue(condition.getOperand(), aggregateTableFilter) ? MatchingStatus.MATCHED : MatchingStatus.INCOMPATIBLE;
	}

	/**
	 * Test whether the EQ condition is stricter than a filter on a given field.
	 *
	 * @param operand
	 * 		Value the field must equal
	 * @param aggregateTableFilter
	 * 		Filter to test
	 * @return true if the condition is stricter than the filter, false otherwise
	 */
	private static boolean matchesEqValue(Object operand, IAggregateTableFilter aggregateTableFilter) {
		switch (aggregateTableFilter.getFilterType()) {
			case EQUAL:
				// Uses the filter value's equals, so values of different Java types, such as
				// Integer 3 and Long 3, do not match.
				return aggregateTableFilter.value().equals(operand);
			case IS_IN:
				final Collection<?> values = (Collection<?>) aggregateTableFilter.value();
				return values.contains(operand);
		}
		// Filter types other than EQUAL and IS_IN give false, which keeps the answer conservative.
		return false;
	}

	/**
	 * Test whether the IS_IN condition is stricter than a filter on a given field.
	 *
	 * @param condition
	 * 		IS_IN Condition to check
	 * @param fieldToCheck
	 * 		Field pertaining to the filter
	 * @param aggregateTableFilter
	 * 		Filter to test
	 * @return MatchingStatus of the match
	 */
	private static MatchingStatus isIsInStricterThanFilter(IConstantCondition condition, FieldPath fieldToCheck, IAggregateTableFilter aggregateTableFilter) {
		final FieldPath field = condition.getFieldPaths().get(0);
		if (!field.equals(fieldToCheck)) {
			return MatchingStatus.INDEPENDENT;
		}
		// The IN operand is cast to a Collection; any other operand type throws
		// ClassCastException.
		return matchesIsInValue((Collection<?>) condition.getOperand(), aggregateTableFilter) ? MatchingStatus.MATCHED : MatchingStatus.INCOMPATIBLE;
	}

	/**
	 * Test whether the IS_IN condition is stricter than a filter on a given field.
	 *
	 * @param operand
	 * 		Values the field must belong to
	 * @param aggregateTableFilter
	 * 		Filter to test
	 * @return true the condition is stricter than the filter, false otherwise
	 */
	private static boolean matchesIsInValue(Collection<?> operand, IAggregateTableFilter aggregateTableFilter) {
		switch (aggregateTableFilter.getFilterType()) {
			case EQUAL:
				// An IN list passes an EQUAL filter only when it holds that single value. IN {3}
				// passes =3, but IN {3,4} does not.
				return operand.size() == 1 && operand.contains(aggregateTableFilter.value());
			case IS_IN:
				final Collection<?> values = (Collection<?>) aggregateTableFilter.value();
				// Subset test: IN {1,2} passes filter IN {1,2,3}. An empty IN list passes any
				// IS_IN filter, since containsAll of an empty collection is true.
				return values.containsAll(operand);
		}
		return false;
	}

	/**
	 * Status of a match between a condition and a filter.
	 * <p>This is not a quality measure of the match. Either the condition is always stricter than the filter
	 * (here we consider that any invalid values are a valid subset of the previous condition), or it is not.
	 * For example, if a condition is `col1=3 OR col2=4` it is not stricter than `col1=3`.
	 * If a condition is `col1=ALL_MEMBERS`, there is a particular value of `col1` which does not belong to
	 * the filter and it is also not stricter than `col1=3`.
	 */
	private enum MatchingStatus {

		/** The condition is stricter than the filter. */
		MATCHED,

		/** Suppose the condition does not define the filtered field or data. */
		INDEPENDENT,

		/** The condition may match additional values of the field, it is not stricter than the filter. */
		INCOMPATIBLE;

		/**
		 * Merge a collection of MatchingStatuses.
		 *
		 * @param statuses
		 * 		Statuses to merge
		 * @return a MatchingStatus
		 */
		public static MatchingStatus merge(Collection<MatchingStatus> statuses) {
			// INCOMPATIBLE must be checked before MATCHED so that a single failing branch wins. An
			// empty list gives INDEPENDENT.
			if (statuses.contains(INCOMPATIBLE)) {
				return INCOMPATIBLE;
			}
			if (statuses.contains(MATCHED)) {
				return MATCHED;
			}
			return INDEPENDENT;
		}
	}
}
