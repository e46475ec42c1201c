package com.syvirel.biz.pivot.contribution.impl;

import com.ixdaro.database.internal.query.IPointAggregateStore;
import com.selsaren.agg.ITimestamp;
import com.selsaren.dic.IPointList;
import com.selsaren.dic.impl.FilteredPointList;
import com.selsaren.pivot.agg.IAggregateStore;
import com.syvirel.biz.pivot.contribution.IAggregatedContributionHolder;

import java.util.Arrays;

/**
 * Holder for pre-aggregated data. Points and aggregates come from one point aggregate store, and
 * every row shares the same timestamp.
 */
public class AggregatedContributionHolder implements IAggregatedContributionHolder {

	private final int partitionId;
	
	/**
	 * Points and their aggregates for which measures have been computed.
	 */
	private final IPointAggregateStore aggregates;

	/**
	 * Indices of the coordinates in {@link #aggregates} which are kept in the selection view.
	 * Can be {@code null} if all coordinates are kept.
	 */
	private final int[] coordinateMapping;
	
	/**
	 * Timestamp for the contribution (all contributions have the same timestamp)
	 */
	private final ITimestamp contributionTimestamp;

	@Override
	public IPointList getPoints() {
		// Without a mapping the store's points are returned as they are. With a mapping, they are
		// seen through a filtered view that keeps only the mapped coordinates.
		return coordinateMapping == null?
				aggregates.getPoints() :
				new FilteredPointList(aggregates.getPoints(), coordinateMapping);
	}

	@Override
	public IAggregateStore getValues() {
		return aggregates.getAggregates();
	}

	@Override
	public int size() {
		// Counts every point in the store. The coordinate mapping does not change the row count.
		return aggregates.getPoints().size();
	}

	@Override
	public ITimestamp getTimestamp() {
		return contributionTimestamp;
	}
	
	public AggregatedContributionHolder(
			final int partitionId,
			final IPointAggregateStore aggregates, 
			final int[] coordinateMapping,
			final ITimestamp contributionTimestamp) {
		this.partitionId = partitionId;
		this.aggregates = aggregates;
		this.coordinateMapping = coordinateMapping;
		this.contributionTimestamp = contributionTimestamp;
	}

	@Override
	public String toString() {
		return "AggregatedContributionHolder(partitionId=" + this.getPartitionId() + ", aggregates=" + this.aggregates + ", coordinateMapping=" + Arrays.toString(this.coordinateMapping) + ", contributionTimestamp=" + this.contributionTimestamp + ")";
	}

	@Override
	public int getPartitionId() {
		return this.partitionId;
	}

}
