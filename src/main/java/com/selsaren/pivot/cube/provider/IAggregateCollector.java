package com.selsaren.pivot.cube.provider;

import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.contribution.IAggregatedContributionHolder;
import com.syvirel.biz.pivot.contribution.IFactContributionHolder;

/**
 * Object that collects aggregates contributions.
 *
 */
public interface IAggregateCollector {

	/**
	 * Reception of contributions to the cube.
	 *
	 * @param contributions Contributions to the cube
	 */
	void contribute(IFactContributionHolder contributions) throws ContributionException;

	/**
	 * Reception of aggregated contributions.
	 *
	 * @param contributions Pre-aggregated contributions
	 */
	void contribute(IAggregatedContributionHolder contributions);

	/**
	 * @return <code>true</code> if this collector is empty, <code>false</code> otherwise.
	 */
	public boolean isEmpty();

	/**
	 * @return <code>true</code> if this collector has overflowed, <code>false</code> otherwise.
	 */
	public boolean hasOverflowed();

	/**
	 * Retrieve the aggregate provider transaction.
	 *
	 * @return the aggregate provider transaction.
	 */
	public IAggregateProviderTransaction getTransaction();

	/**
	 * Context required to expand a set of locations for an implementation of {@link IAggregateCollector}
	 * (used by transactions).
	 *
	 */
	public interface IAggregateCollectorExpansionContext {

	}

}
