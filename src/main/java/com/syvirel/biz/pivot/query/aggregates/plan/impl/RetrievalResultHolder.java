package com.syvirel.biz.pivot.query.aggregates.plan.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.impl.PointListRetrievalResult;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.query.aggregates.IExecutionPlan;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import lombok.Data;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.IntStream;

/**
 * The result of a "group" of aggregate retrievals on one location.
 *
 */
@Data
public class RetrievalResultHolder {

	// Marker object for an empty result.
	protected static final Object EMPTY_RESULT = new Object();

	/** Results. One per partition of the query. */
	protected final AtomicReference<IInternalAggregatesRetrievalResult>[] results;
	/** Number of usage per measure. One map per partition of the query. */
	protected final Map<IMeasureMember, AtomicInteger>[] usages;

	/**
	 * Constructor.
	 *
	 * @param partitioningSize the size of the partitioning for the current plan.
	 */
	public RetrievalResultHolder(int partitioningSize) {
		// There is one reference per partition, indexed by partition number, and each starts null
		// until a result is stored. A size of 0 gives empty arrays.
		results = IntStream.range(0, partitioningSize)
				.mapToObj(i -> new AtomicReference<>())
				.toArray(AtomicReference[]::new);
		// The arrays are created raw because Java cannot create generic arrays directly. Only the
		// per-measure counters are atomic, and each map itself is a plain HashMap.
		usages = IntStream.range(0, partitioningSize)
				.mapToObj(i -> new HashMap<>())
				.toArray(Map[]::new);
	}

	/**
	 * Creates an empty result for the given location and measures.
	 */
	protected static IInternalAggregatesRetrievalResult createEmptyResult(
			IExecutionPlan plan,
			ILocation location,
			Collection<? extends IMeasureMember> measures) {
		// A location that is already a scope is used directly; otherwise the plan resolves the
		// matching scope. Each empty result gets a fresh tracker from the plan.
		return PointListRetrievalResult.createEmptyResult(
				location instanceof IScopeLocation
						? (IScopeLocation) location
						: plan.getMatchingScope(location),
				plan.getFilter(),
				measures,
				plan.spawnRetrievalResultTracker());
	}
}
