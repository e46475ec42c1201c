package com.selsaren.agg.impl;

import com.selsaren.agg.IAggregationBinding;

/**
 * Base class of the {@link IAggregationBinding aggregation bindings}.
 */
public abstract class AAggregationBinding implements IAggregationBinding {

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}

}
