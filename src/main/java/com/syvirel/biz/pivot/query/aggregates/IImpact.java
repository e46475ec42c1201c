package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.ILocation;

import java.util.Set;

/**
 * Simple API to store the notion of impact from a given Point Location. Used to work out the notifications to send upon a
 * specific event catched by a listener.
 */
public interface IImpact {

	/**
	 * @return The set of locations that are impacted from that point. If this point is "{a0.all/c0.all/l0.all/l1.all}" for example, then the set
	 * should contain "{a0.a/c0.c/l0.l/l1.all}" and "{a0.a/c0.c/l0.l/l1.11}"
	 */
	Set<ILocation> getImpact();

	/**
	 * @return A set of locations corresponding to overlapping points
	 */
	Set<ILocation> getRemovedPointCandidates();

	/**
	 * @return True if the impact covers all points, either existing or removed
	 */
	boolean isFullRefresh();

	/**
	 * @return The original location for this impact
	 */
	ILocation getOriginalLocation();
}
