package com.syvirel.biz.pivot.contribution.impl;

import com.selsaren.agg.ITimestamp;
import com.selsaren.dic.IPointList;
import com.selsaren.pivot.agg.IAggregateStore;
import com.syvirel.biz.pivot.contribution.IAggregatedContributionHolder;

/**
 * An {@link IAggregatedContributionHolder} over a point list and the aggregate store whose rows
 * match its points.
 */
public class SimpleAggregatedContributionHolder implements IAggregatedContributionHolder {

	private final int partitionId;

	private final IPointList points;

	private final IAggregateStore aggregates;

	private final ITimestamp contributionTimestamp;

	/**
	 * @param partitionId the partition contributed to
	 * @param points the points
	 * @param aggregates the aggregates, row {@code i} being those of point {@code i}
	 * @param contributionTimestamp the timestamp of the contribution
	 */
	public SimpleAggregatedContributionHolder(
			final int partitionId,
			final IPointList points,
			final IAggregateStore aggregates,
			final ITimestamp contributionTimestamp) {
		this.partitionId = partitionId;
		this.points = points;
		this.aggregates = aggregates;
		this.contributionTimestamp = contributionTimestamp;
	}

	@Override
	public int getPartitionId() {
		return partitionId;
	}

	@Override
	public IPointList getPoints() {
		return points;
	}

	@Override
	public IAggregateStore getValues() {
		return aggregates;
	}

	@Override
	public int size() {
		return points.size();
	}

	@Override
	public ITimestamp getTimestamp() {
		return contributionTimestamp;
	}

	@Override
	public String toString() {
		return "SimpleAggregatedContributionHolder(partitionId=" + partitionId + ", points=" + points.size()
				+ ", contributionTimestamp=" + contributionTimestamp + ")";
	}

}
