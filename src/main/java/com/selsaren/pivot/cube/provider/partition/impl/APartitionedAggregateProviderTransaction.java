package com.selsaren.pivot.cube.provider.partition.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.pivot.cube.provider.IAggregateCollector;
import com.selsaren.pivot.cube.provider.IAggregateProviderTransaction;
import com.selsaren.pivot.cube.provider.IExpandLocationsResult;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderTransaction;
import com.selsaren.pivot.cube.provider.impl.AGlobalAggregateProviderTransaction;
import com.selsaren.pivot.cube.provider.impl.ExpandLocationResult;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.pool.impl.QFSPools;
import com.selsaren.pool.impl.QfsThreadPool;
import com.selsaren.trove.impl.QIntObjectMap;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.impl.ContextualCancellableCountedCompleter;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

import gnu.trove.impl.sync.TSynchronizedIntObjectMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.procedure.TIntObjectProcedure;
import gnu.trove.procedure.TObjectProcedure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * A transaction on a partitioned aggregate provider.
 */
public abstract class APartitionedAggregateProviderTransaction<C extends APartitionedAggregateCollector>
		extends
		AGlobalAggregateProviderTransaction<APartitionedAggregateProviderBase, C> {

	/** Initial epoch of the transaction when it was created. */
	protected final IEpoch initialEpoch;

	/** Partitions that were updated in this transaction. */
	protected final TIntObjectMap<AggregateProviderPartition> partitions = new TSynchronizedIntObjectMap<>(
			new TIntObjectHashMap<AggregateProviderPartition>());

	/**
	 * Constructor.
	 * 
	 * @param base
	 * @param initialEpoch
	 */
	protected APartitionedAggregateProviderTransaction(
			APartitionedAggregateProviderBase base,
			final IEpoch initialEpoch) {
		super(base);
		this.initialEpoch = initialEpoch;
	}

	@Override
	protected abstract C createContributionCollector();

	@Override
	protected abstract C createRemovalCollector();

	/**
	 * Create the underlying partition and transaction when the first update occurs.
	 * 
	 * @param targetPartitionId the id of the partition
	 * @return the underlying partition
	 */
	public AggregateProviderPartition getOrCreateUnderlyingPartition(int targetPartitionId) {
		// the partition was not accessed, lets do it now
		AggregateProviderPartition partition = this.partitions.get(targetPartitionId);
		// The partition is taken from the base, or created there at the initial epoch, and then
		// recorded so that rollback can reach it.
		if (partition == null) {
			// The partition was not created in the transaction, look in base partitions
			partition = this.base.getOrCreatePartition(targetPartitionId, Epoch.INITIAL_EPOCH);
			this.partitions.put(targetPartitionId, partition);
		}
		return partition;
	}

	/** Underlying partition commit task */
	protected static class PartitionCommit extends CancellableCountedCompleter<Void> {
		private static final long serialVersionUID = 1L;

		protected final AggregateProviderPartition partition;
		protected final IEpoch epoch;

		/**
		 * Constructor.
		 * 
		 * @param completer
		 * @param partition
		 * @param epoch
		 */
		public PartitionCommit(CountedCompleter<?> completer, AggregateProviderPartition partition, IEpoch epoch) {
			super(completer);
			this.partition = partition;
			this.epoch = epoch;
		}

		@Override
		protected void computeSafely() throws Throwable {
			this.partition.getUnderlying().asyncCommit(this, this.epoch);
		}

	}

	@Override
	public void asyncPrepareCommit(CountedCompleter<?> subTask, IEpoch epoch) {
		// The superclass prepare runs before the partition commit tasks are added to subTask.
		super.asyncPrepareCommit(subTask, epoch);

		// Submit a commit task for each base partition
		int pendingCount = 0;
		final AtomicReferenceArray<AggregateProviderPartition> basePartitions = this.base
				.getPartitions();
		for (int i = 0, n = basePartitions.length(); i < n; ++i) {
			final AggregateProviderPartition underlying = basePartitions.get(i);
			if (underlying != null) {
				pendingCount++;
			}
		}
		// Pending count is raised by the number of non-null base partitions before any commit task
		// is submitted, so an early-finishing task cannot bring subTask to completion too soon.
		// This count and the submit loop below must see the same non-null entries.
		subTask.addToPendingCount(pendingCount);
		for (int i = 0, n = basePartitions.length(); i < n; ++i) {
			final AggregateProviderPartition partition = basePartitions.get(i);
			if (partition != null) {
				// Every base partition is committed at this epoch on its own transaction pool, not
				// only the partitions touched by this transaction. That is why commit and
				// asyncCommit have nothing left to do.
				QfsThreadPool.submitOrFork(partition.getThreadPool().getTransactionPool(), new PartitionCommit(subTask, partition, epoch));
			}
		}

		// Clear updated partition pointers
		this.partitions.clear();

		// Finalize collectors
		if(this.contributionCollector != null){
			((APartitionedAggregateCollector)this.contributionCollector).finalizeForCommit();
		}

		if(this.removalCollector != null){
			((APartitionedAggregateCollector)this.removalCollector).finalizeForCommit();
		}

	}

	/**
	 * Partitions were already committed during asyncPrepareCommit.
	 */
	@Override
	public void commit(IEpoch epoch) {
		// Nothing to do here, partitions are already committed.
	}

	@Override
	public void asyncCommit(CountedCompleter<?> subTask, IEpoch epoch) {
		// Nothing to do here, partitions are already committed.
	}

	@Override
	public void rollback() {
		// Only partitions recorded through getOrCreateUnderlyingPartition are rolled back.
		this.partitions.forEachValue(new TObjectProcedure<AggregateProviderPartition>() {
			@Override
			public boolean execute(AggregateProviderPartition partition) {
				partition.getUnderlying().rollback();
				return true;
			}
		});
		this.partitions.clear();
	}




	public boolean isPartitionedByValue(int targetPartitionId, int[] baseStoreFields) {
		return this.base.isPartitionedByValue(targetPartitionId, baseStoreFields);
	}


	/**
	 * Creates an expansion context for this index.
	 *
	 * @param context global expansion context
	 * @param hcm hierarchical mapping
	 * @param rangeHierarchies state of the hierarchies in the current version when the expansion was issued.
	 * @param versionIdForRemovals the id of the initial version for the returned expansion context
	 * @param transactionVersionId the id of the final version for the returned expansion context
	 * @return The expansion context for the index
	 */
	abstract public IAggregateCollector.IAggregateCollectorExpansionContext createExpansionContext(IContext context,
			IHierarchicalMapping hcm,
			List<? extends IHierarchy> rangeHierarchies,
			long versionIdForRemovals,
			long transactionVersionId);

	@Override
	public void expandLocationsAsync(
			final CountedCompleter<?> completer,
			final List<? extends IGlobalAggregateProviderTransaction> transactions,
			final List<? extends IHierarchy> rangeHierarchies,
			final List<? extends IHierarchy> contributionHierarchies, final long contributionEpochId,
			final List<? extends IHierarchy> removalHierarchies, final long removalEpochId,
			final Collection<ILocation> locations,
			final boolean computeRemovedCandidates,
			final IExpandLocationsResult result) {

		// First get collectors
		final TIntObjectMap<PartitionCollectors> collectors = getCollectorsMap(
				transactions,
				contributionHierarchies != null,
				removalHierarchies != null);
		// Null means at least one collector has overflowed. The whole result is marked overflowed
		// and no task is created.
		if (collectors == null) {
			result.markOverflow();
			return;
		}

		// nothing to do if there's no collector.
		if (collectors.isEmpty()) {
			// No pending count has been added here, so the completer is left untouched.
			return;
		}

		// create expansion context
		final APartitionedAggregateProviderBase base = getBase();
		final IActivePivotContext context = base.getContext();
		final IAggregateCollector.IAggregateCollectorExpansionContext expansionContext = createExpansionContext(
				context,
				base.getHierarchicalMapping(),
				rangeHierarchies,
				removalEpochId,
				contributionEpochId);

		// Convert the locations into scope locations
		final Collection<? extends ILocation> scopeLocations = toScopeLocations(locations);

		// Collect partial results
		final ConcurrentLinkedQueue<IExpandLocationsResult> partialResults = new ConcurrentLinkedQueue<IExpandLocationsResult>();
		// The user context is captured on the calling thread and handed to every task, so tasks
		// running on other pools' threads see the same context.
		final IContextSnapshot contextSnapshot = context.getAllUser();

		// Create tasks for each pool
		final Map<IMixedWorkloadPool, APartitionedAggregateProviderTransaction<C>.PoolExpansionTask> tasks = new HashMap<IMixedWorkloadPool, APartitionedAggregateProviderTransaction<C>.PoolExpansionTask>(
				QFSPools.getPoolCount());
		// Partitions are grouped by their pool, so each pool gets a single task carrying all of
		// its partitions.
		collectors.forEachValue(new TObjectProcedure<PartitionCollectors>() {

			@Override
			public boolean execute(PartitionCollectors partition) {
				final IMixedWorkloadPool pool = partition.pool;
				APartitionedAggregateProviderTransaction<C>.PoolExpansionTask task = tasks.get(pool);
				if (task == null) {
					task = new PoolExpansionTask(
							completer,
							context,
							contextSnapshot,
							partialResults,
							expansionContext,
							rangeHierarchies,
							scopeLocations, result,
							computeRemovedCandidates);
					tasks.put(pool, task);
				}
				task.collectors.add(partition);
				return true;
			}
		});

		// fork the tasks already running in their pool, submit the others to their pool
		final ForkJoinPool currentPool = ForkJoinTask.getPool();
		// One pending unit per pool task is added before any fork or submit, so the completer
		// cannot complete while tasks are still being handed out.
		completer.addToPendingCount(tasks.size());
		for (final Map.Entry<IMixedWorkloadPool, APartitionedAggregateProviderTransaction<C>.PoolExpansionTask> taskEntry : tasks.entrySet()) {
			final IMixedWorkloadPool pool = taskEntry.getKey();
			// A null pool, or a pool whose query or transaction side is the pool of the calling
			// thread, is forked in place. Other pools receive the task through their query pool.
			if (pool == null || belongsToPool(pool, currentPool)) {
				// already in fork join pool, fork it.
				taskEntry.getValue().fork();
			} else {
				// Submit to the specific Query pool of the partition
				pool.getQueryPool().submit(taskEntry.getValue());
			}
		}
	}

	/**
	 * Converts expansion locations into scope locations.
	 *
	 * @param expansionLocations
	 * @return the scope locations for a given a set of expansion locations
	 */
	protected abstract Collection<? extends ILocation> toScopeLocations(Collection<? extends ILocation> expansionLocations);

	/**
	 * @param pool a pool
	 * @param fjPool a fork join pool
	 * @return true if the fork join pool correspond to one of the pool threads
	 */
	protected final static boolean belongsToPool(final IMixedWorkloadPool pool, final ForkJoinPool fjPool) {
		// fjPool is null when the caller is not running inside a fork-join pool, and in that case
		// the result is always false.
		return fjPool != null && (fjPool == pool.getQueryPool() || fjPool == pool.getTransactionPool());
	}

	/** Task that is executed by a pool for all the collectors that are on that pool */
	protected class PoolExpansionTask extends ContextualCancellableCountedCompleter<Void> {
		private static final long serialVersionUID = 1L;

		/** List of collectors */
		protected final List<PartitionCollectors> collectors = new ArrayList<PartitionCollectors>();

		/** Partial results available for reuse */
		protected final ConcurrentLinkedQueue<IExpandLocationsResult> partialResults;

		/** Expansion context */
		protected final IAggregateCollector.IAggregateCollectorExpansionContext expansionContext;

		/** Hierarchies */
		protected final List<? extends IHierarchy> rangeHierarchies;

		/** Locations to expand */
		protected final Collection<? extends ILocation> locations;

		/** Expansion result */
		protected final IExpandLocationsResult result;

		/** Compute removedCandidates or not. */
		protected final boolean computeRemovedCandidates;

		/**
		 * Constructor.
		 * 
		 * @param completer
		 * @param context
		 * @param contextSnapshot
		 * @param partialResults
		 * @param expansionContext
		 * @param rangeHierarchies
		 * @param locations
		 * @param result
		 * @param computeRemovedCandidates
		 */
		public PoolExpansionTask(
				final CountedCompleter<?> completer,
				final IContext context,
				final IContextSnapshot contextSnapshot,
				final ConcurrentLinkedQueue<IExpandLocationsResult> partialResults,
				final IAggregateCollector.IAggregateCollectorExpansionContext expansionContext,
				final List<? extends IHierarchy> rangeHierarchies,
				final Collection<? extends ILocation> locations,
				final IExpandLocationsResult result,
				final boolean computeRemovedCandidates) {
			super(completer, context, contextSnapshot);
			this.partialResults = partialResults;
			this.expansionContext = expansionContext;
			this.rangeHierarchies = rangeHierarchies;
			this.locations = locations;
			this.result = result;
			this.computeRemovedCandidates = computeRemovedCandidates;
		}

		/**
		 * @return a partial result that was previously used, or create it if no result exists.
		 */
		public IExpandLocationsResult getOrCreatePartialResult() {
			// The queue is shared by every pool task of one expansion. The number of partial
			// results created is therefore bounded by how many partition tasks run at the same
			// time, not by the number of partitions.
			IExpandLocationsResult partialResult = this.partialResults.poll();
			if (partialResult == null) {
				// No partial result has been used, create a new one
				partialResult = new ExpandLocationResult(this.result.getExpandedLocationsMaxSize());
			}
			return partialResult;
		}

		/**
		 * Offer a partial result for reuse.
		 * 
		 * @param partialResult The partial result.
		 */
		public void offerPartialResult(IExpandLocationsResult partialResult) {
			this.partialResults.offer(partialResult);
		}

		@Override
		protected void computeSafely() throws Throwable {
			// All n children are counted before the first fork. Index 0 is computed inline on the
			// current thread after the others are forked, so this thread does useful work instead
			// of only waiting. When the list is empty, nothing is added or forked.
			final int n = this.collectors.size();
			// fork/join all collectors disregarding the pool they belong to
			addToPendingCount(n);
			for (int i = n - 1; i >= 0; --i) {
				final PartitionCollectors collector = this.collectors.get(i);
				final ExpandPartitionTask task = new ExpandPartitionTask(this, collector.contributionCollectors, collector.removalCollectors);
				if (i == 0) {
					task.compute();
				} else {
					task.fork();
				}
			}
		}

	}

	/**
	 * Task that expands the locations on a given partition.
	 */
	protected class ExpandPartitionTask extends ContextualCancellableCountedCompleter<Void> {
		private static final long serialVersionUID = 1L;

		/** Parent task */
		protected final PoolExpansionTask parentTask;

		/** Collectors on this partition */
		protected final List<? extends IAggregateCollector> contributionCollectors, removalCollectors;

		/**
		 * Constructor.
		 * 
		 * @param parent
		 * @param contributionCollectors
		 * @param removalCollectors
		 */
		public ExpandPartitionTask(
				PoolExpansionTask parent,
				List<? extends IAggregateCollector> contributionCollectors,
				List<? extends IAggregateCollector> removalCollectors) {
			super(parent);
			this.parentTask = parent;
			this.contributionCollectors = contributionCollectors;
			this.removalCollectors = removalCollectors;
		}

		@Override
		protected void computeSafely() throws Throwable {
			final IAggregateProviderTransaction computationTransaction;
			// All collectors in a list belong to the same partition. The transaction of the first
			// contribution collector, or of the first removal collector if there are no
			// contributions, expands for both lists.
			if (this.contributionCollectors != null && !this.contributionCollectors.isEmpty()) {
				computationTransaction = this.contributionCollectors.get(0).getTransaction();
			} else if (this.removalCollectors != null && !this.removalCollectors.isEmpty()) {
				computationTransaction = this.removalCollectors.get(0).getTransaction();
			} else {
				// Nothing to do
				return;
			}

			// Get partial result for this partition
			final IExpandLocationsResult partialResult = this.parentTask.getOrCreatePartialResult();

			// Overall result.
			final IExpandLocationsResult globalResult = this.parentTask.result;

			// if either result has overflowed, skip the work
			if (globalResult.hasOverflowed() || partialResult.hasOverflowed()) {
				// Put partial result back for reuse
				this.parentTask.offerPartialResult(partialResult);
				return;
			}

			// expand the location on partitioned dimensions
			computationTransaction.expandLocations(
					this.parentTask.expansionContext,
					this.contributionCollectors,
					this.removalCollectors,
					this.parentTask.rangeHierarchies,
					this.parentTask.locations,
					this.parentTask.computeRemovedCandidates,
					partialResult);

			// Copy partial result to the global result
			synchronized (globalResult) {
				if (!globalResult.hasOverflowed()) {
					globalResult.addExpandedLocations(partialResult.getExpandedLocations());
				}
				if (this.parentTask.computeRemovedCandidates && !globalResult.hasOverflowed()) {
					globalResult.addRemovedLocationsCandidates(partialResult.getRemovedLocationsCandidates());
				}
			}
			// Put partial result back for reuse
			this.parentTask.offerPartialResult(partialResult);
		}

	}

	/**
	 * Groups the aggregate provider collectors by their partition id. Returns null as soon as one of the
	 * collectors overflows.
	 *
	 * @param transactions
	 *            the transactions to inspect
	 * @param getContributionCollectors
	 * @param getRemovalCollectors
	 * @return the collectors grouped by their partition id or null if at least one of them has overflowed.
	 */
	protected static TIntObjectMap<PartitionCollectors> getCollectorsMap(final List<? extends IGlobalAggregateProviderTransaction> transactions, final boolean getContributionCollectors, final boolean getRemovalCollectors) {
		final TIntObjectMap<PartitionCollectors> collectorsMap = new QIntObjectMap<>(-1);
		// This is a one-element array so the anonymous procedures can set the flag.
		final boolean[] hasOverflowed = new boolean[1];
		for (final IGlobalAggregateProviderTransaction t : transactions) {
			final APartitionedAggregateProviderTransaction<?> transaction = (APartitionedAggregateProviderTransaction<?>) t;

			if (getContributionCollectors && transaction.contributionCollector != null) {
				((APartitionedAggregateCollector)transaction.contributionCollector)
				.forEachCollector(new TIntObjectProcedure<IAggregateCollector>() {
					@Override
					public boolean execute(int partitionId, IAggregateCollector collector) {
						if (collector.hasOverflowed()) {
							hasOverflowed[0] = true;
							// Returning false stops the Trove iteration at the first overflowed
							// collector.
							return false;
						}
						IMixedWorkloadPool threadPool = transaction.getBase().getThreadPool(partitionId);
						PartitionCollectors collectors = collectorsMap.get(partitionId);
						if (collectors == null) {
							// One entry per partition id gathers the contribution and removal
							// collectors of every transaction. Its pool is taken from the first
							// transaction that reports that partition.
							collectors = new PartitionCollectors(threadPool);
							collectorsMap.put(partitionId, collectors);
						}
						collectors.contributionCollectors.add(collector);
						return true;
					}
				});
			}
			// On overflow, the partially built map is dropped and the remaining transactions are
			// not inspected.
			if (hasOverflowed[0]) {
				return null;
			}

			if (getRemovalCollectors && transaction.removalCollector != null) {
				((APartitionedAggregateCollector)transaction.removalCollector)
				.forEachCollector(new TIntObjectProcedure<IAggregateCollector>() {
					@Override
					public boolean execute(int partitionId, IAggregateCollector collector) {
						if (collector.hasOverflowed()) {
							hasOverflowed[0] = true;
							return false;
						}
						IMixedWorkloadPool threadPool = transaction.getBase().getThreadPool(partitionId);
						PartitionCollectors collectors = collectorsMap.get(partitionId);
						if (collectors == null) {
							collectors = new PartitionCollectors(threadPool);
							collectorsMap.put(partitionId, collectors);
						}
						collectors.removalCollectors.add(collector);
						return true;
					}
				});
			}
			if (hasOverflowed[0]) {
				return null;
			}
		}

		return collectorsMap;
	}

	/** Collectors on a partition */
	protected static class PartitionCollectors {
		/** The pool that works for this partition */
		protected final IMixedWorkloadPool pool;

		/** The list of contribution collectors on this partition */
		protected final List<IAggregateCollector> contributionCollectors = new ArrayList<IAggregateCollector>();

		/** The list of removal collectors on this partition */
		protected final List<IAggregateCollector> removalCollectors = new ArrayList<IAggregateCollector>();

		/**
		 * Constructor.
		 * 
		 * @param threadPool the pool that works for this partition.
		 */
		public PartitionCollectors(IMixedWorkloadPool threadPool) {
			this.pool = threadPool;
		}
	}
}
