package com.syvirel.biz.pivot.query.aggregates.plan.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.pool.impl.QFSPools;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrievalDescription;
import com.syvirel.biz.pivot.query.aggregates.IExecutionPlan;
import com.syvirel.biz.pivot.query.aggregates.IPrimitiveRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Abstract implementation of {@link IPrimitiveRetrieval} that already
 * contains all the operations that do not depend on how sub-children
 * are merged.
 *
 */
public abstract class APrimitiveAggregatesRetrieval extends AAggregatesRetrieval implements IPrimitiveRetrieval {

	private static final long serialVersionUID = 201709241800L;

	/** The measures we need to retrieve */
	protected final Set<IMeasureMember> measures = new HashSet<>();

	/**
	 * Counter used for load balancing between the different
	 * mixed workload pools of {@link QFSPools}.
	 */
	protected static int roundRobinCounter;

	/**
	 * Identifier of the pool used by this retrieval.
	 * The id is obtained from a round robin used to balance
	 * all the retrievals to tasks.
	 */
	protected int poolId = Math.abs(++roundRobinCounter) % QFSPools.getPoolCount();

	/**
	 * @param parent - the parent task.
	 * @param executionPlan - The execution plan that started the retrieval.
	 * @param location - The retrieval location.
	 * @param partition - The retrieval partition.
	 */
	protected APrimitiveAggregatesRetrieval(CancellableCountedCompleter<?> parent, IExecutionPlan executionPlan, IScopeLocation location, int partition) {
		super(parent,executionPlan,location,partition);
	}

	@Override
	public Collection<? extends IMeasureMember> getMeasures() {
		return measures;
	}

	@Override
	public boolean addMeasures(Collection<? extends IMeasureMember> measures) {
		// Because measures is a HashSet, duplicates are ignored. The result is true only if the
		// set grew.
		return this.measures.addAll(measures);
	}

	@Override
	public void clearMeasures() {
		this.measures.clear();
	}

	@Override
	public IMixedWorkloadPool getMixedWorkloadPool() {
		// poolId comes from Math.abs(++roundRobinCounter) % pool count. With 4 pools, retrievals
		// created one after another get 1, 2, 3, 0, 1.
		return QFSPools.getMixedWorkloadPool(poolId);
	}

	@Override
	public void tryComplete(IInternalAggregatesRetrievalResult result) {
		// The result is stored before completion is signalled, so completion handlers already see
		// it.
		setRawResult(result);
		tryComplete();
	}

	@Override
	public IInternalAggregatesRetrievalResult getFullResult() {
		return getRawResult();
	}

	@Override
	protected void setRawResult(IInternalAggregatesRetrievalResult result) {
		// The plan never receives null: a null result is replaced by the empty result. Its time is
		// reset to 0 and the retrieval is marked as having done no work.
		ILocation adaptedLocation = adaptLocationToGlobalProvider();
		if (result != null) {
			// Make sure the stopwatch is stopped.
			stopElapsedTimer();
			executionPlan.writePartitionedResults(adaptedLocation, partition, result);
		} else {
			setElapsedTime(0L);
			hasDoneWork = false;
			executionPlan.writePartitionedResults(adaptedLocation, partition, getEmptyResult());
		}
	}

	@Override
	public Set<IAggregatesRetrievalDescription> getMeasureDependencies() {
		// Primitive retrievals depend on no other measure.
		return Collections.emptySet();
	}
}
