/*
 * Holds the effect of an update: the location it came from, the set of impacted locations, and
 * locations that may have been removed, all as final references. A full refresh is recognised when
 * the impact set contains the originating location, which is exactly what fullRefresh builds.
 */
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.query.aggregates.IImpact;

import java.util.Collections;
import java.util.Set;

/**
 * <p>{@link IImpact} implementation.</p>
 */
public class Impact implements IImpact {

	/** The constant for an empty impact object */
	public static final IImpact EMPTY_IMPACT = new Impact(null, null, null);

	/** Update location */
	protected final ILocation originalLocation;

	/** Impact */
	protected final Set<ILocation> impact;

	/**
	 * Null in EMPTY_IMPACT and in impacts built by fullRefresh.
	 */
	protected final Set<ILocation> removedPointCandidates;

	/**
	 * Constructor.
	 * 
	 * @param originatingLocation  update location
	 * @param impact impacted locations
	 * @param removedPointCandidates locations that may have been removed
	 */
	public Impact(final ILocation originatingLocation, final Set<ILocation> impact, final Set<ILocation> removedPointCandidates) {
		this.originalLocation = originatingLocation;
		this.impact = impact;
		this.removedPointCandidates = removedPointCandidates;
	}

	@Override
	public Set<ILocation> getImpact() {
		return impact;
	}

	@Override
	public ILocation getOriginalLocation() {
		return originalLocation;
	}

	@Override
	public Set<ILocation> getRemovedPointCandidates() {
		return removedPointCandidates;
	}

	@Override
	public String toString() {
		return "Impact [originatingLocation=" + originalLocation + ", impact=" + impact + ", removedPointCandidates="
				+ removedPointCandidates + "]";
	}

	@Override
	public boolean isFullRefresh() {
		// A null impact set, as in EMPTY_IMPACT, is never a full refresh. For fullRefresh(loc),
		// the singleton set contains loc, so this returns true.
		return impact == null ? false : impact.contains(originalLocation);
	}

	public static IImpact fullRefresh(ILocation location) {
		return new Impact(location, Collections.singleton(location), null);
	}
}
