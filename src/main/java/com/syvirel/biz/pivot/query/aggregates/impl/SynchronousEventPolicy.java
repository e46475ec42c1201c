package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.query.aggregates.IResettingEvent;
import com.syvirel.biz.pivot.query.aggregates.IStream;

/**
 * Basic implementation of the {@link AAggregatesContinuousQueryEngine.IEventPolicy} interface, it is used by #SynchronousAggregatesContinuousQueryEngine,
 * not to be used with a delayed policy.
 *
 * <p> All the updates made using this policy are synchronized
 */
public class SynchronousEventPolicy implements AAggregatesContinuousQueryEngine.IEventPolicy {

	/** {@link AAggregatesContinuousQueryEngine} using this policy */
	private AAggregatesContinuousQueryEngine aggregationEngine;

	@Override
	public void setEngine(AAggregatesContinuousQueryEngine engine) {
		// This must be called before any event is consumed, because both consume methods
		// dereference the engine.
		this.aggregationEngine = engine;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * <u>Synchronized</u>  Synchronize reset.
	 */
	@Override
	public synchronized boolean consumeResetEvent(
			IStream<?> stream,
			IResettingEvent event,
			IEpoch epoch) {
		// Both consume methods synchronize on this policy, so a reset never interleaves with event
		// processing through the same policy.
		aggregationEngine.reset(event.shouldReset());
		return true;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * <u>Synchronized</u>  Processes and stores the events in the {@link SynchronousAggregatesContinuousQueryEngine}.
	 * The processing of the event is done in the current thread.
	 */
	@Override
	public synchronized <EventT> boolean consumeEvent(
			IStream<EventT> stream,
			EventT event,
			IEpoch epoch) {

		// Do not notify events of shadow epochs
		if (epoch != null && epoch.isShadow()) {
			// Shadow-epoch events are reported as consumed without being processed. A null epoch
			// is processed normally.
			return true;
		}
		// The engine's result is passed back unchanged to the caller.
		return aggregationEngine.doOnEvent(stream, event, epoch);
	}
}
