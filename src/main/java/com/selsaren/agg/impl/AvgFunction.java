package com.selsaren.agg.impl;

import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IHistory;
import com.selsaren.agg.IHistoryAggregationFunction;
import com.selsaren.store.ExtendedContentType;
import com.selsaren.store.Types;

/**
 * Aggregation function averaging the non-null values of its int, long, float or double source (3, 4,
 * 8 give 5.0). An average cannot be merged from other averages alone: its aggregates are
 * {@link IHistory histories} holding the sum and the count of the values, from which contributions
 * can also be removed, and whose content is the average, null when no value is counted. It is the
 * in-memory counterpart of the SQL function of the same key.
 */
public class AvgFunction extends AAggregationFunction implements IHistoryAggregationFunction {

	private static final long serialVersionUID = 60000L;

	/** Plugin key of this implementation */
	public static final String PLUGIN_KEY = "AVG";

	/** Constructor. */
	public AvgFunction() {
		super(PLUGIN_KEY);
	}

	@Override
	public Object key() {
		return PLUGIN_KEY;
	}

	/**
	 * The average of numbers is a nullable double; the other types are rejected.
	 */
	@Override
	public int getAggregatedType(final int sourceType) {
		if (Types.isDictionary(sourceType) || Types.isArray(sourceType)) {
			throw unsupportedSourceType(sourceType);
		}
		switch (ExtendedContentType.fromType(sourceType)) {
		case INTEGER:
		case LONG:
		case FLOAT:
		case DOUBLE:
			return Types.TYPE_DOUBLE_NULLABLE;
		default:
			throw unsupportedSourceType(sourceType);
		}
	}

	@Override
	public IAggregation createAggregation(final String fieldName, final int sourceType) {
		return new HistoryAggregation(fieldName, this, sourceType, getAggregatedType(sourceType));
	}

	@Override
	public IHistory createHistory(final int type) {
		return new History();
	}

	/**
	 * History of the sum and the count of the non-null contributed values: its content is their
	 * average, null if none is counted.
	 */
	public static class History implements IHistory {

		private static final long serialVersionUID = 60000L;

		/** The sum of the values. */
		protected double sum;

		/** The number of values. */
		protected long count;

		/**
		 * Adds or removes values.
		 *
		 * @param sum the sum of the values, negative to remove them
		 * @param count the number of values, negative to remove them
		 */
		protected void add(final double sum, final long count) {
			this.sum += sum;
			this.count += count;
		}

		@Override
		public void contribute(final boolean toRemove, final Object... parameters) {
			if (parameters[0] != null) {
				final double value = ((Number) parameters[0]).doubleValue();
				add(toRemove ? -value : value, toRemove ? -1L : 1L);
			}
		}

		@Override
		public void merge(final boolean toRemove, final IHistory historyToMerge) {
			final History other = (History) historyToMerge;
			add(toRemove ? -other.sum : other.sum, toRemove ? -other.count : other.count);
		}

		@Override
		public Object getContent() {
			return this.count == 0L ? null : this.sum / this.count;
		}

		@Override
		public History clone() {
			final History clone = new History();
			clone.add(this.sum, this.count);
			return clone;
		}
	}

}
