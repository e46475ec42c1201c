package com.selsaren.pivot.cube.provider.partition.impl;

import com.ixdaro.chunk.impl.IntArrayReaderWithMapping;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedRunnable;
import com.selsaren.pivot.cube.provider.IAggregateCollector;
import com.selsaren.pivot.cube.provider.bitmap.impl.ABitmapAggregateCollector;
import com.selsaren.pivot.cube.provider.bitmap.impl.AIndexedAggregateProviderTransaction;
import com.selsaren.pivot.cube.provider.impl.CollectorUtils;
import com.selsaren.store.part.impl.PartiallyKnownPartitioning;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.impl.FilteredRecordBlock;
import com.selsaren.store.record.impl.Records;
import com.selsaren.trove.impl.QSynchronizedIntObjectMap;
import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.contribution.IAggregatedContributionHolder;
import com.syvirel.biz.pivot.contribution.IGlobalContributionHolder;
import com.syvirel.biz.pivot.contribution.impl.AggregatedContributionBuilder;
import com.syvirel.biz.pivot.contribution.impl.GlobalContributionHolder;
import com.syvirel.biz.pivot.cube.provider.IAdvancedPartitioned;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.procedure.TIntObjectProcedure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinPool;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import lombok.Data;

/**
 * Class capable of dealing with multiple underlying collectors.
 *
 * It is amongst other responsible of forwarding the contribution on all the relevant partitions.
 *
 */
public class IndexedPartitionedAggregateCollector extends APartitionedAggregateCollector implements IAdvancedPartitioned {

	/**
	 * The collectors of the partitions dropped by this collector, by partition id.
	 */
	protected TIntObjectMap<IAggregateCollector> droppedCollectors;

	/**
	 * Constructor.
	 *
	 * @param transaction The transaction that created this collector.
	 * @param removal <code>true</code> for removal, <code>false</code> for adding.
	 */
	protected IndexedPartitionedAggregateCollector(AIndexedPartitionedAggregateProviderTransaction transaction, boolean removal) {
		super(transaction, removal);
		// Wrapped so that concurrent contribution tasks can record dropped partitions safely.
		// finalizeForCommit unwraps it once no more drops can happen.
		this.droppedCollectors = new QSynchronizedIntObjectMap<>(new TIntObjectHashMap<>());
	}

	@Override
	protected void finalizeForCommit() {
		super.finalizeForCommit();
		// Must run at most once. After this the field no longer holds the synchronized wrapper, so
		// the cast would fail on a second call.
		this.droppedCollectors = ((QSynchronizedIntObjectMap<IAggregateCollector>) this.droppedCollectors).getUnderlying();
	}

	@Override
	public void contribute(IGlobalContributionHolder holder, CountedCompleter<?> parent) throws ContributionException {
		final var partitionContents = partitionContributions(holder);
		// Only fact contributions carry drop conditions. retainEntries removes every partition for
		// which the predicate returns false, so a dropped partition gets no contribution task.
		if (holder.getDropConditionsFields() != null) {
			// Check if we can detect any partition to be dropped for any of the drop conditions, detection can change for each conditions
			// If a partition was dropped, then we don't process it anymore
			partitionContents.retainEntries((partitionId, partitionContent) -> !tryContributeAsDrop(partitionContent.getDropConditionsFields(), partitionId));
		}
		final var tasksToRun = createContributionTasks(parent, partitionContents, CollectorUtils::contributeFacts);
		submitContributionTasks(tasksToRun);
	}

	@Override
	public void contribute(IAggregatedContributionHolder holder, CountedCompleter<?> parent) {
		final var partitionContents = partitionContributions(holder);
		final var tasksToRun = createContributionTasks(parent, partitionContents, CollectorUtils::contributeAggregates);
		submitContributionTasks(tasksToRun);
	}

	/**
	 * Splits input contribution in separate contribution holders on a per-partition basis.
	 *
	 * @param contributions The contribution holder.
	 * @return The contribution holders to be added by partition.
	 */
	@Override
	public TIntObjectMap<IGlobalContributionHolder> partitionContributions(IGlobalContributionHolder contributions) {
		// When the target can be deduced, every record goes to one partition taken from the source
		// partition id. No per-record partition lookup is done.
		if (canDeduceTargetPartition()) {
			final int partitionId = deduceTargetPartition(contributions.getPartitionId());
			return prepareContentForSinglePartition(contributions, partitionId);
		} else {
			final var partitioning = this.transaction.getBase().getPartitioning();
			// Otherwise each record is assigned its own partition through the provider's
			// partitioning.
			return prepareContentForTargetPartitions(contributions, partitioning::getPartitionId);
		}
	}

	/**
	 * Splits input contribution in separate contribution holders on a per-partition basis.
	 *
	 * @param contributions The contribution holder.
	 * @return The contribution holders to be added by partition.
	 */
	@Override
	public TIntObjectMap<IAggregatedContributionHolder> partitionContributions(IAggregatedContributionHolder contributions) {
		if (canDeduceTargetPartition()) {
			final int partitionId = deduceTargetPartition(contributions.getPartitionId());
			final var contents = new TIntObjectHashMap<IAggregatedContributionHolder>();
			// On this path the whole holder goes to one partition as is, with no contribution
			// filter applied.
			contents.put(partitionId, contributions);
			return contents;
		} else {
			return splitSourceContentForTargetPartitions(contributions);
		}
	}

	private boolean canDeduceTargetPartition() {
		return this.transaction.getBase().getFeedingContext().isImplied()
				|| this.transaction.getBase().getPartitioning() instanceof PartiallyKnownPartitioning;
	}

	private int deduceTargetPartition(int sourcePartitionId) {
		final var partitioning = this.transaction.getBase().getPartitioning();
		if (this.transaction.getBase().getFeedingContext().isImplied()) {
			return partitioning.getPartitionId(
					this.transaction.getBase().getFeedingContext().getStream().getPartitioning(),
					this.transaction.getBase().getFeedingContext().getStreamToProviderMapping(),
					sourcePartitionId);
		} else if (partitioning instanceof PartiallyKnownPartitioning) {
			// Keep the same partition id
			return sourcePartitionId;
		} else {
			// Only reachable when called without checking canDeduceTargetPartition first.
			throw new IllegalStateException("Cannot deduce partition ids from a single value");
		}
	}

	/**
	 * Filters the contributions and assigns them all to a single partition.
	 *
	 * @param contributions The contribution holder.
	 * @param partitionId The partition id
	 * @return The contribution holders to be added by partition.
	 */
	private TIntObjectMap<IGlobalContributionHolder> prepareContentForSinglePartition(
			final IGlobalContributionHolder contributions,
			final int partitionId) {
		// A null filter means every record is kept.
		final var contributionFilter = getContributionFilter();
		final var filteredContributions = contributionFilter == null
				? contributions
				: filterContent(contributions, contributionFilter);
		final var contents = new TIntObjectHashMap<IGlobalContributionHolder>();
		contents.put(partitionId, filteredContributions);
		return contents;
	}

	/**
	 * Filters contribution records.
	 */
	private IGlobalContributionHolder filterContent(IGlobalContributionHolder contributions, Predicate<IRecordReader> filter) {
		final var selectedIndexes = new TIntArrayList();
		int recordIdx = 0;
		for (final IRecordReader contribution : contributions.getContributions()) {
			if (filter.test(contribution)) {
				// Indexes are positions in iteration order, so the list is ascending.
				selectedIndexes.add(recordIdx);
			}
			recordIdx++;
		}
		return createReducedHolder(contributions, selectedIndexes);
	}

	/**
	 * Splits the input contribution into an appropriate number of separate contributions
	 * holders.
	 *
	 * @param contributions The contribution holder.
	 * @param getPartitionId Function that gives us the id of the partition in which we should insert the contribution point.
	 *
	 * @return The contribution holders to be added by partition.
	 */
	private TIntObjectMap<IGlobalContributionHolder> prepareContentForTargetPartitions(
			final IGlobalContributionHolder contributions,
			final ToIntFunction<IRecordReader> getPartitionId) {
		final var splitIndexes = new HashMap<Integer, TIntArrayList>();
		final var contributionFilter = getContributionFilter();
		int recordIdx = 0;
		for (final IRecordReader contribution : contributions.getContributions()) {
			if (contributionFilter == null || contributionFilter.test(contribution)) {
				final int targetPartitionId = getPartitionId.applyAsInt(contribution);
				// Each partition's index list stays in ascending record order. Partitions with no
				// accepted record get no entry, so no task is created for them.
				splitIndexes.computeIfAbsent(targetPartitionId, whatever -> new TIntArrayList()).add(recordIdx);
			}
			recordIdx++;
		}

		final var contents = new TIntObjectHashMap<IGlobalContributionHolder>();
		splitIndexes.forEach(
				(targetPartitionId, partitionIndexes) -> contents.put(targetPartitionId, createReducedHolder(contributions, partitionIndexes)));

		return contents;
	}

	/**
	 * Splits an aggregated contribution holder into separate ones by partition.
	 *
	 * @param contributions The input contribution holder.
	 * @return The contribution holders per partition id.
	 */
	private TIntObjectMap<IAggregatedContributionHolder> splitSourceContentForTargetPartitions(
			final IAggregatedContributionHolder contributions) {
		final var points = contributions.getPoints();

		final var aggregates = contributions.getValues();
		// Every point is taken to have the length of the first one, which sizes the shared buffer.
		final int pointLength = points.readLength(0);

		final var buildersByPartition = new HashMap<Integer, AggregatedContributionBuilder>();
		final var pointHolder = new int[pointLength];
		// The reader views pointHolder, which is overwritten for each point. The mapping lets the
		// partitioning read the coordinates as stream fields.
		final var reader = new IntArrayReaderWithMapping(pointHolder, this.transaction.getBase().getFeedingContext().getProviderToStreamMapping());
		final var timestamp = contributions.getTimestamp();

		for (int index = 0, maxIndex = points.size(); index < maxIndex; ++index) {
			points.transferCoordinates(index, pointHolder);
			final int partitionId = this.transaction.getBase().getPartitioning().getPartitionId(reader);

			final var partitionContributions = buildersByPartition.computeIfAbsent(partitionId,
					k -> new AggregatedContributionBuilder(partitionId, pointLength, timestamp, aggregates));

			// The index refers to the row in the shared aggregates, so values are not copied here.
			partitionContributions.contributePointAndValue(pointHolder, index);
		}

		final var contributionsByPartition = new TIntObjectHashMap<IAggregatedContributionHolder>();
		buildersByPartition.forEach((partition, builder) -> contributionsByPartition.put(partition, builder.build()));

		return contributionsByPartition;
	}

	/**
	 * Creates a copy of the source contribution holder to only contain a subset of the original items.
	 * <p>
	 * If the two holders contain the same number of items, then the source holder is returned unchanged.
	 *
	 * @param contributions The original contribution holder.
	 * @param indexes The indexes of the original contribution holder to keep.
	 * @return The original contribution holder, or a copy which only contains the received index items.
	 */
	private static IGlobalContributionHolder createReducedHolder(IGlobalContributionHolder contributions, TIntArrayList indexes) {
		// Returns the same holder when every record is kept. This relies on the indexes being
		// distinct and in range, as both callers build them. For example, 5 records with 5 indexes
		// give back the original holder, while 3 indexes give a filtered copy.
		if (indexes.size() == contributions.size()) {
			return contributions;
		} else {
			return new GlobalContributionHolder(
					contributions.getHierarchicalMapping(),
					contributions.getMeasureDictionaries(),
					indexes.isEmpty()
							? Records.EMPTY_RECORD_BLOCK
							: FilteredRecordBlock.create(contributions.getContributions(), indexes),
					contributions.getDropConditionsFields(),
					contributions.getPartitionId(),
					contributions.getTimestamp());
		}
	}

	private <C> List<ContributionTask> createContributionTasks(
			final CountedCompleter<?> parent,
			final TIntObjectMap<C> partitionContents,
			final BiConsumer<ABitmapAggregateCollector<?>, C> contributingOperation) {
		final var tasksToRun = new ArrayList<ContributionTask>();
		partitionContents.forEachEntry((partitionId, partitionContent) -> {
			// Every partition collector must be an ABitmapAggregateCollector, or this cast fails.
			final ABitmapAggregateCollector<?> targetCollector = (ABitmapAggregateCollector<?>) getCollector(partitionId);
			final CancellableCountedRunnable<Void> task =
					CancellableCountedRunnable.running(parent, c -> contributingOperation.accept(targetCollector, partitionContent));
			// Creates the partition if needed, so its thread pool exists before the task is
			// submitted.
			final var partition = this.transaction.getOrCreateUnderlyingPartition(partitionId);
			final var targetTransactionPool = partition.getThreadPool().getTransactionPool();
			tasksToRun.add(new ContributionTask(targetTransactionPool, targetCollector, task));
			// Returning true keeps the iteration going over all partitions.
			return true;
		});
		// The parent's pending count is raised once for every task before any task is submitted.
		// Otherwise a task that finished early could let the parent complete while others are
		// still unsubmitted. For example, three partitions add 3 here.
		parent.addToPendingCount(tasksToRun.size());
		return tasksToRun;
	}

	private void submitContributionTasks(List<ContributionTask> tasksToRun) {
		for (final var task : tasksToRun) {
			addTaskToTargetTransaction(task);
		}
	}

	private Predicate<IRecordReader> getContributionFilter() {
		return this.transaction.getBase().getContributionFilter();
	}

	@Data
	protected static class ContributionTask {
		private final ForkJoinPool pool;
		private final IAggregateCollector collector;
		private final CountedCompleter<?> action;
	}

	protected void addTaskToTargetTransaction(ContributionTask task) {
		// Each task is queued on the collector's own transaction and runs on that partition's
		// pool.
		AIndexedAggregateProviderTransaction<?> targetTransaction = (AIndexedAggregateProviderTransaction<?>) task.getCollector().getTransaction();
		targetTransaction.addTask(task.getAction(), task.getPool());
	}

	/**
	 * Tries to detect if it has to drop the partition, if it does then the partition is removed from the transaction
	 * and returns <code>true</code>.
	 *
	 * @param dropConditionsFields conditions on partition
	 * @param targetPartitionId the id of the partition
	 * @return <code>true</code> if it should drop the partition, <code>false</code> otherwise
	 */
	protected boolean tryContributeAsDrop(List<int[]> dropConditionsFields, int targetPartitionId) {
		// Partition could be dropped, check if partition detection works for one of the drop conditions
		for (int[] dropConditionFields : dropConditionsFields) {
			// Null means some field has no provider mapping, so this condition cannot identify a
			// partition.
			final var reorderedFields = reorderFields(dropConditionFields);
			if (reorderedFields != null && this.transaction.isPartitionedByValue(targetPartitionId, reorderedFields)) {
				// Drops are only detected for removal collectors.
				assert this.removal;
				// Tells the transaction that it should completely drop that partition
				((AIndexedPartitionedAggregateProviderTransaction) this.transaction).dropPartitionIfNotYet(targetPartitionId);
				// The first matching condition is enough to drop the partition.
				return true;
			}
		}
		return false;
	}

	/**
	 * Maps stream fields to provider fields, or returns <code>null</code> if any of them has no mapping.
	 */
	private int[] reorderFields(int[] fields) {
		final var streamToProviderMapping = this.transaction.getBase().getFeedingContext().getStreamToProviderMapping();
		final int[] reorderedFields = new int[fields.length];
		for (int i = 0; i < fields.length; i++) {
			// A negative value means the stream field is not mapped. For example, fields {2, 5}
			// mapping to {0, -1} give null.
			reorderedFields[i] = streamToProviderMapping.get(fields[i]);
		}
		if (Arrays.stream(reorderedFields).allMatch(v -> v >= 0)) {
			return reorderedFields;
		} else {
			return null;
		}
	}

	/**
	 * Drops by side effect the reference to the underlying collector.
	 *
	 * @param partitionCollector the underlying collector.
	 * @param targetPartitionId the id of the dropped partition.
	 */
	public void dropCollector(
			final IAggregateCollector partitionCollector,
			final int targetPartitionId) {
		// The collector leaves the active map before it is recorded as dropped.
		this.collectors.remove(targetPartitionId);
		// A partition can be dropped at most once per collector.
		assert !this.droppedCollectors.containsKey(targetPartitionId);
		// For additions, the dropped collector is simply forgotten.
		if (this.removal) {
			// All the points of the dropped collector are marked as impacted so that they are all removed
			((ABitmapAggregateCollector<?>) partitionCollector).setAllPointsAsImpacted();
			this.droppedCollectors.put(targetPartitionId, partitionCollector);
		}
	}

	@Override
	public boolean isEmpty() {
		// Dropped collectors still hold removals to apply, so the collector is empty only when
		// both maps are empty.
		return isEmpty(this.collectors) && isEmpty(this.droppedCollectors);
	}

	@Override
	protected void forEachCollector(TIntObjectProcedure<IAggregateCollector> procedure) {
		this.collectors.forEachEntry(procedure);
		// Dropped collectors are visited after the active ones.
		this.droppedCollectors.forEachEntry(procedure);
	}

}
