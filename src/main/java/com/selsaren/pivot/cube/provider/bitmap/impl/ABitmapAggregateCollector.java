package com.selsaren.pivot.cube.provider.bitmap.impl;

import com.ixdaro.column.impl.MultiColumnarTableWrapper;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IBitmapIndex;
import com.selsaren.chunk.array.impl.ChunkArray;
import com.selsaren.chunk.impl.ChunkSingleTimestamp;
import com.selsaren.column.IColumnarTable;
import com.selsaren.dic.IPointList;
import com.selsaren.index.IIntegerArrayVersion;
import com.selsaren.index.impl.Bits;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.agg.IAggregateStore;
import com.selsaren.pivot.agg.IAggregateStoreBinding;
import com.selsaren.pivot.agg.impl.AggregateStore;
import com.selsaren.pivot.cube.provider.impl.AAggregateCollector;
import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.contribution.AContributionTaskWithLock;
import com.syvirel.biz.pivot.contribution.IAggregatedContributionHolder;
import com.syvirel.biz.pivot.contribution.IContributionTask;
import com.syvirel.biz.pivot.contribution.IFactContributionHolder;

import gnu.trove.TIntCollection;
import gnu.trove.procedure.TIntProcedure;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.StampedLock;

/**
 * An aggregate collector for bitmap providers. This class deals with <b>ONLY</b> the bitmaps (in one or many dimensions) : the aggregated
 * measures are managed by the aggregate store of the provider base.
 *
 * @param <T> the type of index
 */
public abstract class ABitmapAggregateCollector<T extends IBitmapIndex>
		extends AAggregateCollector<AIndexedAggregateProviderBase<T>, ABitmapAggregateCollector<T>, AIndexedAggregateProviderTransaction<T>> {

	/** Set of points impacted by the contributions. */
	protected final TIntCollection impactedPoints = new TIntHashSet();

	/** Bitmap of impacted points. Null until {@link #prepareCommit(IEpoch)} is called. */
	protected IBitmap impactedPointsBitmap;

	/**
	 * Constructor.
	 *
	 * @param transaction Parent transaction
	 */
	protected ABitmapAggregateCollector(final AIndexedAggregateProviderTransaction<T> transaction) {
		super(transaction);
	}

	/**
	 * Applies the procedure to each impacted point.
	 *
	 * @param procedure the procedure to apply
	 */
	public void forEachPoint(final TIntProcedure procedure) {
		this.impactedPoints.forEach(procedure);
	}

	/**
	 * Marks a point as impacted.
	 *
	 * @param point the impacted point
	 */
	public void addImpactedPoint(final int point) {
		// Adding a point twice has no effect, since the collection is a set.
		this.impactedPoints.add(point);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEmpty() {
		// the data-structure is a set so we are sure that non-empty means new non null-data.
		return this.impactedPoints.isEmpty();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasOverflowed() {
		// This collector never reports an overflow.
		return false;
	}

	/**
	 * Marks every point that has an aggregate as impacted.
	 */
	public void setAllPointsAsImpacted() {
		final AIndexedAggregateProviderBase<T> base = this.transaction.getBase();
		final IIntegerArrayVersion mapping = base.pointToAggregateMapping.getMostRecentVersion();
		final int emptyValue = mapping.getEmptyValue();

		for (int point = 0; point < mapping.size(); point++) {
			// Only points whose mapping holds a value other than the empty marker have an
			// aggregate. Points past mapping.size() are never marked.
			if (mapping.getValue(point) != emptyValue) {
				this.addImpactedPoint(point);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void contribute(final IFactContributionHolder holder) throws ContributionException {
		final long[] pointToContributionMappings = mapContributions(holder.getPoints(), holder.size());
		final ContributionBindings contributionBindings = this.bindTargetToSource(holder);

		// perform the actual contribution
		this.contributeValues(holder.getPartitionId(), holder.getValues(), pointToContributionMappings, contributionBindings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void contribute(final IAggregatedContributionHolder holder) {
		final long[] pointToContributionMappings;

		try {
			pointToContributionMappings = this.mapContributions(holder.getPoints(), holder.size());
		} catch (final ContributionException e) {
			// This overload cannot throw ContributionException, so a mapping failure is rethrown
			// unchecked with the partition id.
			throw new IxdaRoRuntimeException("Failed to map points into partition " + holder.getPartitionId(), e);
		}

		final ContributionBindings contributionBindings = this.bindTargetToSource(holder);
		this.contributeValues(
				holder.getPartitionId(),
				holder.getValues(),
				pointToContributionMappings,
				contributionBindings
		);
	}

	/**
	 * Bind the store and the contributed aggregated values (picking the right column)
	 *
	 * @param holder holder
	 * @return the bindings
	 */
	private ContributionBindings bindTargetToSource(final IFactContributionHolder holder) {
		final AggregateStore providerAggregateStore = this.transaction.getBase().aggregateStore;

		final IColumnarTable contributedFacts = holder.getValues();
		final IAggregateStoreBinding binding = providerAggregateStore.bindSource(contributedFacts);

		return ContributionBindings.create(providerAggregateStore, binding);
	}

	/**
	 * Bind the store and the contributed aggregated values (picking the right column)
	 *
	 * @param holder holder
	 * @return the bindings
	 */
	private ContributionBindings bindTargetToSource(final IAggregatedContributionHolder holder) {
		final IAggregateStore providerAggregateStore = this.transaction.getBase().aggregateStore;
		// Aggregated contributions are bound with the timestamp column appended. Fact
		// contributions bind the raw values through bindSource.
		final IColumnarTable contributedData = this.getContributionWithTimestamp(holder);
		final IAggregateStoreBinding binding = providerAggregateStore.bindAggregates(contributedData);
		return ContributionBindings.create(providerAggregateStore, binding);
	}

	/**
	 * Get the contributed data + timestamp column (for temporal aggregate provider)
	 *
	 * @param holder Aggregated Contribution holder
	 * @return the table
	 */
	@SuppressWarnings("unchecked")
	protected IColumnarTable getContributionWithTimestamp(final IAggregatedContributionHolder holder) {
		// Every row of the wrapped table reads the same holder timestamp under the column name
		// "update.TIMESTAMP", beside the holder's own columns.
		final IColumnarTable timestampTable = ChunkArray.singleColumn(
				new ChunkSingleTimestamp(holder.getTimestamp()),
				"update.TIMESTAMP"
		);
		return new MultiColumnarTableWrapper(
				holder.getValues(),
				timestampTable
		);
	}

	/**
	 * Performs the contribution to the specified partition.
	 *
	 * @param partitionId Identifier of the partition to contribute into
	 * @param contribution Contributed values
	 * @param contribPos Contribution mapping entries
	 * @param contributionBindings Contribution bindings
	 */
	private void contributeValues(
			final int partitionId,
			final IColumnarTable contribution,
			final long[] contribPos,
			final ContributionBindings contributionBindings
	) {
		// The contribution never waits for the transaction lock. If the lock is held, this is
		// treated as a broken assumption, not contention. The finally below releases the lock only
		// after it was actually acquired.
		if (!this.transaction.transactionLock.tryLock()) {
			throw new AssertionError("People are waiting for the transaction lock");
		}

		try {
			// each contribution entry is mapped to an aggregate entry
			final long[] aggRowsMappings;
			try {
				// Rows and counts are assigned before any measure task is built, because every
				// task reads aggRowsMappings to find its target row.
				aggRowsMappings = this.assignTargetRowsAndCount(contribPos, contributionBindings.getCountBinding(),
						contributionBindings.getSelfCountBinding());
			} catch (final ContributionException e) {
				throw new IxdaRoRuntimeException("Cannot contribute counts into partition " + partitionId, e);
			}

			// aggregate contribution
			final IContributionTask[] contributionTasks =
					this.createContributionTasks(contribution, contribPos, contributionBindings, aggRowsMappings);

			// actually contribute those
			performContributions(contributionTasks, partitionId);
		} finally {
			this.transaction.transactionLock.unlock();
		}
	}

	/**
	 * Creates the contribution tasks for each of the measure columns.
	 *
	 * @param contribution Contributed values
	 * @param contribPos Contribution mapping entries
	 * @param contributionBindings Contribution bindings
	 * @param aggRowsMappings Aggregation mapping
	 * @return Contribution tasks performing actual contribution
	 */
	private IContributionTask[] createContributionTasks(
			final IColumnarTable contribution,
			final long[] contribPos,
			final ContributionBindings contributionBindings,
			final long[] aggRowsMappings
	) {
		final List<String> aggStoreColumnNames = this.extractColumnNames(contributionBindings.getStore());
		final int aggBaseSize = this.transaction.initialStoreSize;
		// ignore the count column (index 0)
		final IAggregationBinding[] columnBindings = contributionBindings.getColumnBindings();
		// ignore the count column (index 0)
		final IAggregationBinding[] selfColumnBindings = contributionBindings.getSelfColumnBindings();
		final int numBindings = columnBindings.length;
		// Slot 0 holds the count binding, which assignTargetRowsAndCount has already handled, so
		// it gets no task. Binding b goes into task b - 1. At least the count binding must be
		// present, or the array size is negative.
		final IContributionTask[] contributionTasks = new IContributionTask[numBindings - 1];
		for (int b = 1; b < numBindings; b++) {
			final IAggregationBinding columnBinding = columnBindings[b];
			final IAggregationBinding selfColumnBinding = selfColumnBindings[b];

			contributionTasks[b - 1] = this.new AggregateStoreContributionTask(
					aggRowsMappings,
					contribPos,
					aggBaseSize,
					columnBinding,
					selfColumnBinding,
					this.transaction.aggregateStoreColumnsLock.get(b),
					contributionBindings.getStore(),
					aggStoreColumnNames,
					contribution,
					b
			);
		}

		return contributionTasks;
	}

	/**
	 * Performs a list of contribution tasks.
	 *
	 * @param contributionTasks Contribution tasks
	 * @param partitionId Partition identifier
	 */
	private void performContributions(final IContributionTask[] contributionTasks, final int partitionId) {
		try {
			for (final IContributionTask task : contributionTasks) {
				// Tasks must complete immediately. A task that would have to wait on its column
				// lock is an error, not a retry. Null entries are skipped.
				if (task != null && !task.tryPerform()) {
					throw new AssertionError("Cannot directly perform a store contribution");
				}
			}
		} catch (final ContributionException e) {
			throw new IxdaRoRuntimeException("Cannot merge contributions for measures into partition " + partitionId, e);
		}

	}

	/**
	 * Creates a {@link ContributionException} for the given exception.
	 *
	 * @param aggStore Aggregation store
	 * @param aggColumnName name of the contributed-to column
	 * @param measureStore Contributed values
	 * @param contribPos Position of contribution in contributed values
	 * @param exception Exception to enrich
	 * @return Contribution exception to throw
	 */
	protected ContributionException createContributionError(
			final IAggregateStore aggStore,
			final String aggColumnName,
			final IColumnarTable measureStore,
			final int contribPos,
			final RuntimeException exception
	) {
		final int aggColumnIdx = aggStore.getColumnIndex(aggColumnName);
		// If the column cannot be resolved, the original cause is still returned. The lookup
		// failure is attached as suppressed, so the report itself never hides the real error.
		if (aggColumnIdx < 0) {
			final IxdaRoRuntimeException suppressed =
					new IxdaRoRuntimeException("An error occurred while creating error message: "
							+ "unknown aggregate column " + aggColumnName);
			final ContributionException contributionException = new ContributionException(exception);
			contributionException.addSuppressed(suppressed);
			return contributionException;
		}
		final String[] inputFields = aggStore.getColumnInputFieldNames(aggColumnIdx);

		final StringBuilder sb = new StringBuilder();
		for (final String inputField : inputFields) {
			final int inputColumnIdx = measureStore.getColumnIndex(inputField);
			if (inputColumnIdx < 0) {
				final IxdaRoRuntimeException suppressed =
						new IxdaRoRuntimeException("An error occurred while creating error message: "
								+ "unknown input column " + inputField);
				final ContributionException contributionException = new ContributionException(exception);
				contributionException.addSuppressed(suppressed);
				return contributionException;
			}

			// This adds one line per input field of the aggregate column, each quoting the
			// contributed value read at contribPos.
			sb.append("Unexpected exception while contributing to BITMAP column ")
					.append(aggColumnName)
					.append(" with value [")
					.append(measureStore.read(contribPos, inputColumnIdx))
					.append(']')
					.append(" from field [")
					.append(inputField)
					.append(']')
					.append('\n');
		}

		return new ContributionException(sb.toString(), exception);
	}

	// ======= HELPER METHODS TO IMPLEMENT ======

	/**
	 * Use the aggregate binding rather to contribute to the column
	 * @param aggBaseSize The initial size of the store
	 * @param srcPartitionId the partition of the source
	 * @param srcOffset the offset of the source row
	 * @param dstPartitionId the partition of the aggregated row
	 * @param dstOffset the offset of the aggregated row
	 * @param columnBinding contribution bindings
	 * @param selfBinding self-contribution bindings (aggregating a value into itself)
	 */
	protected abstract void contributeToColumn(int aggBaseSize, final int srcPartitionId, final int srcOffset, final int dstPartitionId, final int dstOffset,
			IAggregationBinding columnBinding, final IAggregationBinding selfBinding);

	/**
	 * Maps the contributions with the bitmaps into an integer array.
	 * @param buffer The points to contribute to
	 * @param size The size of the buffer.
	 * @return a mapping "PartitionIDmapping" -> "index in the source"
	 * @throws ContributionException the exception
	 */
	protected abstract long[] mapContributions(IPointList buffer, int size) throws ContributionException;

	/**
	 * Updates mapping for creating or acquiring aggregate rows for each contribution row. This mapping will be used in
	 * {@link #createContributionTasks} then {@link AggregateStoreContributionTask#doPerform()} to locate the aggregate row a measure value should be
	 * contributed to.
	 *
	 * @return the mapping for each source.
	 */
	protected long[] assignTargetRowsAndCount(
			final long[] pointToContributionMapping,
			final IAggregationBinding countBinding,
			final IAggregationBinding selfCountBinding
	) throws ContributionException {
		// The fence is held for the whole unsafe assignment and released in finally, even when it
		// throws.
		final Object stamp = this.acquireFence();

		try {
			return this.unsafeAssignTargetRowsAndCount(pointToContributionMapping, countBinding, selfCountBinding);
		} finally {
			this.releaseFence(stamp);
		}
	}

	/**
	 * Updates mapping for creating or acquiring aggregate rows for each contribution row. To be defined for each
	 * different implementations of aggregate provider.
	 *
	 * @param pointToContributionMapping The source data
	 * @param countBinding The count column binding
	 * @param selfCountBinding The aggregating count column binding
	 * @return The aggregate rows target
	 */
	protected abstract long[] unsafeAssignTargetRowsAndCount(
			final long[] pointToContributionMapping,
			final IAggregationBinding countBinding,
			final IAggregationBinding selfCountBinding
	) throws ContributionException;

	/**
	 * Converts the matching vector in a bitmap.
	 *
	 * @param epoch The epoch being prepared.
	 */
	protected void prepareCommit(final IEpoch epoch) {
		// With no impacted points, no bitmap is built and impactedPointsBitmap keeps its previous
		// value, null on a first call.
		if (!this.impactedPoints.isEmpty()) {
			final int[] points = this.impactedPoints.toArray();
			// sort the matching - important for bitmaps
			Arrays.sort(points);

			this.impactedPointsBitmap = this.getBase().bitmapMatcher.createBitmap();

			for (final int point : points) {
				this.impactedPointsBitmap.set(point);
			}
		}
	}

  /**
   * Extract the column names from a store. The count column is put in first position
   * 
   * @param store the store
   * @return the column names
   */
  private List<String> extractColumnNames(final IAggregateStore store) {
    final List<String> columnNames = new ArrayList<>(store.getColumnNames());
    final int countColumnIdx = store.getCountColumnIndex();
    // put the count column at position 0
    if (countColumnIdx != 0) {
      final String temp = columnNames.get(0);
      columnNames.set(0, columnNames.get(countColumnIdx));
      columnNames.set(countColumnIdx, temp);
    }
    return columnNames;
  }
  
	/**
	 * The aggregation task performer
	 */
	protected class AggregateStoreContributionTask extends AContributionTaskWithLock {

		/** Contribution mapping : source index to aggregation line index */
		protected final long[] aggRowsMappings;

		/** Source index to contribution handle mapping */
		protected final long[] pointToContributionMappings;

		/** The initial size */
		protected final int aggBaseSize;
		/** Aggregation data */
		protected final IAggregationBinding columnBinding;

		/** Self-aggregation column data */
		protected final IAggregationBinding selfColumnBinding;

		/** Contributed-to aggregate store */
		protected final IAggregateStore aggStore;

		/** Aggregate Column names */
		protected final List<String> aggStoreColumnNames;

		/** Contributed data */
		protected final IColumnarTable contributedValues;

		/** for error report: the index of the binding this contribution is performed for */
		protected final int bindingIndex;

		/**
		 * Build a new {@link AggregateStoreContributionTask} for the given aggregation task
		 *
		 * @param aggRowsMappings Contribution mapping : source index to aggregation line index
		 * @param pointToContributionMappings Source index to contribution handle mapping
		 * @param aggStoreColumnNames Aggregated column names
		 * @param aggBaseSize The initial size
		 * @param columnBinding Aggregation data
		 * @param selfColumnBinding Self-aggregation data
		 * @param bindingLock associated lock
		 * @param aggStore Contributed-to aggregate store
		 * @param contributedValues Contributed data
		 * @param bindingIndex for error report: the index of the binding this contribution is performed for
		 */
		public AggregateStoreContributionTask(
				final long[] aggRowsMappings,
				final long[] pointToContributionMappings,
				final int aggBaseSize,
				final IAggregationBinding columnBinding,
				final IAggregationBinding selfColumnBinding,
				final StampedLock bindingLock,
				final IAggregateStore aggStore,
				final List<String> aggStoreColumnNames,
				final IColumnarTable contributedValues,
				final int bindingIndex
		) {
			super(bindingLock);
			this.aggRowsMappings = aggRowsMappings;
			this.pointToContributionMappings = pointToContributionMappings;
			this.aggBaseSize = aggBaseSize;
			this.columnBinding = columnBinding;
			this.selfColumnBinding = selfColumnBinding;
			this.aggStore = aggStore;
			this.aggStoreColumnNames = aggStoreColumnNames;
			this.contributedValues = contributedValues;
			this.bindingIndex = bindingIndex;
		}

		@Override
		protected void doPerform() throws ContributionException {
			// contribute the whole contribution with the given assignment
			final int contributionCount = this.pointToContributionMappings.length;

			final Object stamp = ABitmapAggregateCollector.this.acquireFence();

			try {
				// aggRowsMappings[i] and pointToContributionMappings[i] describe the same
				// contributed row. Each long packs a partition id (unpack1) and an offset
				// (unpack2).
				for (int i = 0; i < contributionCount; i++) {
				  try {
				    final long m = this.aggRowsMappings[i];
  					// the expensive method : perform contribution to the targets
  					ABitmapAggregateCollector.this.contributeToColumn(
  							this.aggBaseSize,
  							Bits.unpack1(this.pointToContributionMappings[i]),
  							Bits.unpack2(this.pointToContributionMappings[i]),
  							Bits.unpack1(m),
  							Bits.unpack2(m),
  							this.columnBinding,
  							this.selfColumnBinding
  					);
  				} catch (final RuntimeException exception) {
  				  // The source offset is passed so the message can quote the value that failed for
  				  // this column.
  				  throw ABitmapAggregateCollector.this.createContributionError(
  				                                         this.aggStore,
  				                                         this.aggStoreColumnNames.get(this.bindingIndex),
  				                                         this.contributedValues,
  				                                         Bits.unpack2(this.pointToContributionMappings[i]),
  				                                         exception);
	        }
			  }
			} finally {
				// The fence is released even when a row fails, so a failed contribution does not
				// leave it held.
				ABitmapAggregateCollector.this.releaseFence(stamp);
			}
		}

	}

	@lombok.Data
	private static class ContributionBindings {

		private final IAggregateStore store;
		private final IAggregationBinding[] columnBindings;
		private final IAggregationBinding[] selfColumnBindings;

		public ContributionBindings(
				final IAggregateStore store,
				final IAggregationBinding[] columnBindings,
				final IAggregationBinding[] selfColumnBindings
		) {
			this.store = store;
			this.columnBindings = columnBindings;
			this.selfColumnBindings = selfColumnBindings;
		}

		/**
		 * This is valid only after extractColumnBindings has moved the count binding to index 0.
		 */
		public IAggregationBinding getCountBinding() {
			return this.columnBindings[0];
		}

		public IAggregationBinding getSelfCountBinding() {
			return this.selfColumnBindings[0];
		}

		public static ContributionBindings create(
				final IAggregateStore destinationStore,
				final IAggregateStoreBinding storeBinding
		) {
			final int countColumnIndex = destinationStore.getCountColumnIndex();

			final IAggregationBinding[] columnBindings = ABitmapAggregateCollector.extractColumnBindings(countColumnIndex, storeBinding);

			// The store is bound to itself for aggregating a value into itself. It uses the same
			// count-first order as the source bindings, so index b refers to the same column in
			// both arrays.
			final IAggregateStoreBinding selfBinding = destinationStore.bindAggregates(destinationStore);
			final IAggregationBinding[] selfColumnBindings = ABitmapAggregateCollector.extractColumnBindings(countColumnIndex, selfBinding);

			return new ContributionBindings(destinationStore, columnBindings, selfColumnBindings);
		}
	}

	/**
	 * Extract the column binding from a store binding. The count column binding is put in first position
	 *
	 * @param countColumnIdx the count column index
	 * @param storeBinding the binding
	 * @return the column bindings
	 */
	protected static IAggregationBinding[] extractColumnBindings(final int countColumnIdx, final IAggregateStoreBinding storeBinding) {
		// Clone before swapping so the store binding's own array keeps its order. The count
		// binding is swapped into slot 0, not shifted. For example, with the count at index 2, [a,
		// b, count, c] becomes [count, b, a, c]. extractColumnNames applies the same swap, so
		// index b names the column of binding b.
		final IAggregationBinding[] bindings = storeBinding.getColumnBindings().clone();
		if (countColumnIdx != 0) {
			final IAggregationBinding temp = bindings[0];
			bindings[0] = bindings[countColumnIdx];
			bindings[countColumnIdx] = temp;
		}
		return bindings;
	}

  /**
   * Returns a key for locking the aggregation data structures to prevent concurrent modification exceptions.
   *
   * @return key to free fence
   */
  protected Object acquireFence() {
    // Each acquireFence must be paired with releaseFence on the returned stamp, as the try/finally
    // blocks here do.
    return ActiveCollector.acquireFastFence();
  }

  /**
   * Method to invalidate key acquired in {@link #acquireFence()} to permit concurrent modifications.
   *
   * @param stamp previously acquired acquireFence
   */
  protected void releaseFence(final Object stamp) {
    ActiveCollector.releaseFastFence(stamp);
  }
  }
