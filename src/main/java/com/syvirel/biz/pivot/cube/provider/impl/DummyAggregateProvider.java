/*
 * A global aggregate provider that holds no aggregates: it accepts contributions and drops them,
 * answers every query with zero retrievals, and reports a cardinality of zero. The provider acts
 * as its own single version, so getMostRecentVersion and commit both return this same object. It
 * also keeps one shared transaction whose add and removal collectors route back to the provider.
 * Its partitioning snapshot is built once in the constructor and never changes. Epoch lookup,
 * squashing, memory statistics and multiversion rewriting throw UnsupportedOperationException, so
 * callers must not reach those paths with this provider.
 */
package com.syvirel.biz.pivot.cube.provider.impl;

import com.ixdaro.activepivot.core.api.partitioning.IPartitioningSnapshot;
import com.ixdaro.activepivot.core.impl.internal.partitioning.PartitioningSnapshot;
import com.ixdaro.copper.ProviderCoordinate;
import com.ixdaro.pivot.internal.structure.IPivotMultiVersionTreeRewriting;
import com.ixdaro.pivot.internal.structure.impl.PivotMultiVersionRewriteContext;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.squash.ISquashableAggregateProviderVersion;
import com.selsaren.multiversion.squash.ISquashableGlobalAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.IAggregateProviderBase;
import com.selsaren.pivot.cube.provider.IAggregateProviderExecutionContext;
import com.selsaren.pivot.cube.provider.IExpandLocationsResult;
import com.selsaren.pivot.cube.provider.IGlobalAggregateCollector;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderBase;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderTransaction;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.IMultiVersionGlobalAggregateProvider;
import com.selsaren.pivot.cube.provider.impl.AGlobalAggregateProviderBase;
import com.selsaren.pivot.cube.provider.multi.impl.AggregateProviderCreationContext;
import com.selsaren.pivot.cube.provider.multi.impl.AggregateProviderCreationParts;
import com.selsaren.pool.ATasksPerNumaNode;
import com.selsaren.pool.impl.TasksPerNumaNode;
import com.selsaren.store.part.IPartitioning;
import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.contribution.IAggregatedContributionHolder;
import com.syvirel.biz.pivot.contribution.IGlobalContributionHolder;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.query.aggregates.IExecutionPlan;
import com.syvirel.biz.pivot.query.aggregates.IPrimitiveRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.IStatistics;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountedCompleter;

/**
 * Dummy implementation of {@link IMultiVersionGlobalAggregateProvider}.
 */
public class DummyAggregateProvider extends AGlobalAggregateProviderBase implements IMultiVersionGlobalAggregateProvider,
IGlobalAggregateCollector, ISquashableGlobalAggregateProviderVersion, IPivotMultiVersionTreeRewriting {

	/**
	 * Snapshot of the partitioning of this provider.
	 */
	private final IPartitioningSnapshot partitioningSnapshot;

	/**
	 * Plugin type.
	 */
	public static final String PLUGIN_TYPE = "DUMMY";

	/**
	 * The only transaction of this provider
	 */
	protected final IGlobalAggregateProviderTransaction transaction = new AggregateProviderTransaction();

	/**
	 * Rewriting is refused outright, so any multiversion rewrite pass that visits this provider
	 * fails here instead of swapping in a rewritten base or version.
	 */
	@Override
	public void rewriteMultiVersion(PivotMultiVersionRewriteContext context) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Implementation of {@link IGlobalAggregateProviderTransaction} for this provider.
	 *
	 * {@link #getAddsCollector()} and {@link #getRemovalsCollector()} return the enclosing provider.
	 *
	 * <p>
	 * All other methods in this class have no effect.
	 */
	protected class AggregateProviderTransaction implements IGlobalAggregateProviderTransaction {

		@Override
		public IGlobalAggregateProviderBase getBase() {
			return null;
		}

		/**
		 * Adds and removals both go to the enclosing provider, whose contribute methods discard
		 * their input, so nothing fed through this transaction is ever stored.
		 */
		@Override
		public IGlobalAggregateCollector getAddsCollector() {
			return DummyAggregateProvider.this;
		}

		@Override
		public IGlobalAggregateCollector getRemovalsCollector() {
			return DummyAggregateProvider.this;
		}

		@Override
		public void asyncPrepareCommit(CountedCompleter<?> sync, IEpoch epoch) {
			// Nothing to do
		}

		@Override
		public void asyncCommit(CountedCompleter<?> sync, IEpoch epoch) {
			// Nothing to do
		}

		@Override
		public void asyncRollback(CountedCompleter<?> sync) {
			// Nothing to do
		}

		/**
		 * Always empty, which matches the collectors never keeping anything.
		 */
		@Override
		public boolean isEmpty() {
			return true;
		}

		@Override
		public void prepareCommit(IEpoch epoch) {
			// Nothing to do
		}

		@Override
		public void commit(IEpoch epoch) {
			// Nothing to do
		}

		@Override
		public void rollback() {
			// Nothing to do
		}

		/**
		 * Map.of builds an immutable single-entry map and throws a NullPointerException on a null
		 * key or value, so the enclosing provider's coordinate must be non-null before this is
		 * called.
		 */
		@Override
		public Map<ProviderCoordinate, IGlobalAggregateCollector> getAllAddCollectors() {
			return Map.of(DummyAggregateProvider.this.getProviderCoordinate(), this.getAddsCollector());
		}

		@Override
		public Map<ProviderCoordinate, IGlobalAggregateCollector> getAllRemovalCollectors() {
			return Map.of(DummyAggregateProvider.this.getProviderCoordinate(), this.getRemovalsCollector());
		}

		/**
		 * The result object is left untouched and the completer is not used, so the caller sees no
		 * expanded locations from this provider.
		 */
		@Override
		public void expandLocationsAsync(CountedCompleter<?> completer,
										 List<? extends IGlobalAggregateProviderTransaction> transactions,
										 List<? extends IHierarchy> rangeHierarchies,
										 List<? extends IHierarchy> contributionHierarchies,
										 long contributionEpoch,
										 List<? extends IHierarchy> removalHierarchies,
										 long removalEpoch,
										 Collection<ILocation> locations,
										 boolean computeRemovedCandidates,
										 IExpandLocationsResult result) {
			// Nothing to do
		}

	}

	/**
	 * Create a dummy GlobalAggregateProviderBase
	 */
	public DummyAggregateProvider(AggregateProviderCreationParts parts, AggregateProviderCreationContext context) {
		// The superclass must be built from the creation parts first, because the snapshot on the
		// next line reads partitioning data through this object's own overrides.
		super(parts);
		// The snapshot is made from getPartitioning(), which returns null here, and from
		// getMaxPartitionId(), which returns 0. Because this runs inside the constructor, a
		// subclass override of either method would be called before that subclass's own fields are
		// set.
		this.partitioningSnapshot = PartitioningSnapshot.from(getPartitioning(), getMaxPartitionId());
	}

	@Override
	public String getType() {
		return PLUGIN_TYPE;
	}

	/**
	 * The provider is its own only version, so every caller gets the same object back, and
	 * getNext() reports no successor.
	 */
	@Override
	public ISquashableGlobalAggregateProviderVersion getMostRecentVersion() {
		return this;
	}

	/**
	 * One transaction instance is created with the provider and is shared by all callers. Both
	 * accessors return it, so no new transaction is ever made and its no-op methods can be called
	 * any number of times.
	 */
	@Override
	public IGlobalAggregateProviderTransaction getTransaction() {
		return this.transaction;
	}

	@Override
	public IGlobalAggregateProviderTransaction getOrCreateTransaction() {
		return this.transaction;
	}

	/**
	 * Zero follows from contributions never being kept.
	 */
	@Override
	public long getCardinality() {
		return 0L;
	}

	@Override
	public IGlobalAggregateProviderVersion commit(IEpoch epoch) {
		// This is an immutable structure that does not store any data.
		// Therefore, committing a transaction has no effect, we simply return <tt>this</tt>.
		return this;
	}

	@Override
	public void asyncCommit(CountedCompleter<?> sync, IEpoch epoch) {
		// This is an immutable structure that does not store any data
		// Therefore, committing a transaction has no effect.
	}

	@Override
	public void asyncRollback(CountedCompleter<?> sync) {
		// This is an immutable structure that does not store any data
		// Therefore, rolling back a transaction has no effect.
	}

	@Override
	public void rollback() {
		// This is an immutable structure that does not store any data
		// Therefore, rolling back a transaction has no effect.
	}

	@Override
	public void contribute(IGlobalContributionHolder contributions, CountedCompleter<?> contributionCompleter) throws ContributionException {
		// It can receive some contributions but never add anything
	}

	@Override
	public void contribute(IAggregatedContributionHolder contributions, CountedCompleter<?> contributionCompleter) {
		// It can receive some contributions but never add anything
	}

	/**
	 * An empty array rather than null lets query code loop over the result and simply find zero
	 * primitive retrievals to run.
	 */
	@Override
	public IPrimitiveRetrieval[] createRetrievals(CancellableCountedCompleter<?>[] parents, IExecutionPlan executionPlan,
			IScopeLocation location, IAggregateProviderExecutionContext executionContext) {
		return new IPrimitiveRetrieval[0];
	}


	/**
	 * This is the snapshot fixed at construction time; it stays the same for the life of the
	 * provider because the partitioning never changes.
	 */
	@Override
	public IPartitioningSnapshot getPartitioningSnapshot() {
		return partitioningSnapshot;
	}

	@Override
	public IAggregateProviderExecutionContext createExecutionContext(CancellableCountedCompleter<?> parentTask,
			ICubeFilter filter) {
		return null;
	}

	@Override
	public IInternalAggregatesRetrievalResult expandResult(IInternalAggregatesRetrievalResult result,
			IScopeLocation scope) {
		return null;
	}

	@Override
	public boolean isEmpty() {
		return true;
	}

	/**
	 * There is no epoch to report, so any caller that asks this version for its epoch gets
	 * UnsupportedOperationException.
	 */
	@Override
	public IEpoch getEpoch() {
		throw new UnsupportedOperationException();
	}

	@Override
	public IPartitioning getPartitioning() {
		return null;
	}

	@Override
	public int getMaxPartitionId() {
		return 0;
	}
	/**
	 * Squashing across versions is not supported, since there is only ever one version. Both
	 * squash entry points throw, so a version chain that holds this provider must not be squashed.
	 */
	@Override
	public void squash(ISquashableAggregateProviderVersion versionBefore,
			Set<ISquashableAggregateProviderVersion> forcefullyDiscardedVersions) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void squashAllAfter() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Nothing is stored, so there is nothing to compress, whatever destroyOnly says; an empty
	 * per-NUMA-node task set is returned so callers have no work to schedule.
	 */
	@Override
	public ATasksPerNumaNode compress(boolean destroyOnly) {
		return TasksPerNumaNode.empty();
	}

	@Override
	public ISquashableGlobalAggregateProviderVersion getNext() {
		return null;
	}

	@Override
	public List<IProperty> getAvailableAttributes() {
		return null;
	}

	@Override
	public List<IOperationInfo> getAvailableOperations() {
		return null;
	}

	@Override
	public IStatistics getStatistics() {
		return null;
	}

	@Override
	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		return null;
	}
	@Override
	public IAggregateProviderBase getBase() {
		return null;
	}

	/**
	 * Nothing is released or flagged, because the provider keeps no versioned data.
	 */
	@Override
	public void markAsDiscarded() {}

	@Override
	public Collection<String> getMeasures() {
		return null;
	}

	/**
	 * No memory statistic is built for this provider, so a caller that gathers statistics across
	 * providers fails when it reaches this one.
	 */
	@Override
	public IMemoryStatistic getMemoryStatistic() {
		throw new UnsupportedOperationException();
	}
}
