package com.selsaren.pivot.cube.provider;

import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.contribution.IAggregatedContributionHolder;
import com.syvirel.biz.pivot.contribution.IGlobalContributionHolder;

import java.util.concurrent.CountedCompleter;

/**
 * Object that collects aggregates contributions. Analogous to {@link IAggregateCollector} but for contributions
 * referenced as {@link IGlobalContributionHolder}.
 *
 */
public interface IGlobalAggregateCollector {

	/**
	 * Reception of contributions to the cube.
	 *
	 * @param contributions Contributions to the cube
	 * @param parentExecutor Completer to use as parent executor of any task to create.
	 */
	void contribute(IGlobalContributionHolder contributions, CountedCompleter<?> parentExecutor) throws ContributionException;

	/**
	 * Reception of aggregated contributions.
	 *
	 * @param aggregatedMeasures Contains a mapping of values for each measure. The values are aggregated
	 *                                 already.
	 * @param parentExecutor Completer to use as parent executor of any task to create.
	 */
	void contribute(IAggregatedContributionHolder aggregatedMeasures, CountedCompleter<?> parentExecutor);

	/**
	 * @return <code>true</code> if this collector is empty, <code>false</code> otherwise.
	 */
	public boolean isEmpty();

}
