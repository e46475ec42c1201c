package com.selsaren.pivot.cube.provider;

import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.multiversion.IVersion;

/**
 * A version of an aggregate provider.
 * 
 */
public interface IAggregateProviderVersion extends IVersion, IAggregateProvider, IMemoryMonitored {

	/**
	 * @return Cardinal of the version
	 */
	public long getCardinality();
	
}
