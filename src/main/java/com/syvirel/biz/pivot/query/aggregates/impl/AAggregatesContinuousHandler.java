package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.concurrent.impl.FutureValue;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.query.aggregates.IImpact;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;

/**
 * Base definition of {@link IAggregatesContinuousHandler} computing the impact synchronously. Subclasses should
 * override {@link #computeImpact(ILocation, Object)} instead of
 * {@link #computeImpactAsync(CountedCompleter, ILocation, Object)}.
 *
 * @param <EventT>
 *            Type of the events
 *
 */
public abstract class AAggregatesContinuousHandler<EventT> extends AAsyncAggregatesContinuousHandler<EventT> {

	/** serialVersionUID */
	private static final long serialVersionUID = 5400L;

	/**
	 * Construct
	 *
	 * @param pivot
	 *            the pivot which contains the computed measures expected to be updated continuously
	 */
	protected AAggregatesContinuousHandler(IActivePivotVersion pivot) {
		super(pivot);
	}

	/**
	 * computeImpact runs on the calling thread before this returns, so the future only wraps a
	 * value that is already computed. The completer is ignored: no child task is added, and an
	 * exception from computeImpact is thrown here rather than delivered through the future.
	 */
	@Override
	public Future<IImpact> computeImpactAsync(CountedCompleter<?> completer, ILocation location, EventT event) {
		// catch the result
		final IImpact impact = computeImpact(location, event);
		// wrap it
		return new FutureValue<>(impact);
	}

	/**
	 * Computes the impact of an event on a given location.
	 *
	 * @param location
	 *            the location to compute the impact for.
	 * @param event
	 *            the event to compute the impact from.
	 * @return the impact
	 */
	public abstract IImpact computeImpact(ILocation location, EventT event);

}
