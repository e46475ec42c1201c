package com.selsaren.pivot.agg;

import com.selsaren.agg.IAggregationBinding;

/**
 * The binding of a source table to an {@link IAggregateStore}: each operation is applied to every
 * column of the store through its {@link #getColumnBindings() column bindings}.
 */
public interface IAggregateStoreBinding {

	/**
	 * Copies a source row over a row of the store.
	 *
	 * @param from the source row
	 * @param to the destination row
	 */
	void copy(int from, int to);

	/**
	 * Copies source rows over rows of the store.
	 *
	 * @param mapping pairs of (source row, destination row)
	 * @param length the number of pairs
	 */
	void copy(int[] mapping, int length);

	/**
	 * Aggregates a source row into a row of the store.
	 *
	 * @param from the source row
	 * @param to the destination row
	 */
	void aggregate(int from, int to);

	/**
	 * Aggregates source rows into rows of the store.
	 *
	 * @param mapping pairs of (source row, destination row)
	 * @param length the number of pairs
	 */
	void aggregate(int[] mapping, int length);

	/**
	 * Removes the contribution of a source row from a row of the store.
	 *
	 * @param from the source row
	 * @param to the destination row
	 */
	void disaggregate(int from, int to);

	/**
	 * @return the binding of each column, in the column order of the store
	 */
	IAggregationBinding[] getColumnBindings();

}
