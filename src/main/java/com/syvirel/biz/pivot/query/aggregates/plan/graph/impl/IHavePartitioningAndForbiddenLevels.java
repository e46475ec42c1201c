package com.syvirel.biz.pivot.query.aggregates.plan.graph.impl;

import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;

import java.util.Collection;

/**
 * Interface for any nodes having partitioning levels and forbidden levels.
 */
public interface IHavePartitioningAndForbiddenLevels extends IHavePartitioningLevels {

	/**
	 * Levels this node must not be partitioned on, alongside its partitioning levels.
	 */
	Collection<ILevelInfo> getForbiddenPartitioningLevels();

	void setForbiddenPartitioningLevels(Collection<ILevelInfo> forbiddenPartitioningLevels);
}
