package com.selsaren.store;

import com.selsaren.memory.ICompressible;
import com.selsaren.pool.IPartitionThreadPoolFactory;

import java.util.List;

/**
 * Store-level state shared across partitions: the thread pool factory for partitions and both
 * groups of update-where triggers.
 */
public interface IStoreBase extends ICompressible {

	/**
	 * Returns the factory used to create threads for the store's partitions.
	 *
	 * @return the factory used to create threads for the store's partitions
	 */
	IPartitionThreadPoolFactory getPoolFactory();

	/**
	 * Returns the commit time update where triggers.
	 *
	 * @return the commit time update where triggers
	 */
	List<IUpdateWhereInfo> getCommitTimeUpdateWhereTriggers();

	/**
	 * Returns the insertion time update where triggers.
	 *
	 * @return the insertion time update where triggers
	 */
	List<IInsertionTimeUpdateWhereInfo> getInsertionTimeUpdateWhereTriggers();
}
