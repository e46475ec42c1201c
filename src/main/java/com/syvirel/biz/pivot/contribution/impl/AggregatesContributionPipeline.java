package com.syvirel.biz.pivot.contribution.impl;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.selection.IAggregatedSelection;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.selection.IFieldFromSelection;
import com.selsaren.agg.ITimestamp;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.dic.IDictionary;
import com.selsaren.pivot.cube.provider.IGlobalAggregateCollector;
import com.selsaren.pool.impl.QfsThreadPool;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;
import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.contribution.IContributionPipeline;
import com.syvirel.biz.pivot.contribution.IGlobalContributionHolder;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * An implementation of {@link IContributionPipeline} which uses aggregated selections.
 *
 *
 */
public class AggregatesContributionPipeline implements IContributionPipeline {

	/**
	 * Mapping between the schema contribution and the cube contribution
	 */
	protected final IHierarchicalMapping mapping;

	/**
	 * The selection used to compute contributions
	 */
	protected final IAggregatedSelection selection;

	/**
	 * The collector used to push the fact to be added to the Aggregates Provider
	 */
	protected final IGlobalAggregateCollector addsCollector;

	/**
	 * The collector used to push the fact to be removed to the Aggregates Provider
	 */
	protected final IGlobalAggregateCollector removalsCollector;

	/**
	 * The number of facts received for addition.
	 */
	private final AtomicLong numContributions = new AtomicLong();

	/**
	 * The number of facts received for removal.
	 */
	private final AtomicLong numRemovals = new AtomicLong();

	/** The mapping between the cube coordinates and selection coordinates. */
	private final int[] coordinatesMapping;
	private final Map<String, IDictionary<Object>> measureDictionaries;

	public AggregatesContributionPipeline(
			final IHierarchicalMapping mapping,
			final Map<String, IDictionary<Object>> measureDictionaries,
			final IGlobalAggregateCollector addsCollector,
			final IGlobalAggregateCollector removalsCollector,
			final IAggregatedSelection selection) {
		this.mapping = mapping;
		this.selection = selection;
		this.addsCollector = addsCollector;
		this.removalsCollector = removalsCollector;
		// Computed once per pipeline, and only when a selection exists. It throws if a level has
		// no matching group-by field. Without a selection, pre-aggregated holders expose points
		// unfiltered.
		this.coordinatesMapping = selection != null ? getCoordinatesMapping(mapping, selection) : null;
		this.measureDictionaries = measureDictionaries;
	}

	@Override
	public void performContributions(
			final int partitionId,
			final IRecordBlock<? extends IRecordReader> adds,
			final IRecordBlock<? extends IRecordReader> removals,
			final List<int[]> dropConditionsFields,
			final ITimestamp timestamp,
			CountedCompleter<?> parent) throws ContributionException {
		// Counters grow when a block is received, before the task runs, so they include blocks
		// still in progress or failed.
		this.numContributions.addAndGet(adds.size());
		this.numRemovals.addAndGet(removals.size());
		final AggregatesContributionTask task = new AggregatesContributionTask(
				parent,
				partitionId,
				adds,
				removals,
				dropConditionsFields,
				timestamp);
		// The pending count must be raised before the task is submitted. The task has parent as
		// its completer, and if it finished first, its completion could complete the parent before
		// this child was counted.
		if (null != parent) {
			parent.addToPendingCount(1);
		}
		QfsThreadPool.trySubmit(task);
	}

	@Override
	public void performPreAggregatedContributions(int partitionId, IAggregateQueryResult adds, ITimestamp timestamp, CountedCompleter<?> parent) {
		// Pre-aggregated adds go straight to the adds collector on the calling thread. No task is
		// created, nothing is removed, and getNumAdds does not count these rows.
		this.addsCollector.contribute(
				new AggregatedContributionHolder(partitionId, adds.getPointAggregateStore(), this.coordinatesMapping, timestamp),
				parent);
	}

	/**
	 * @return the number of fact to be added.
	 */
	public long getNumAdds() {
		return this.numContributions.get();
	}

	/**
	 * @return the number of fact to be removed.
	 */
	public long getNumRemovals() {
		return this.numRemovals.get();
	}

	/**
	 * Builds the mapping between the standard coordinates of the cube and the group-by fields of the selection.
	 *
	 * @param mapping the hierarchical mapping of the cube
	 * @param selection the aggregated selection
	 * @return for each standard coordinate, the index of the matching group-by field of the selection
	 * @throws IxdaRoRuntimeException if some levels cannot be mapped to a selection field
	 */
	protected static int[] getCoordinatesMapping(final IHierarchicalMapping mapping, final IAggregatedSelection selection) {
		// Aliases in group-by order. A position in this list is a coordinate index in the
		// selection.
		final List<String> fieldAliases = selection.getGroupByFields().stream()
				.map(AliasedField::getAlias)
				.collect(Collectors.toUnmodifiableList());

		// For each standard coordinate, this takes the index of its alias among the group-by
		// aliases, or -1 if it is absent. For example, aliases [a, b, c] and coordinate aliases
		// [c, a] give {2, 0}. If an alias appears twice, the first occurrence is used.
		final int[] indices = IntStream.range(0, mapping.getStandardCoordinateCount())
				.mapToObj(mapping::getFactSelectionField)
				.map(IFieldFromSelection::getAlias)
				.mapToInt(fieldAliases::indexOf)
				.toArray();

		// A second pass only builds the error message, listing every alias that has no group-by
		// field.
		if(IntStream.of(indices).anyMatch(i -> i < 0)) {
			final List<String> unmapped = IntStream.range(0,  mapping.getStandardCoordinateCount())
				.mapToObj(mapping::getFactSelectionField)
				.map(IFieldFromSelection::getAlias)
				.filter(alias -> !fieldAliases.contains(alias))
				.collect(Collectors.toUnmodifiableList());
			throw new IxdaRoRuntimeException("Failed to map some levels to a selection field: " + unmapped);
		}

		return indices;
	}

	/**
	 * The task whose goal is to perform the contributions to the aggregate collectors in a separated thread.
	 *
	 */
	protected class AggregatesContributionTask extends CancellableCountedCompleter<Void> {

		private static final long serialVersionUID = 50800L;

		/** The partition id. */
		final int partitionId;

		/** The block of facts to be added. */
		final IRecordBlock<? extends IRecordReader> adds;

		/** The block of facts to be removed. */
		final IRecordBlock<? extends IRecordReader> removals;

		/** The version of the data in DB */
		final ITimestamp timestamp;

		/** The columns to be used by the drop conditions */
		private final List<int[]> dropConditionsFields;

		/**
		 * Constructor.
		 *
		 * @param parent the parent task if any
		 * @param partitionId the partition id.
		 * @param adds the block of facts to be added.
		 * @param removals the block of facts to be removed.
		 * @param dropConditionsFields the columns to be used by the drop conditions
		 * @param timestamp the version of the data in DB
		 */
		protected AggregatesContributionTask(
				CountedCompleter<?> parent,
				final int partitionId,
				final IRecordBlock<? extends IRecordReader> adds,
				final IRecordBlock<? extends IRecordReader> removals,
				final List<int[]> dropConditionsFields,
				final ITimestamp timestamp) {
			super(parent);
			this.partitionId = partitionId;
			this.adds = adds;
			this.removals = removals;
			this.timestamp = timestamp;
			this.dropConditionsFields = dropConditionsFields;
		}

		@Override
		protected void computeSafely() throws Throwable {
			// Removals are contributed sequentially before the adds.
			doPerform(AggregatesContributionPipeline.this.removalsCollector, this.removals, this.dropConditionsFields);
			doPerform(AggregatesContributionPipeline.this.addsCollector, this.adds, null);
		}

		/**
		 * Propagates the facts to be added or to be removed to the given collector.
		 *
		 * @param collector the collector receiving the contributions
		 * @param contributions the facts to be added or to be removed.
		 * @param dropConditionsFields the columns to be used by the drop conditions
		 */
		protected void doPerform(
				final IGlobalAggregateCollector collector,
				final IRecordBlock<? extends IRecordReader> contributions,
				final List<int[]> dropConditionsFields)
						throws ContributionException {
			// A null or empty block builds no holder and never reaches the collector.
			final int contributionSize = contributions == null ? 0 : contributions.size();
			if (contributionSize == 0) {
				return;
			}
			// Create a contribution holder from this contribution.
			final IGlobalContributionHolder holder = new GlobalContributionHolder(
					AggregatesContributionPipeline.this.mapping,
					AggregatesContributionPipeline.this.measureDictionaries,
					contributions,
					dropConditionsFields,
					this.partitionId,
					this.timestamp);
			// This task is passed as the parent. Any work the collector attaches to it, with a
			// raised pending count, delays this task's completion and, through it, the caller's
			// parent.
			collector.contribute(holder, this);
		}
	}

}
