package com.selsaren.agg.impl;

import com.selsaren.agg.IAggregationBinding;
import com.selsaren.agg.IHistory;
import com.selsaren.agg.IHistoryAggregationFunction;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.store.ChunkFactories;
import com.selsaren.store.IChunkFactory;

/**
 * Aggregation whose aggregates are the {@link IHistory histories} of the contributions, created by an
 * {@link IHistoryAggregationFunction}.
 */
public class HistoryAggregation extends AAggregation<IHistoryAggregationFunction> {

	private static final long serialVersionUID = 60000L;

	/**
	 * Constructor.
	 *
	 * @param fieldName the identifier of the source
	 * @param aggregationFunction the function creating the histories
	 * @param sourceType the type of the source
	 * @param aggregatedType the type of the content of the histories
	 */
	public HistoryAggregation(
			final String fieldName,
			final IHistoryAggregationFunction aggregationFunction,
			final int sourceType,
			final int aggregatedType) {
		super(fieldName, aggregationFunction, sourceType, aggregatedType);
	}

	@Override
	public IChunkFactory<?> createChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings) {
		return ChunkFactories.objectChunkFactory(isTransient, allocationSettings);
	}

	@Override
	public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter aggregates) {
		return new HistoryBinding(source, aggregates) {
			@Override
			protected void contribute(final IHistory history, final boolean toRemove, final int from) {
				history.contribute(toRemove, this.input.read(from));
			}
		};
	}

	@Override
	public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter aggregates) {
		return new HistoryBinding(source, aggregates) {
			@Override
			protected void contribute(final IHistory history, final boolean toRemove, final int from) {
				final IHistory other = (IHistory) this.input.read(from);
				if (other != null) {
					history.merge(toRemove, other);
				}
			}
		};
	}

	/**
	 * Binding contributing to the histories held by the aggregates.
	 */
	protected abstract class HistoryBinding extends AAggregationBinding {

		/** The contributions. */
		protected final IArrayReader input;

		/** The histories. */
		protected final IArrayWriter output;

		/** Reads the histories. */
		protected final IArrayReader outputReader;

		/**
		 * Constructor.
		 *
		 * @param input the contributions
		 * @param output the histories, also readable
		 */
		protected HistoryBinding(final IArrayReader input, final IArrayWriter output) {
			this.input = input;
			this.output = output;
			this.outputReader = (IArrayReader) output;
		}

		/**
		 * Adds or removes a contribution to a history.
		 *
		 * @param history the history
		 * @param toRemove whether the contribution is removed
		 * @param from the row of the contribution
		 */
		protected abstract void contribute(IHistory history, boolean toRemove, int from);

		/**
		 * @param to an aggregate row
		 * @return the history of the row, created if it has none
		 */
		protected IHistory history(final int to) {
			IHistory history = (IHistory) this.outputReader.read(to);
			if (history == null) {
				history = HistoryAggregation.this.aggregationFunction.createHistory(HistoryAggregation.this.sourceType);
				this.output.write(to, history);
			}
			return history;
		}

		@Override
		public void aggregate(final int from, final int to) {
			contribute(history(to), false, from);
		}

		@Override
		public void disaggregate(final int from, final int to) {
			contribute(history(to), true, from);
		}

		@Override
		public void copy(final int from, final int to) {
			final IHistory history = HistoryAggregation.this.aggregationFunction.createHistory(HistoryAggregation.this.sourceType);
			contribute(history, false, from);
			this.output.write(to, history);
		}
	}

}
