package com.syvirel.biz.pivot.aggfun.impl;

import com.selsaren.agg.IAggregationBinding;
import com.selsaren.pivot.agg.IAggregateStoreBinding;

/**
 * Implementation of {@link IAggregateStoreBinding} that does nothing. When used in some queries as
 * row bindings, it can allow to perform direct copies among different chunk of an
 * {@link IAggregateStore aggregate store}.
 *
 */
public final class NoOpAggregateStoreBinding implements IAggregateStoreBinding {

	/** empty array */
	protected static final IAggregationBinding[] EMPTY_ARRAY = new IAggregationBinding[0];

	/** Singleton */
	public static final IAggregateStoreBinding INSTANCE = new NoOpAggregateStoreBinding();

	/**
	 * The constructor is private, so INSTANCE is the only object of this class.
	 */
	private NoOpAggregateStoreBinding() {
		super();
	}

	@Override
	public void copy(int from, int to) {
		// No op
	}

	@Override
	public void copy(int[] mapping, int length) {
		// No op
	}

	@Override
	public void aggregate(int from, int to) {
		// No op
	}

	@Override
	public void aggregate(int[] mapping, int length) {
		// No op
	}

	@Override
	public void disaggregate(int from, int to) {
		// No op
	}

	@Override
	public IAggregationBinding[] getColumnBindings() {
		// Every caller gets the same shared zero-length array. It has no elements to overwrite, so
		// sharing it is harmless and reports that this binding has no columns.
		return EMPTY_ARRAY;
	}

}
