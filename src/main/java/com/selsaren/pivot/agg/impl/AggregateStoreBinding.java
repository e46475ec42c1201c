/*
 * Runs each copy, aggregate and disaggregate call on every column binding in array order, so one
 * store operation reaches all bound columns of a row. The bindings array is shared state, read by
 * each method and never changed here.
 */
package com.selsaren.pivot.agg.impl;

import com.selsaren.agg.IAggregationBinding;
import com.selsaren.pivot.agg.IAggregateStoreBinding;

/**
 * An {@link IAggregateStoreBinding} applying each operation to its column bindings in turn.
 */
public class AggregateStoreBinding implements IAggregateStoreBinding {

	/** The column bindings. */
	protected final IAggregationBinding[] bindings;

	/**
	 * @param bindings the column bindings
	 */
	public AggregateStoreBinding(final IAggregationBinding[] bindings) {
		// The array is kept as given, not copied, so the caller and getColumnBindings see the same
		// instance.
		this.bindings = bindings;
	}

	@Override
	public void copy(final int from, final int to) {
		for (final IAggregationBinding b : bindings) {
			b.copy(from, to);
		}
	}

	@Override
	public void copy(final int[] mapping, final int length) {
		for (final IAggregationBinding b : bindings) {
			b.copy(mapping, length);
		}
	}

	@Override
	public void aggregate(final int from, final int to) {
		for (final IAggregationBinding b : bindings) {
			b.aggregate(from, to);
		}
	}

	@Override
	public void aggregate(final int[] mapping, final int length) {
		for (final IAggregationBinding b : bindings) {
			b.aggregate(mapping, length);
		}
	}

	@Override
	public void disaggregate(final int from, final int to) {
		for (final IAggregationBinding b : bindings) {
			b.disaggregate(from, to);
		}
	}

	@Override
	public IAggregationBinding[] getColumnBindings() {
		// Returns the held array itself, not a copy.
		return bindings;
	}

}
