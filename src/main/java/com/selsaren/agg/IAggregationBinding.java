package com.selsaren.agg;

/**
 * Binding of a source to aggregates: it applies the aggregation function from a row of the source to
 * a row of the aggregates.
 */
public interface IAggregationBinding {

	/**
	 * Contributes a source row to an aggregate.
	 *
	 * @param from the source row
	 * @param to the aggregate row
	 */
	void aggregate(int from, int to);

	/**
	 * Contributes source rows to aggregates.
	 *
	 * @param mapping the pairs of rows, source row at even indexes and aggregate row after it
	 * @param length the number of pairs
	 */
	default void aggregate(final int[] mapping, final int length) {
		for (int i = 0; i < length; i++) {
			aggregate(mapping[i << 1], mapping[(i << 1) + 1]);
		}
	}

	/**
	 * Removes the contribution of a source row from an aggregate.
	 *
	 * @param from the source row
	 * @param to the aggregate row
	 */
	void disaggregate(int from, int to);

	/**
	 * Removes the contributions of source rows from aggregates.
	 *
	 * @param mapping the pairs of rows, source row at even indexes and aggregate row after it
	 * @param length the number of pairs
	 */
	default void disaggregate(final int[] mapping, final int length) {
		for (int i = 0; i < length; i++) {
			disaggregate(mapping[i << 1], mapping[(i << 1) + 1]);
		}
	}

	/**
	 * Initializes an aggregate with a source row.
	 *
	 * @param from the source row
	 * @param to the aggregate row
	 */
	void copy(int from, int to);

	/**
	 * Initializes aggregates with source rows.
	 *
	 * @param mapping the pairs of rows, source row at even indexes and aggregate row after it
	 * @param length the number of pairs
	 */
	default void copy(final int[] mapping, final int length) {
		for (int i = 0; i < length; i++) {
			copy(mapping[i << 1], mapping[(i << 1) + 1]);
		}
	}

}
