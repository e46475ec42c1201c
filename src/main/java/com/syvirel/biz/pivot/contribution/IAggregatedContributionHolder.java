package com.syvirel.biz.pivot.contribution;

import com.selsaren.agg.ITimestamp;
import com.selsaren.pivot.agg.IAggregateStore;

/**
 * Aggregated version of the {@link IContributionHolder}.
 *
 */
public interface IAggregatedContributionHolder extends IContributionHolder<IAggregateStore> {

	/**
	 * A timestamp that will be applied to all contributed aggregates to mark their date of membership
	 * to a given version.
	 *
	 * @return the timestamp
	 */
	public ITimestamp getTimestamp();

}
