package com.selsaren.store;

import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.multiversion.IVersion;

/**
 * Read-only interface for a {@link IStore} at a given version.
 */
public interface IStoreVersion extends
         IStore<IStorePartitionVersion>,
         IVersion,
         IMemoryMonitored {

	/**
	 * @return the maximum number of tuples of the store in this version.
	 */
	long getMaxSize();

}
