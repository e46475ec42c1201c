package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.query.aggregates.IImpact;

/**
 * Base definition of {@link IAggregatesContinuousHandler} that returns always {@link Impact#fullRefresh(ILocation)}.
 *
 * @param <EventT>
 *            Type of the events
 *
 */
public abstract class AFullRefreshHandler<EventT> extends AAggregatesContinuousHandler<EventT> {

	/** serialVersionUID */
	private static final long serialVersionUID = -2099143993737954690L;

	/**
	 * Constructor
	 *
	 * @param pivot
	 *            the active pivot
	 */
	protected AFullRefreshHandler(IActivePivotVersion pivot) {
		super(pivot);
	}

	@Override
	public IImpact computeImpact(ILocation location, EventT event) {
		// The event is ignored: every event marks the whole given location for full refresh.
		return Impact.fullRefresh(location);
	}
}
