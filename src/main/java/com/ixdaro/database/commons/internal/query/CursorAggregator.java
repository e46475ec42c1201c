package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.database.internal.query.CoordinatesFormat;
import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.query.ICoordinatesFormat;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.internal.query.PointAggregateStore;
import com.ixdaro.type.FieldType;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.impl.IntegerArrayDictionaryWithHash;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.pivot.agg.IAggregatedElement;
import com.selsaren.pivot.agg.impl.AggregateStore;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.util.impl.InterruptionUtil;
import com.selsaren.vector.impl.Vectors;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalResultTracker;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Utility for aggregating a {@link ICursor}.
 *
 * The aggregated results are output as an {@link IAggregateQueryResult} backed by a
 * {@link PointAggregateStore}.
 * <br>
 * The requirement at the cursor level: the first <b>n</b> fields must be the grouping
 * coordinates, typed in sync with the string <-> ID conversion dictionaries array,
 * and must be followed by the measure columns, in sync with the measures collection.
 *
 * To perform the aggregation :
 * <ol>
 *     <li>use {@link #getQueryAcceptor(IPartitionedAggregateResultAcceptor)} to generate the
 *     aggregator for a query, passing in the result acceptor;</li>
 *     <li>pass the result of this method to the query runner.</li>
 * </ol>
 */
public class CursorAggregator {

	/** The dictionaries used by the aggregates. */
	protected final Map<String, IDictionary<Object>> groupByFieldDictionaries;

	/** The dictionaries used by the measures. */
	protected final Map<String, IDictionary<Object>> measureDictionaries;

	/**
	 * The measures to use for aggregation.
	 */
	protected final Collection<? extends IAggregatedElement> measures;

	/** The aggregate store gather the aggregates into blocks of this size. */
	protected final int chunkSize;

	/**
	 * The coordinates (ie grouping columns), as the first fields of the {@link IRecordFormat} of the
	 * {@link ICursor}.
	 */
	protected final int[] rangeCoordinates;

	/** Supplies the trackers of the size of the results. */
	protected final Supplier<? extends IRetrievalResultTracker> sizeTrackerSupplier;

	/**
	 * Constructor.
	 *
	 * @param groupByFieldDictionaries The collection of the dictionaries that contains the group by fields.
	 * @param measureDictionaries The collection of the dictionaries that contains the measures.
	 * @param measures The measures to use for aggregation.
	 * @param chunkSize The size of the blocks of the aggregate store.
	 * @param sizeTrackerSupplier The factory supplying the size trackers to use when a new {@link IAggregateQueryResult} is created.
	 */
	public CursorAggregator(
			Map<String, IDictionary<Object>> groupByFieldDictionaries,
			Map<String, IDictionary<Object>> measureDictionaries,
			Collection<? extends IAggregatedElement> measures,
			int chunkSize,
			Supplier<? extends IRetrievalResultTracker> sizeTrackerSupplier) {
		this.groupByFieldDictionaries = groupByFieldDictionaries;
		this.measureDictionaries = measureDictionaries;
		this.measures = measures;
		this.chunkSize = chunkSize;
		// Coordinates are the positions 0..n-1, where n is the number of group-by dictionaries;
		// for example, 3 dictionaries give [0, 1, 2]. This is why the grouping fields must come
		// first in the cursor's record format.
		this.rangeCoordinates = IntStream.range(0, groupByFieldDictionaries.size()).toArray();
		this.sizeTrackerSupplier = sizeTrackerSupplier;
	}

	/**
	 * Returns a new {@link IPartitionedResultAcceptor} which will process each {@link ICursor} it receives to aggregate
	 * its data into a {@link IAggregateQueryResult}. The {@link IAggregateQueryResult} will then be transfered to the underlying
	 * {@link IPartitionedAggregateResultAcceptor}.
	 *
	 * @param resultAcceptor The result acceptor to forward results to
	 *
	 * @return The {@link IPartitionedResultAcceptor}
	 */
	public IPartitionedResultAcceptor getQueryAcceptor(IPartitionedAggregateResultAcceptor resultAcceptor) {
		return new RecordAggregatorResultAcceptor(this, resultAcceptor);
	}

	/**
	 * Aggregate the given {@link ICursor}.
	 *
	 * @param partitionResult The {@link ICursor} to aggregate
	 * @return The {@link IAggregateQueryResult} corresponding to the aggregated cursor
	 */
	private IAggregateQueryResult aggregateCursor(ICursor partitionResult) {
		// The fence is held for the whole cursor read. The finally block releases it even when
		// aggregation throws or is interrupted.
		Object fence = ActiveCollector.acquireFastFence();
		try {
			return unfencedAggregatorCursor(partitionResult);
		} finally {
			ActiveCollector.releaseFastFence(fence);
		}
	}

	/**
	 * Aggregate the given {@link ICursor} without acquiring a fence.
	 * To use with caution.
	 *
	 * @param partitionResult The {@link ICursor} to aggregate
	 * @return The {@link IAggregateQueryResult} corresponding to the aggregated cursor
	 */
	private IAggregateQueryResult unfencedAggregatorCursor(ICursor partitionResult) {
		// An empty cursor yields null rather than an empty result. Downstream acceptors must
		// therefore accept null for a partition without rows.
		if (!partitionResult.hasNext()) {
			return null;
		}

		final int[] rangeCoords = this.rangeCoordinates;
		final int numRangeCoords = rangeCoords.length;
		// One tracker is created per cursor. It is shared with the result store and fed below.
		final IRetrievalResultTracker tracker = this.sizeTrackerSupplier.get();
		final PointAggregateStore resultStore =
				new PointAggregateStore(
						new IntegerArrayDictionaryWithHash(numRangeCoords),
						new AggregateStore(this.measures, this.chunkSize, true, Vectors.DEFAULT_BLOCK_SIZE),
						tracker);

		// Rows are moved in batches of at most 128. The block is built with the same capacity, so
		// every transfer fits in it.
		final int[] records = new int[128];
		final PointIndexedRecordBlock block =
				new PointIndexedRecordBlock(
					partitionResult.getRecordFormat(),
					numRangeCoords,
					this.measureDictionaries,
					records.length);
		final JitPointAggregator pointAggregator =
				new JitPointAggregator(block, resultStore, rangeCoords);

		int numRecords;
		// transfer returns the number of rows moved, and the loop ends when it returns 0.
		while ((numRecords = partitionResult.transfer(block, records, records.length)) > 0) {
			// Interruption is checked once per batch, not once per row.
			InterruptionUtil.checkInterruption();
			pointAggregator.aggregateRows(0, numRecords);
			// The running number of distinct points is reported, not the count added by this
			// batch.
			tracker.contributeWithTotal(resultStore.getPoints().size());
		}

		final AggregateQueryResult queryResult = new AggregateQueryResult(
				resultStore,
				this.groupByFieldDictionaries,
				recordFormatToCoordinatesFormat(partitionResult.getRecordFormat()));
		return queryResult;
	}

	private ICoordinatesFormat recordFormatToCoordinatesFormat(IRecordFormat recordFormat) {
		// Only the first n field names are kept, matching rangeCoordinates. The measure columns
		// that follow them are left out.
		final List<String> fieldNames =
				recordFormat
						.getFieldNames()
						.subList(0, this.rangeCoordinates.length);
		// Copying with length n truncates the type array to the grouping fields.
		final int[] fieldTypes = Arrays.copyOf(recordFormat.getNonDictionarizedTypes(), this.rangeCoordinates.length);

		return new CoordinatesFormat(
				fieldNames,
				IntStream
						.of(fieldTypes)
						.mapToObj(FieldType::getEquivalentFieldType)
						.collect(Collectors.toUnmodifiableList()));
	}

	/**
	 * {@link IPartitionedResultAcceptor Result acceptor} to use for aggregating the results of a query.
	 * Each cursor returned by the query will be aggregated.
	 *
	 * <p> The result of the aggregation is then sent to the underlying {@link IPartitionedAggregateResultAcceptor}.
	 */
	public static class RecordAggregatorResultAcceptor implements IPartitionedResultAcceptor {

		/**
		 * The aggregator to use to fold the results.
		 */
		protected final CursorAggregator aggregator;
		/**
		 * The underlying result acceptor
		 */
		protected final IPartitionedAggregateResultAcceptor queryAcceptor;

		/**
		 * Constructor.
		 *
		 * @param aggregator The aggregator to use to fold the results.
		 * @param queryAcceptor The underlying result acceptor to forward the created {@link IAggregateQueryResult} to
		 */
		public RecordAggregatorResultAcceptor(CursorAggregator aggregator, IPartitionedAggregateResultAcceptor queryAcceptor) {
			this.aggregator = aggregator;
			this.queryAcceptor = queryAcceptor;
		}

		/**
		 * Aggregate the given {@link ICursor} using the given {@link CursorAggregator}
		 * and forward the resulting {@link IAggregateQueryResult} to the underlying {@link IPartitionedAggregateResultAcceptor}.
		 *
		 * @param partitionId The index of the current partition
		 * @param resultCursor The {@link ICursor} to aggregate
		 */
		@Override
		public void onResult(int partitionId, ICursor resultCursor) {
			// aggregateCursor drains the cursor through transfer, so any row still available
			// afterwards means data was skipped.
			IAggregateQueryResult queryResult = this.aggregator.aggregateCursor(resultCursor);

			if(resultCursor.next()){
				// Leftover rows raise an error before forwarding, so a partial aggregate never
				// reaches the downstream acceptor.
				throw new IllegalStateException(String.format("Result not entirely consumed for partition %d", partitionId));
			}

			// queryResult is null when the cursor had no rows.
			this.queryAcceptor.onResult(partitionId, queryResult);
		}

		@Override
		public void complete() {
			// Completion and failure are passed straight through without any local state.
			this.queryAcceptor.complete();
		}

		@Override
		public void completeExceptionally(Throwable ex) {
			this.queryAcceptor.completeExceptionally(ex);
		}
	}
}
