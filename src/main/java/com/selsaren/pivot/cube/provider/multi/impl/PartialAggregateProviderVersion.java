/*
 * Version object for a partial aggregate provider, wrapping a version of the underlying global
 * provider. Epoch, hierarchical mapping, cardinality, execution contexts, partitioning, type and
 * memory statistics are answered by the wrapped version. Retrieval creation, location affinity,
 * partial hierarchies, the global-to-partial index array, measures and filters are answered by the
 * owning partial provider instead. Retrieval creation also hands the wrapped version to that
 * provider. Result expansion is not supported.
 */
package com.selsaren.pivot.cube.provider.multi.impl;

import com.ixdaro.activepivot.core.api.partitioning.IPartitioningSnapshot;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.multiversion.impl.AVersion;
import com.selsaren.pivot.cube.provider.IAggregateProviderExecutionContext;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.multi.IPartialAggregateProviderVersion;
import com.selsaren.store.part.IPartitioning;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.definitions.IPartialProviderDefinition;
import com.syvirel.biz.pivot.query.aggregates.IExecutionPlan;
import com.syvirel.biz.pivot.query.aggregates.IPrimitiveRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.Map;

/**
 * Defines a fraction of a global aggregate provider version, containing only partial aggregates.
 * It delegates to partial aggregate provider methods for specific operations.
 */
public class PartialAggregateProviderVersion
		extends AVersion
		implements IGlobalAggregateProviderVersion, IPartialAggregateProviderVersion {

	/**
	 * Wrapped global version, which answers every query not routed to the partial provider.
	 */
	protected final IGlobalAggregateProviderVersion underlying;

	/**
	 * Owning partial provider, which answers the partial-specific queries and builds retrievals.
	 */
	protected final PartialAggregateProvider partialProvider;

	/**
	 * Constructor.
	 * @param underlying the underlying global aggregate provider version
	 * @param partialProvider the partial provider this version belongs to
	 */
	public PartialAggregateProviderVersion(
			IGlobalAggregateProviderVersion underlying,
			PartialAggregateProvider partialProvider) {
		// The epoch is taken from the wrapped version, so both report the same epoch.
		super(underlying.getEpoch());
		this.underlying = underlying;
		this.partialProvider = partialProvider;
	}

	@Override
	public IHierarchicalMapping getHierarchicalMapping() {
		// This is the wrapped version's mapping, not the partial provider's.
		return this.underlying.getHierarchicalMapping();
	}

	@Override
	public long getCardinality() {
		return this.underlying.getCardinality();
	}

	@Override
	public IAggregateProviderExecutionContext createExecutionContext(
			CancellableCountedCompleter<?> parentTask,
			ICubeFilter filter) {
		return this.underlying.createExecutionContext(parentTask, filter);
	}

	@Override
	public IActivePivotContext getContext() {
		return this.underlying.getContext();
	}

	@Override
	public int getMaxPartitionId() {
		return this.underlying.getMaxPartitionId();
	}

	@Override
	public IPrimitiveRetrieval[] createRetrievals(
			CancellableCountedCompleter<?>[] parents,
			IExecutionPlan executionPlan,
			IScopeLocation location,
			IAggregateProviderExecutionContext executionContext) {
		// The partial provider receives the wrapped version along with the caller's arguments,
		// since it has no version reference of its own here.
		return this.partialProvider.createRetrievals(parents, executionPlan, location, this.underlying, executionContext);
	}

	@Override
	public IPartitioningSnapshot getPartitioningSnapshot() {
		return this.underlying.getPartitioningSnapshot();
	}

	@Override
	public IPartitioning getPartitioning() {
		return this.underlying.getPartitioning();
	}

	@Override
	public String getType() {
		return this.underlying.getType();
	}

	/**
	 * @throws UnsupportedOperationException always
	 */
	@Override
	public IInternalAggregatesRetrievalResult expandResult(
			IInternalAggregatesRetrievalResult result,
			IScopeLocation scope) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return this.underlying.getMemoryStatistic();
	}

	@Override
	public int getLocationAffinity(final ILocation location) {
		// Affinity is decided by the partial provider rather than the wrapped version.
		return this.partialProvider.getLocationAffinity(location);
	}

	@Override
	public Map<String, Map<String, Integer>> getPartialHierarchies() {
		return this.partialProvider.getPartialHierarchies();
	}

	@Override
	public int[] getGlobalToPartialMapping() {
		// Both the index array and the partial hierarchy map come from the provider, so they are
		// the same for every version of that provider.
		return this.partialProvider.getGlobalToPartialMapping();
	}

	@Override
	public IMeasuresProvider getMeasures() {
		return this.partialProvider.getMeasures();
	}

	@Override
	public IPartialProviderDefinition.IPartialProviderFilters getFilters() {
		return this.partialProvider.getFilters();
	}

	@Override
	public ISubCubeProperties getFiltersAsSubCube() {
		// Same filters as getFilters, expressed as subcube properties by the provider.
		return this.partialProvider.getFiltersAsSubCube();
	}

}
