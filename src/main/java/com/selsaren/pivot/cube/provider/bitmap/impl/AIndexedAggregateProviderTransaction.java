package com.selsaren.pivot.cube.provider.bitmap.impl;

import com.selsaren.bitmap.IBitmapIndex;
import com.selsaren.concurrent.cancellable.impl.CompleterUtil;
import com.selsaren.concurrent.impl.SingleConsumerQueue;
import com.selsaren.index.IIntegerArrayTransaction;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.cube.provider.IAggregateCollector;
import com.selsaren.pivot.cube.provider.IAggregateCollector.IAggregateCollectorExpansionContext;
import com.selsaren.pivot.cube.provider.IExpandLocationsResult;
import com.selsaren.pivot.cube.provider.impl.AAggregateProviderTransaction;
import com.selsaren.pivot.cube.provider.partition.impl.AIndexedPartitionedAggregateProviderTransaction.AIndexedCompiledFilter;
import com.selsaren.pivot.cube.provider.partition.impl.AIndexedPartitionedAggregateProviderTransaction.BitmapAggregateCollectorExpansionContext;
import com.selsaren.pool.impl.QfsThreadPool;
import com.selsaren.util.impl.AAsyncConsumer;
import com.selsaren.util.impl.QfsClass;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.impl.LocationSet;
import com.syvirel.biz.pivot.query.aggregates.impl.StandardScopeLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.StampedLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Indexed versions of AAggregateProviderTransaction. Various indexed partitions will derive from this
 * implementation.
 */
@SuppressWarnings("unchecked")
public abstract class AIndexedAggregateProviderTransaction<IndexT extends IBitmapIndex>
    extends AAggregateProviderTransaction<AIndexedAggregateProviderBase<IndexT>, ABitmapAggregateCollector<IndexT>>
{
	/** class logger */
	private static final Logger logger = Logger.getLogger(BitmapAggregateProviderTransaction.class.getName());

	/** Transaction on the mapping from point to aggregate */
	protected final IIntegerArrayTransaction pointToAggregateMappingTransaction;

	/** Point index size when the transaction was started. */
	protected final int initialPointIndexSize;

	/** Aggregate store size when the transaction was started. */
	protected final int initialStoreSize;

	/**
	 * The aggregate store size as known by this transaction. It is written to the base when the commit is
	 * prepared.
	 */
	protected int storeSize;

	/** Lock to ensure that this transaction is used in a single-threaded way, by an underlying transaction manager */
	protected final ReentrantLock transactionLock = new ReentrantLock();

	/** The locks of the columns used by this provider transaction. */
	protected final List<StampedLock> aggregateStoreColumnsLock;

	/** Submitter of point aggregation bitmaps management. It is instantiated on request. */
	protected volatile TransactionOperationExecutor operationExecutor;


	/**
	 * Constructor
	 *
	 * @param base The base of this transaction
	 */
	protected AIndexedAggregateProviderTransaction(AIndexedAggregateProviderBase<IndexT> base) {
		super(base);

		this.pointToAggregateMappingTransaction = base.pointToAggregateMapping.getOrCreateTransaction();
		this.initialPointIndexSize = base.pointIndex.size();
		// Both sizes start from the base. Only storeSize can grow during the transaction, through
		// updateStoreSize.
		this.initialStoreSize = base.aggregateStoreSize;
		this.storeSize = base.aggregateStoreSize;

		final int columnsCount = base.aggregateStore.getColumnCount();
		// There is one lock per aggregate store column, at the same index. The locks are created
		// per transaction, so they only coordinate threads working on this transaction.
		this.aggregateStoreColumnsLock = new ArrayList<>(columnsCount);
		for (int i = 0; i < columnsCount; i++) {
			this.aggregateStoreColumnsLock.add(new StampedLock());
		}
	}

	@Override
	protected ABitmapAggregateCollector<IndexT> createContributionCollector() {
		return new BitmapContributionAggregateCollector<IndexT>(this);
	}

	@Override
	protected ABitmapAggregateCollector<IndexT> createRemovalCollector() {
		return new BitmapRemovalAggregateCollector<IndexT>(this);
	}

	@Override
	public AIndexedAggregateProviderBase<IndexT> getBase() {
		return base;
	}

	/**
	 * Update the new best known aggregate store size, if it is greater than the currently known value.
	 *
	 * @param size the new size of the aggregate store
	 */
	public void updateStoreSize(int size) {
		// The size only ever grows, so a smaller value reported late cannot shrink it.
		if (size > this.storeSize) {
			this.storeSize = size;
		}
	}

	@Override
	public void asyncPrepareCommit(CountedCompleter<?> sync, IEpoch epoch) {
		// The base class prepares first, and then the collectors are prepared.
		super.asyncPrepareCommit(sync, epoch);

		// Propagate prepareCommit to aggregate collectors
		if (this.removalCollector != null) {
			this.removalCollector.prepareCommit(epoch);
		}
		if (this.contributionCollector != null) {
			this.contributionCollector.prepareCommit(epoch);
		}

		// Propagate the commit to the underlying array implementations
		this.getBase().pointToAggregateMapping.commit(epoch);

		// Published to the base only at prepare time, after the mapping commit. Before this, the
		// base keeps the size it had when the transaction started.
		this.getBase().aggregateStoreSize = this.storeSize;
	}

	@Override
	public void commit(IEpoch epoch) {
		TransactionOperationExecutor executor = this.operationExecutor;
		if (executor != null && executor.hasPendingTasks()) {
			// The tasks and their parent completers are gathered so the summary shows where each
			// pending task came from.
			final List<CountedCompleter<?>> pendingTasksAndParents = CompleterUtil.collectTasks(executor.getPendingTasks());
			String message = "Commit on bitmap partition transaction " + this
					+ " was called while some tasks on the partition"
					+ "are still in progress. This may highly lead to an inconsistent state. Pending tasks:\n"
					+ CompleterUtil.getSummary(pendingTasksAndParents);
			// With assertions enabled this throws before the warning is logged. Without them, only
			// the warning is logged and the commit carries on.
			assert false : message;
			logger.warning(message);
		}
	}

	@Override
	public void asyncCommit(CountedCompleter<?> sync, IEpoch epoch) {
		commit(epoch);
	}

	@Override
	public void rollback() {
		// Only the mapping is rolled back. storeSize is never written to the base on this path, so
		// the base store size stays as it was.
		this.getBase().pointToAggregateMapping.rollback();
	}

	/**
	 * Add a task to the transaction execution. All tasks added will be done using the provided pool. On the first
	 * request, an executor is created to back the internal log of operation issued to this transaction. The registered
	 * tasks are then processed in order. A check ensures (with assertions enabled) that the commit will not happen
	 * if some tasks remain unprocessed.
	 *
	 * @param task the task to execute.
	 * @param pool the pool to use.
	 */
	public void addTask(CountedCompleter<?> task, ForkJoinPool pool) {

		TransactionOperationExecutor executor = this.operationExecutor;

		// Double-checked creation: the field is volatile, so a thread that sees a non-null
		// executor sees it fully built. The lock makes only one executor ever exist.
		if (executor == null) {
			synchronized (this) {
				executor = this.operationExecutor;
				if (executor == null) {
					executor = new TransactionOperationExecutor(pool);
					this.operationExecutor = executor;
				}
			}
		}

		// Only the pool passed on the first call is used. Pools passed later are ignored outside
		// of this assertion.
		assert executor.pool == pool : "Multiple pools provided to execute this partition tasks";

		executor.accept(task);
	}

	@Override
	public void expandLocations(
			IAggregateCollectorExpansionContext expansionContext,
			List<? extends IAggregateCollector> contributionCollectors,
			List<? extends IAggregateCollector> removalCollectors,
			List<? extends IHierarchy> hierarchies,
			Collection<? extends ILocation> locations,
			boolean computeRemovedCandidates,
			IExpandLocationsResult result) {
		final IHierarchicalMapping mapping = this.getBase().getHierarchicalMapping();

		final AIndexedCompiledFilter<IndexT> compiledFilter =
				((BitmapAggregateCollectorExpansionContext) expansionContext).getCompiledFilter();

		// Process the expansion for the new contributions and removals.
		// Both are treated as changes for the expansion.

		// Compute impacted points per collector
		if (!result.hasOverflowed()) {
			final Map<AIndexedAggregateProviderBase<IndexT>, ImpactBitmapsHolder<IndexT>> impactedPointsPerBase = new HashMap<>();

			if (contributionCollectors != null) {
				// Contributions and removals for the same base are merged into one holder, so each
				// base is expanded once.
				addImpactedPoints(compiledFilter, contributionCollectors, impactedPointsPerBase);
			}
			if (removalCollectors != null) {
				addImpactedPoints(compiledFilter, removalCollectors, impactedPointsPerBase);
			}

			// complete impacted points.
			for(ImpactBitmapsHolder<IndexT> bitmaps: impactedPointsPerBase.values()) {
				// complete runs only after every bitmap of every collector has been added, and
				// before any expansion reads the holders.
				bitmaps.complete();
			}

			final Set<ILocation> impactedLocations = expandLocations(
					mapping,
					hierarchies,
					locations,
					impactedPointsPerBase,
					result.getExpandedLocationsMaxSize(),
					this.getBase().printTimings);

			result.addExpandedLocations(impactedLocations);
		}

		// Retrieve the removed points candidates bitmaps. These may or may not end up being actually
		// removed. We then expand those locations.
		if (computeRemovedCandidates && !result.hasOverflowed() && removalCollectors != null && !removalCollectors.isEmpty()) {
			final Set<ILocation> removedLocationsCandidates = expandRemovedLocationsCandidates(compiledFilter, removalCollectors, hierarchies, locations, result.getExpandedLocationsMaxSize());
			result.addRemovedLocationsCandidates(removedLocationsCandidates);
		}
	}

	/**
	 * Expand the locations based on the impacted points.
	 *
	 * @param mapping         mapping from the base index
	 * @param hierarchies     the list of hierarchies
	 * @param locations       the locations to expand
	 * @param pointsPerCollector     the impacted points to process, per base.
	 * @param maxSize the maximum number of location to return.
	 * @param printTiming if true timing traces will be printed.
	 * @return a null set if the expansion overflowed, otherwise the set of impacted locations, or the empty set if none.
	 */
	protected Set<ILocation> expandLocations(
			final IHierarchicalMapping mapping,
			final List<? extends IHierarchy> hierarchies,
			final Collection<? extends ILocation> locations,
			final Map<AIndexedAggregateProviderBase<IndexT>, ImpactBitmapsHolder<IndexT>> pointsPerCollector,
			final int maxSize,
			final boolean printTiming) {
		final long start = System.nanoTime();

		Set<ILocation> results = new LocationSet();

		for (final ILocation location : locations) {
			if (!expandLocation(mapping, hierarchies, location, pointsPerCollector, maxSize, printTiming, results)) {
				// A null set is how overflow reaches the caller. The first overflowing location
				// stops the loop, and no partial result is returned.
				results = null;
				break;
			}
		}

		if (printTiming && logger.isLoggable(Level.INFO)) {
			final long elapsed = System.nanoTime() - start;
			// Elapsed nanoseconds divided by 1,000,000 gives milliseconds. "infinite" is printed
			// when the expansion overflowed.
			logger.info(AIndexedExpandLocationProcedure.class.getSimpleName() + " expanded "
					+ locations.size() + " locations into " + (results == null ? "infinite" : results.size()) + " locations, in " + (elapsed / 1000000) + "ms.");
		}

		return results;
	}


	/**
	 * Expand the location based on the impacted points.
	 *
	 * @param mapping         mapping from the base index
	 * @param hierarchies     the list of hierarchies
	 * @param location    the location to expand
	 * @param impactedPointsPerCollector     the impacted points to process, per base.
	 * @param maxSize the maximum number of location to return
	 * @param printTiming if true timing traces will be printed.
	 * @param results in/out parameter. Initially filled with already existing partial result. Filled with expansion result.
	 * @return false if the expansion result has overflowed, otherwise true.
	 */
	protected boolean expandLocation(
			final IHierarchicalMapping mapping,
			final List<? extends IHierarchy> hierarchies,
			final ILocation location,
			final Map<AIndexedAggregateProviderBase<IndexT>, ImpactBitmapsHolder<IndexT>> impactedPointsPerCollector,
			final int maxSize,
			final boolean printTiming,
			Set<ILocation> results) {

		final long start = System.nanoTime();

		final StandardScopeLocation scopeLoc = StandardScopeLocation.asStandardScope(
				location,
				mapping);

		// List of levels to expand
		// This list can be different from the difference between cleansedLocation and location, because of:
		// - hierarchy non leaf leaves
		// - post-missing dimension values (e.g. (Products, apple, red))
		List<ILevelInfo> levelsToExpand = null;

		final ILocation cleansedLocation = scopeLoc.getCleansedLocation();
		for (int h = 0, numHierarchies = location.getHierarchyCount(); h < numHierarchies; h++) {
			// The hierarchies list is offset by one from the location's hierarchy indices:
			// hierarchy h of the location is read at index h + 1, so index 0 of the list is never
			// used here.
			final List<? extends ILevel> levels = hierarchies.get(h + 1).getLevels();
			for (int l = cleansedLocation.getLevelDepth(h), end = location.getLevelDepth(h); l < end; l++) {
				// Returning true reports no overflow, yet nothing is added to results for this
				// location. The caller then carries on with the next location.
				if (l > 0) {
					// We have some post-missing values here, this location will trigger a full cube scan
					// no caching
					return true;
				}
				if (levelsToExpand == null) {
					levelsToExpand = new ArrayList<>();
				}
				levelsToExpand.add(levels.get(l).getLevelInfo());
			}
		}

		final AIndexedExpandLocationProcedure<IndexT> procedure = this.createProcedure(
				scopeLoc,
				levelsToExpand,
				hierarchies,
				mapping,
				maxSize);

		// process impacted points per collectors
		for(Map.Entry<AIndexedAggregateProviderBase<IndexT>, ImpactBitmapsHolder<IndexT>> impactEntry: impactedPointsPerCollector.entrySet()) {
			// Once the procedure returns false, the remaining bases are not processed. The result
			// is still taken from complete().
			if (!procedure.process(impactEntry.getKey(), impactEntry.getValue())) {
				break;
			}
		}

		// Get the expansion result.
		final List<ILocation> expansionResult = procedure.complete(maxSize);
		final boolean contributedResult;
		if (expansionResult != null) {
			results.addAll(expansionResult);
			// A negative maxSize means no cap. With maxSize 100, an expansion of 101 locations is
			// still added to results but reports an overflow.
			contributedResult = maxSize < 0 || expansionResult.size() <= maxSize;
		} else {
			contributedResult = false;
		}

		if (printTiming && logger.isLoggable(Level.INFO)) {
			final long elapsed = System.nanoTime() - start;
			logger.info(AIndexedExpandLocationProcedure.class.getSimpleName() + " expanded " + location + " into " + results.size()
					+ " locations, in " + TimeUnit.NANOSECONDS.toMillis(elapsed) + "ms.");
		}
		return contributedResult;
	}

	/**
	 * Create an expand procedure.
	 * This method will be called once per expanded location, so this create procedure should be as fast as possible.
	 *
	 * @param locationToExpand the location which is expanded.
	 * @param levelsToExpand the levels to expand in the expanded location
	 * @param hierarchies the list of all hierarchies
	 * @param mapping the base hierarchical mapping
	 * @param maxSize the capping of the number of locations in the result.
	 * @return a new expansion process.
	 */
	abstract protected AIndexedExpandLocationProcedure<IndexT> createProcedure(
			StandardScopeLocation locationToExpand,
			List<ILevelInfo> levelsToExpand,
			List<? extends IHierarchy> hierarchies,
			IHierarchicalMapping mapping,
			int maxSize);

	/**
	 * Group the removed points candidates bitmaps of the collectors per base and expands them to locations.
	 *
	 * @param compiledFilter is the compiled filter of the expand request.
	 * @param removalCollectors the list of removal collector to process
	 * @param hierarchies the list of hierarchies
	 * @param locations the location to expand
	 * @param maxSize the maximum number of location in the result
	 * @return the set of expanded locations
	 */
	protected Set<ILocation> expandRemovedLocationsCandidates(
			final AIndexedCompiledFilter<IndexT> compiledFilter,
			final List<? extends IAggregateCollector> removalCollectors,
			final List<? extends IHierarchy> hierarchies,
			final Collection<? extends ILocation> locations,
			final int maxSize) {

		final Map<AIndexedAggregateProviderBase<IndexT>, ImpactBitmapsHolder<IndexT>> removedPointsCandidatesPerBase;
		// With a single collector, the holder is built directly from its bitmap without a HashMap,
		// and complete is not called, unlike the multi-collector path.
		if (removalCollectors.size() == 1) {
			// cast the single removal collector
			final BitmapRemovalAggregateCollector<IndexT> collector = QfsClass.cast(removalCollectors.get(0));
			// The cast may return null. An empty set here means nothing to expand, and it is not
			// an overflow.
			if (collector == null || collector.removedPointsCandidatesBitmap == null) {
				// no removal point
				return Collections.emptySet();
			}
			final AIndexedAggregateProviderBase<IndexT> collectorBase = QfsClass.cast(collector.getBase());

			// create one ImpactBitmapsHolder for the single collector found.
			removedPointsCandidatesPerBase = Collections.singletonMap(
					collectorBase,
					new ImpactBitmapsHolder<IndexT>(
							compiledFilter,
							collector.removedPointsCandidatesBitmap,
							collectorBase.bitmapMatcher));
		} else {
			// multiple collector to process
			removedPointsCandidatesPerBase = new HashMap<>();

			// group impacted points per base
			for (final IAggregateCollector aggregateCollector : removalCollectors) {
				final BitmapRemovalAggregateCollector<IndexT> collector = QfsClass.cast(aggregateCollector);
				// Collectors that are not removal collectors, or that have no candidates bitmap,
				// are skipped.
				if (collector != null && collector.removedPointsCandidatesBitmap != null) {
					final AIndexedAggregateProviderBase<IndexT> collectorBase = collector.getBase();
					ImpactBitmapsHolder<IndexT> impactedPoints = removedPointsCandidatesPerBase.get(collectorBase);
					if (impactedPoints == null) {
						impactedPoints = new ImpactBitmapsHolder<IndexT>(compiledFilter, collectorBase.bitmapMatcher);
						removedPointsCandidatesPerBase.put(collectorBase, impactedPoints);
					}
					impactedPoints.impactedPointsBitmaps.add(collector.removedPointsCandidatesBitmap);
				}
			}

			// complete removed points candidates.
			for (final ImpactBitmapsHolder<IndexT> bitmaps: removedPointsCandidatesPerBase.values()) {
				bitmaps.complete();
			}
		}

		// perform the expand from removed points candidates.
		return expandLocations(
				this.getBase().getHierarchicalMapping(),
				hierarchies,
				locations,
				removedPointsCandidatesPerBase,
				maxSize,
				this.getBase().printTimings);
	}

	/**
	 * Retrieve the impacted points bitmap from the non-null collectors and group them per base.
	 * @param compiledFilter is the compiled filter of the expand request.
	 * @param collectors the collectors to retrieve the impacted points from.
	 * @param impactedPointsPerBase the map from base to a partial impacted point holder per indexed provider base.
	 */
	protected void addImpactedPoints(
			final AIndexedCompiledFilter<IndexT> compiledFilter,
			final List<? extends IAggregateCollector> collectors,
			final Map<AIndexedAggregateProviderBase<IndexT>, ImpactBitmapsHolder<IndexT>> impactedPointsPerBase) {
		for (final IAggregateCollector aggregateCollector : collectors) {
			// Null collectors are skipped. The cast assumes every non-null collector is a bitmap
			// collector.
			if (aggregateCollector != null) {
				final ABitmapAggregateCollector<IndexT> collector = QfsClass.cast(aggregateCollector);
				final AIndexedAggregateProviderBase<IndexT> collectorBase = collector.getBase();
				ImpactBitmapsHolder<IndexT> impactedPoints = impactedPointsPerBase.get(collectorBase);
				if (impactedPoints == null) {
					impactedPoints = new ImpactBitmapsHolder<IndexT>(compiledFilter, collectorBase.bitmapMatcher);
					impactedPointsPerBase.put(collectorBase, impactedPoints);
				}
				impactedPoints.impactedPointsBitmaps.add(collector.impactedPointsBitmap);
			}
		}
	}

	protected static class TransactionOperationExecutor extends AAsyncConsumer<CountedCompleter<?>> {

		/** pool to execute on */
		protected final ForkJoinPool pool;

		/** field to trace the node where the last gathered request were */
		protected volatile SingleConsumerQueue.INode<CountedCompleter<?>> lastSeenNode;

		public TransactionOperationExecutor(ForkJoinPool pool) {
			super(null, 1);
			this.pool = pool;
			this.lastSeenNode = null;
		}

		@Override
		protected void forkOrSubmitTask(ForkJoinTask<?> task) {
			QfsThreadPool.submitOrFork(this.pool, task);
		}

		@Override
		protected void process(SingleConsumerQueue.INode<CountedCompleter<?>> node) {
			// Recorded before processing, so a node queued after it makes hasPendingTasks true.
			this.lastSeenNode = node;
			super.process(node);
		}

		@Override
		protected void process(CountedCompleter<?> item) {
			// Runs the task inline on the consumer thread, so tasks run one at a time in the order
			// they were added.
			item.compute();
		}

		/**
		 * Check if there are some pending operations.
		 *
		 * @return true if some operations are registered, but has not been processed yet.
		 */
		public boolean hasPendingTasks() {
			// Pending means some node follows the last node handed to process. Before any node has
			// been seen, this is false.
			return this.lastSeenNode != null && this.lastSeenNode.getNext() != null;
		}

		/**
		 * Get the operations still in the queue.
		 *
		 * @return the tasks currently in the queue.
		 */
		public Collection<CountedCompleter<?>> getPendingTasks() {
			final Collection<CountedCompleter<?>> tasks = new ArrayList<>();
			// Copies the queue so the caller gets a snapshot that later enqueues do not change.
			this.queue.forEach(tasks::add);
			return tasks;
		}

	}
}
