package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.query.aggregates.IResettingEvent;
import com.syvirel.biz.pivot.query.aggregates.IStream;

/**
 * Event policy passing the events through a conflation engine
 * before they reach the aggregation engine.
 */
public class ConflatingEventPolicy implements AAggregatesContinuousQueryEngine.IEventPolicy {

	/** Conflation engine */
	protected final ConflationEventEngine conflationEngine;

	/** Aggregation engine */
	protected AAggregatesContinuousQueryEngine aggregationEngine;


	/**
	 * Constructor.
	 * 
	 * @param conflationEngine
	 *            the engine conflating the events
	 */
	public ConflatingEventPolicy(ConflationEventEngine conflationEngine) {
		this.conflationEngine = conflationEngine;
	}

	@Override
	public void setEngine(AAggregatesContinuousQueryEngine engine) {
		this.aggregationEngine = engine;
		// Conflated events go to the engine's doOnEvent. This must run before any reset, which
		// uses aggregationEngine.
		this.conflationEngine.addConsumer(engine::doOnEvent);
	}

	@Override
	public boolean consumeResetEvent(IStream<?> stream, IResettingEvent event, IEpoch epoch) {
		// Any in-flight conflation action finishes before the reset, so no pending batch is
		// handled after it.
		this.conflationEngine.awaitCurrentAction();
		this.aggregationEngine.reset(event.shouldReset());
		return true;
	}

	@Override
	public <EventT> boolean consumeEvent(IStream<EventT> stream, EventT event, IEpoch epoch) {
		// Shadow ticks are ignored.
		if (epoch != null && epoch.isShadow()) {
			// True marks the tick as consumed even though it is dropped.
			return true;
		}
		// Events with a null epoch are conflated like normal ticks.
		this.conflationEngine.awaitCurrentActionIfNeeded();
		this.conflationEngine.consumeEvent(stream, event, epoch);
		return true;
	}
}
