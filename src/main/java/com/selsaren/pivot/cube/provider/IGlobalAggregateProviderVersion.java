package com.selsaren.pivot.cube.provider;

import com.ixdaro.activepivot.core.api.partitioning.IPartitioningSnapshot;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.store.part.IPartitioning;
import com.syvirel.biz.pivot.query.aggregates.IExecutionPlan;
import com.syvirel.biz.pivot.query.aggregates.IPrimitiveRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

/** A version of an {@link IGlobalAggregateProviderBase}.
 */
public interface IGlobalAggregateProviderVersion extends IAggregateProviderVersion {
	
	/**
	 * Creates {@link IPrimitiveRetrieval}s on this provider.
	 *
	 * @param tasks      The tasks of the retrievals, which can be cancelled.
	 * @param plan       Execution plan associated to this query.
	 * @param location   Input location, not necessarily a leaf.
	 * @param context    Context to apply to the retrievals.
	 * @return the retrievals.
	 */
	public IPrimitiveRetrieval[] createRetrievals(CancellableCountedCompleter<?>[] tasks, IExecutionPlan plan,
			IScopeLocation location, IAggregateProviderExecutionContext context);
	
	/**
	 * @return a snapshot of the {@link IPartitioning} representing the partitioning at the level of this provider version.
	 */
	public IPartitioningSnapshot getPartitioningSnapshot();
	
	/**
	 * @return the partitioning of this provider's version
	 */
	default IPartitioning getPartitioning() {
		// The partitioning is read from this version's snapshot, so it describes this version
		// rather than whatever the base currently holds.
		return getPartitioningSnapshot().getAlgorithm();
	}
	
	/**
	 * @return the maximum partition id of this provider's version
	 * @see IPartitioningSnapshot#getMaxPartitionId()
	 */
	default int getMaxPartitionId() {
		// The maximum id is taken directly from the snapshot and is not recomputed from the
		// partitioning algorithm.
		return getPartitioningSnapshot().getMaxPartitionId();
	}
	
}
