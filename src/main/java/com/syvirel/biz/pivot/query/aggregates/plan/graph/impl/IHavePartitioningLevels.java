package com.syvirel.biz.pivot.query.aggregates.plan.graph.impl;

import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;

import java.util.Collection;

/**
 * Interface for any nodes having partitioning levels.
 */
public interface IHavePartitioningLevels {

	/**
	 * Levels on which this node's data is partitioned.
	 */
	Collection<ILevelInfo> getPartitioningLevels();

	void setPartitioningLevels(Collection<ILevelInfo> partitioningLevels);
}
