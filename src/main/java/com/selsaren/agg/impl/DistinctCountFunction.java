package com.selsaren.agg.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IHistory;
import com.selsaren.agg.IHistoryAggregationFunction;
import com.selsaren.store.Types;

import java.util.HashSet;
import java.util.Set;

/**
 * Implementation of {@link com.selsaren.agg.IAggregationFunction}.
 * <p>
 * Simple implementation of a {@link AAggregationFunction} which counts distinct values aggregated.
 *
 * @see com.selsaren.agg.IAggregationFunction
 */
public class DistinctCountFunction extends AAggregationFunction implements IHistoryAggregationFunction {

	/** Serial version UID */
	private static final long serialVersionUID = 60000L;

	/** Plugin key of this {@link com.selsaren.agg.IAggregationFunction} */
	public static final String PLUGIN_KEY = "DISTINCT_COUNT";

	public DistinctCountFunction() {
		super(PLUGIN_KEY);
	}

	@Override
	public Object key() {
		return PLUGIN_KEY;
	}

	@Override
	public int getAggregatedType(final int sourceType) {
		return Types.TYPE_LONG;
	}

	/**
	 * The type is ignored. Every history is backed by a HashSet.
	 */
	@Override
	public IHistory createHistory(int type) {
		return new History();
	}

	@Override
	public IAggregation createAggregation(final String fieldName, final int sourceType) {
		return new HistoryAggregation(fieldName, this, sourceType, Types.TYPE_LONG);
	}

	/**
	 * Implementation of a {@link IHistory} for the distinct count aggregation.
	 */
	public static class History implements IHistory {

		/** Serial version UID */
		private static final long serialVersionUID = 1L;

		/** The history. */
		protected final Set<Object> distinctValues;

		/**
		 * Constructor for {@link History}.
		 */
		public History() {
			this(new HashSet<Object>());
		}

		/**
		 * Constructor for {@link History}.
		 *
		 * @param set The initial set of values.
		 */
		public History(Set<Object> set) {
			// The given set is used as is, not copied, so changes made by the caller show through.
			distinctValues = set;
		}

		@Override
		public void contribute(boolean toRemove, Object... parameters) {
			// Only the first parameter is used, and it must be Comparable or the cast throws. Null
			// values are ignored.
			Comparable<?> input = (Comparable<?>) parameters[0]; // Input value to add or remove
			if (input != null) {
				if (toRemove) {
					// There is no multiplicity. Adding "a" twice and removing it once leaves a
					// count of 0.
					distinctValues.remove(input);
				} else {
					distinctValues.add(input);
				}
			}
		}

		@Override
		public Object getContent() {
			// Boxed as a long to match the TYPE_LONG aggregated type.
			return (long) distinctValues.size();
		}

		@Override
		public void merge(final boolean toRemove, final IHistory historyToMerge) {
			// The other history must be a DistinctCountFunction.History, or the cast throws.
			final Set<Object> otherValues = ((DistinctCountFunction.History) historyToMerge).distinctValues;

			// Merging a set into itself would modify it while iterating over it.
			if (this.distinctValues == otherValues) {
				throw new IllegalArgumentException("Illegal merge operation: trying to merge history with itself.");
			}

			for (final Object otherValue : otherValues) {
				if (toRemove) {
					// Values removed before the failing one stay removed.
					if (!this.distinctValues.contains(otherValue)) {
						throw new IxdaRoRuntimeException("The value " + otherValue + " is never contributed to the history.");
					}
					this.distinctValues.remove(otherValue);
				} else {
					this.distinctValues.add(otherValue);
				}
			}
		}

		@Override
		public IHistory clone() {
			// The clone always gets a fresh HashSet copy, independent of the original set and its
			// type.
			final History clone = new History();
			clone.distinctValues.addAll(this.distinctValues);
			return clone;
		}
	}
}
