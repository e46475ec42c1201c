package com.selsaren.pivot.agg.impl;

import com.selsaren.agg.IAggregationBinding;
import com.selsaren.pivot.agg.IAggregateStore;
import com.selsaren.pivot.agg.IAggregateStoreBinding;
import java.util.Arrays;
import java.util.Objects;

/**
 * Assembles column bindings into the binding of a whole {@link IAggregateStore}.
 */
public final class AggregateStoreBindingCompiler {

	private AggregateStoreBindingCompiler() {
	}

	/**
	 * Gets the binding applying the given column bindings to a store. Missing ({@code null})
	 * column bindings are skipped.
	 *
	 * @param store the destination store
	 * @param bindings the column bindings
	 * @return the store binding
	 */
	public static IAggregateStoreBinding getBinding(final IAggregateStore store, final IAggregationBinding[] bindings) {
		assert bindings.length <= store.getColumnCount() : "More bindings than columns in " + store;
		return new AggregateStoreBinding(Arrays.stream(bindings)
				.filter(Objects::nonNull)
				.toArray(IAggregationBinding[]::new));
	}

}
