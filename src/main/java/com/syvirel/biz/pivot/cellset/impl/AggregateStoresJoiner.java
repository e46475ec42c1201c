package com.syvirel.biz.pivot.cellset.impl;

import com.selsaren.pivot.agg.IAggregateStore;
import com.selsaren.pivot.agg.IAggregateStoreBinding;
import com.selsaren.pivot.agg.impl.AggregateStore;
import com.syvirel.biz.pivot.aggfun.impl.NoOpAggregateStoreBinding;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class made to aggregate multiple aggregate stores into a result one.
 */
public class AggregateStoresJoiner {

	/**
	 * The result to aggregate the sources too.
	 */
	private final IAggregateStore result;
	/** The source aggregate stores. Each will produce a binding to aggregate the result of into the result. */
	private final List<? extends IAggregateStore> stores;
	/**
	 *  Bindings from sources to result. The arrays should line up: binding[i] should correspond to <code>stores</code>[i].
	 */
	private final IAggregateStoreBinding[] bindings;
	/**
	 * The bindings to apply the default values of the measures. Should go from the default values aggregate store to the result.
	 * One entry per index in the store.
	 */
	private final IAggregateStoreBinding[] defaultValuesBindings;


	/**
	 * To know where to find the values of each store specifically. <code>-1</code> if no values in store <code>i</code> must be
	 * aggregated for the current row.
	 */
	private final int[] sourceRows;
	/** Whether the current row for the source i must be replaced by the default value for the measure instead. */
	private final boolean[] useDefaultValues;

	/**
	 * Constructor.
	 *
	 * @param result
	 *            the aggregate store to copy the values into
	 * @param stores
	 *            the stores to re-aggregate into <code>result</code>
	 * @param measuresDefaultValues
	 *            For each store, the default values of its measures. Can have <code>null</code> entries
	 */
	public AggregateStoresJoiner(final IAggregateStore result, final List<? extends IAggregateStore> stores, final List<? extends Map<IAggregatedMeasure<?, ?>, Object>> measuresDefaultValues) {
		// stores and measuresDefaultValues are matched by index. Entry r of each describes the
		// same source.
		this.stores = stores;
		// Java zero-fills the array, so every store points at row 0 until setSourceRow or a
		// negative row is given.
		this.sourceRows = new int[stores.size()];
		this.useDefaultValues = new boolean[stores.size()];

		this.result = result;
		// createBindings and createDefaultValuesBindings read this.result, so result must be
		// assigned first.
		this.bindings = createBindings();
		this.defaultValuesBindings = createDefaultValuesBindings(measuresDefaultValues);
	}

	public void setSourceRow(final int storeIndex, final int row) {
		this.sourceRows[storeIndex] = row;
		this.useDefaultValues[storeIndex] = false;
	}

	public void useDefaultValues(final int storeIndex) {
		// The default-values store holds its single row at position 0.
		this.sourceRows[storeIndex] = 0;
		this.useDefaultValues[storeIndex] = true;
	}

	/**
	 * Aggregates the current 'rows' of the source stores into the given <code>targetRowId</code> of the resulting store
	 */
	public void aggregateValues(final int targetRowId) {
		// Grows the store before count is read, so an unseen target row reads as empty.
		this.result.ensureCapacity(targetRowId + 1);
		// A target with count 0 has no values yet, so sources are copied in. Otherwise they are
		// aggregated on top.
		if (this.result.count(targetRowId) == 0) {
			final int len = this.sourceRows.length;
			for (int r = 0; r < len; r++) {
				final int otherRowId = this.sourceRows[r];
				// A negative row means that store contributes nothing to this target.
				if (otherRowId >= 0) {
					if (this.useDefaultValues[r]) {
						this.defaultValuesBindings[r].copy(otherRowId, targetRowId);
					} else {
						this.bindings[r].copy(otherRowId, targetRowId);
					}
				}
			}
		} else {
			final int len = this.sourceRows.length;
			for (int r = 0; r < len; r++) {
				final int otherRowId = this.sourceRows[r];
				if (otherRowId >= 0) {
					if (this.useDefaultValues[r]) {
						this.defaultValuesBindings[r].aggregate(otherRowId, targetRowId);
					} else {
						this.bindings[r].aggregate(otherRowId, targetRowId);
					}
				}
			}
		}

	}

	private IAggregateStoreBinding[] createBindings() {
		// A single-element array lets the lambda flip the flag. The stream is sequential, so only
		// the first store's binding carries the count.
		final boolean[] _copyCount = { true };
		return this.stores.stream()
				.map(store -> {
					// only the binding of the first store carries the count
					final boolean copyCount = _copyCount[0];
					_copyCount[0] = false;
					return createBinding(this.result, store, copyCount);
				})
				.toArray(IAggregateStoreBinding[]::new);
	}

	private IAggregateStoreBinding createBinding(final IAggregateStore result, final IAggregateStore store, final boolean bindCount) {
		final Set<String> measuresToBind = computeCommonMeasures(result, store);

		// When the stores share no measure name, the whole store is bound unfiltered.
		final IAggregateStore sourceStore = measuresToBind.isEmpty() ? store : store.filterByName(measuresToBind);
		return result.partialBindAggregates(sourceStore, bindCount);
	}

	private Set<String> computeCommonMeasures(final IAggregateStore store1, final IAggregateStore store2) {

		final Set<String> commonMeasures = new HashSet<>(store1.getAvailableMeasures());
		commonMeasures.retainAll(store2.getAvailableMeasures());
		return commonMeasures;
	}

	private IAggregateStoreBinding[] createDefaultValuesBindings(final List<? extends Map<IAggregatedMeasure<?, ?>, Object>> measuresDefaultValues) {
		return measuresDefaultValues.stream().map(this::createDefaultValuesBinding).toArray(IAggregateStoreBinding[]::new);
	}

	private IAggregateStoreBinding createDefaultValuesBinding(final Map<IAggregatedMeasure<?, ?>, Object> measuresDefaultValues) {
		// If no default value, the binding should do nothing
		if (measuresDefaultValues != null && !measuresDefaultValues.isEmpty()) {
			// Create a fake store from the measure default values

			final AggregateStore defaultStore = new AggregateStore(measuresDefaultValues.keySet().toArray(IAggregatedMeasure[]::new), true);
			// One row, row 0, holds every default value.
			defaultStore.ensureCapacity(1);

			measuresDefaultValues.forEach((measure, defaultValue) -> {
				final int storeColumnIdx = defaultStore.getMeasureColumnIndex(measure.getName());
				assert storeColumnIdx >= 0;
				defaultStore.write(0, storeColumnIdx, defaultValue);
			});

			// Count is never bound here, so default values do not add to the row count.
			return this.result.partialBindAggregates(defaultStore, false);
		} else {
			// A null or empty map yields a binding that does nothing.
			return NoOpAggregateStoreBinding.INSTANCE;
		}
	}
}
