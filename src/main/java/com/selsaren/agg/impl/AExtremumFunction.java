package com.selsaren.agg.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.agg.IHistory;
import com.selsaren.agg.IHistoryAggregationFunction;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.store.ChunkFactories;
import com.selsaren.store.ExtendedContentType;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.Types;

import java.util.TreeMap;

/**
 * Base of the functions keeping the least or the greatest of the non-null comparable values of their
 * source. An extremum cannot be undone from the aggregate alone: the function registered under the
 * key only aggregates, and the one of {@link #withRemovalSupport()} keeps, as the
 * {@link DistinctCountFunction} does, a {@link IHistory history} of the contributed values, counted.
 */
public abstract class AExtremumFunction extends AAggregationFunction implements IHistoryAggregationFunction {

	private static final long serialVersionUID = 60000L;

	/** Whether the greatest value is kept, else the least. */
	protected final boolean max;

	/** Whether the aggregates are histories, from which contributions can be removed. */
	protected final boolean removable;

	/**
	 * Constructor.
	 *
	 * @param name the name of the function, its plugin key
	 * @param max whether the greatest value is kept, else the least
	 * @param removable whether the aggregates are histories, from which contributions can be removed
	 */
	protected AExtremumFunction(final String name, final boolean max, final boolean removable) {
		super(name);
		this.max = max;
		this.removable = removable;
	}

	/**
	 * @return the same function, keeping histories of the values
	 */
	protected abstract AExtremumFunction createRemovable();

	@Override
	public Object key() {
		return this.name;
	}

	/**
	 * The numbers keep their type, made nullable so that an aggregate without value stays null; the
	 * other comparable values are aggregated as objects. Dictionaries, booleans and arrays are
	 * rejected.
	 */
	@Override
	public int getAggregatedType(final int sourceType) {
		if (Types.isDictionary(sourceType) || Types.isArray(sourceType)) {
			throw unsupportedSourceType(sourceType);
		}
		switch (ExtendedContentType.fromType(sourceType)) {
		case BOOLEAN:
			throw unsupportedSourceType(sourceType);
		case INTEGER:
			return Types.TYPE_INT_NULLABLE;
		case LONG:
			return Types.TYPE_LONG_NULLABLE;
		case FLOAT:
			return Types.TYPE_FLOAT_NULLABLE;
		case DOUBLE:
			return Types.TYPE_DOUBLE_NULLABLE;
		default:
			return Types.TYPE_OBJECT;
		}
	}

	@Override
	public IAggregation createAggregation(final String fieldName, final int sourceType) {
		final int aggregatedType = getAggregatedType(sourceType);
		if (this.removable) {
			return new HistoryAggregation(fieldName, this, sourceType, aggregatedType);
		}
		return new AAggregation<AExtremumFunction>(fieldName, this, sourceType, aggregatedType) {
			private static final long serialVersionUID = 60000L;

			@Override
			public IChunkFactory<?> createChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings) {
				switch (ExtendedContentType.fromType(aggregatedType)) {
				case INTEGER:
					return ChunkFactories.intChunkFactory(isTransient, allocationSettings, true);
				case LONG:
					return ChunkFactories.longChunkFactory(isTransient, allocationSettings, true);
				case FLOAT:
					return ChunkFactories.floatChunkFactory(isTransient, allocationSettings, true);
				case DOUBLE:
					return ChunkFactories.doubleChunkFactory(isTransient, allocationSettings, true);
				default:
					return ChunkFactories.objectChunkFactory(isTransient, allocationSettings);
				}
			}

			@Override
			public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter aggregates) {
				return new ExtremumBinding(source, aggregates);
			}

			@Override
			public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter aggregates) {
				return new ExtremumBinding(source, aggregates);
			}
		};
	}

	/**
	 * @return this function if it keeps histories, else the same function keeping histories
	 */
	@Override
	public AExtremumFunction withRemovalSupport() {
		return this.removable ? this : createRemovable();
	}

	@Override
	public IHistory createHistory(final int type) {
		return new History(this.max);
	}

	/**
	 * @param value a value
	 * @param extremum the current extremum
	 * @return whether the value replaces the extremum
	 */
	@SuppressWarnings("unchecked")
	protected boolean isBetter(final Object value, final Object extremum) {
		final int comparison = ((Comparable<Object>) value).compareTo(extremum);
		return this.max ? comparison > 0 : comparison < 0;
	}

	@Override
	public boolean equals(final Object obj) {
		return super.equals(obj) && ((AExtremumFunction) obj).removable == this.removable;
	}

	@Override
	public int hashCode() {
		return super.hashCode() * 31 + Boolean.hashCode(this.removable);
	}

	/**
	 * Binding keeping the extremum of the contributions, null until a non-null value is contributed.
	 * It cannot remove a contribution.
	 */
	protected class ExtremumBinding extends AAggregationBinding {

		/** The contributions. */
		protected final IArrayReader input;

		/** The extrema. */
		protected final IArrayWriter output;

		/** Reads the extrema. */
		protected final IArrayReader outputReader;

		/**
		 * Constructor.
		 *
		 * @param input the contributions
		 * @param output the extrema, also readable
		 */
		protected ExtremumBinding(final IArrayReader input, final IArrayWriter output) {
			this.input = input;
			this.output = output;
			this.outputReader = (IArrayReader) output;
		}

		/**
		 * @param from a contribution row
		 * @return the contributed value, the content of the {@link IHistory history} held there by the
		 *         aggregates of a store taking removals, null if none
		 */
		protected Object contribution(final int from) {
			final Object value = this.input.isNull(from) ? null : this.input.read(from);
			return value instanceof IHistory ? ((IHistory) value).getContent() : value;
		}

		@Override
		public void aggregate(final int from, final int to) {
			final Object value = contribution(from);
			if (value == null) {
				return;
			}
			if (this.outputReader.isNull(to) || isBetter(value, this.outputReader.read(to))) {
				this.output.write(to, value);
			}
		}

		@Override
		public void disaggregate(final int from, final int to) {
			throw new UnsupportedOperationException("The " + AExtremumFunction.this.name
					+ " aggregation function cannot remove a contribution: use its withRemovalSupport() function.");
		}

		@Override
		public void copy(final int from, final int to) {
			this.output.write(to, contribution(from));
		}
	}

	/**
	 * History of the non-null contributed values, with their number of contributions: its content is
	 * the extremum of the values, null if none.
	 */
	public static class History implements IHistory {

		private static final long serialVersionUID = 60000L;

		/** Whether the content is the greatest value, else the least. */
		protected final boolean max;

		/** The number of contributions of each value, in the natural order of the values. */
		protected final TreeMap<Object, Integer> counts = new TreeMap<>();

		/**
		 * Constructor.
		 *
		 * @param max whether the content is the greatest value, else the least
		 */
		public History(final boolean max) {
			this.max = max;
		}

		/**
		 * Adds or removes contributions of a value.
		 *
		 * @param value the value
		 * @param count the number of contributions, negative to remove them
		 */
		protected void add(final Object value, final int count) {
			final int newCount = this.counts.getOrDefault(value, 0) + count;
			if (newCount < 0) {
				throw new IxdaRoRuntimeException("The value " + value + " is never contributed to the history.");
			}
			if (newCount == 0) {
				this.counts.remove(value);
			} else {
				this.counts.put(value, newCount);
			}
		}

		@Override
		public void contribute(final boolean toRemove, final Object... parameters) {
			if (parameters[0] != null) {
				add(parameters[0], toRemove ? -1 : 1);
			}
		}

		@Override
		public void merge(final boolean toRemove, final IHistory historyToMerge) {
			final History other = (History) historyToMerge;
			if (other == this) {
				throw new IllegalArgumentException("Illegal merge operation: trying to merge history with itself.");
			}
			other.counts.forEach((value, count) -> add(value, toRemove ? -count : count));
		}

		@Override
		public Object getContent() {
			if (this.counts.isEmpty()) {
				return null;
			}
			return this.max ? this.counts.lastKey() : this.counts.firstKey();
		}

		@Override
		public History clone() {
			final History clone = new History(this.max);
			clone.counts.putAll(this.counts);
			return clone;
		}
	}

}
