package com.ixdaro.database.sql.internal.query.model;

import java.util.function.Function;

/**
 * Visitor of the kinds of {@link ISqlSelectField}.
 *
 * @param <R> the type of the result of a visit
 */
public interface ISqlSelectFieldVisitor<R> {

	/**
	 * Visits a selected column.
	 *
	 * @param field the field
	 * @return the result
	 */
	R visit(SqlSelectionField field);

	/**
	 * Visits a selected aggregation.
	 *
	 * @param field the field
	 * @return the result
	 */
	R visit(SqlAggregatedField field);

	/**
	 * Applies the function that matches the kind of the given field.
	 *
	 * @param field the field
	 * @param onSelection applied to a selected column
	 * @param onAggregation applied to a selected aggregation
	 * @return the result of the applied function
	 */
	static <R> R switchOnType(
			final ISqlSelectField field,
			final Function<? super SqlSelectionField, ? extends R> onSelection,
			final Function<? super SqlAggregatedField, ? extends R> onAggregation) {
		return field.accept(new ISqlSelectFieldVisitor<R>() {
			@Override
			public R visit(final SqlSelectionField selectionField) {
				return onSelection.apply(selectionField);
			}

			@Override
			public R visit(final SqlAggregatedField aggregatedField) {
				return onAggregation.apply(aggregatedField);
			}
		});
	}
}
