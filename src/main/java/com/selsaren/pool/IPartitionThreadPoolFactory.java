package com.selsaren.pool;

import com.selsaren.store.IPartitionContentFactory;

/**
 * Factory interface for thread pools.
 */
public interface IPartitionThreadPoolFactory extends IPartitionContentFactory<IMixedWorkloadPool>, IPartitionThreadPoolProvider {}
