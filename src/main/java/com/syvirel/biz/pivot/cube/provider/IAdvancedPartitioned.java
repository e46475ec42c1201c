package com.syvirel.biz.pivot.cube.provider;

import com.syvirel.biz.pivot.contribution.IAggregatedContributionHolder;
import com.syvirel.biz.pivot.contribution.IGlobalContributionHolder;

import gnu.trove.map.TIntObjectMap;

/**
 * This Interface defines services that are very specific to new providers and should only be used by related Activepivot components.
 */
public interface IAdvancedPartitioned {
	
	/**
	 * Split the {@link IGlobalContributionHolder} into a value per partition so the adds can be executed in parallel.
	 * @param globalContributionHolder to partition from
	 */
	TIntObjectMap<IGlobalContributionHolder> partitionContributions(IGlobalContributionHolder globalContributionHolder);
	
	/**
	 * Split the {@link IAggregatedContributionHolder} into a value per partition so the adds can be executed in parallel.
	 * @param aggregatedContributionHolder to partition from
	 */
	TIntObjectMap<IAggregatedContributionHolder> partitionContributions(IAggregatedContributionHolder aggregatedContributionHolder);

}
