package com.selsaren.multiversion.squash;

import com.ixdaro.pivot.internal.structure.IPivotVersionTreeRewriting;
import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.pivot.cube.provider.IAggregateProviderHolderVersion;

/**
 * A squashable version of an aggregate provider holder.
 */
public interface ISquashableAggregateProviderHolderVersion extends IAggregateProviderHolderVersion,
		ISquashableVersion<ISquashableAggregateProviderHolderVersion>, IDiscardableVersion, IPivotVersionTreeRewriting,
		IMemoryMonitored {

	/**
	 * @return the version that supersedes this one, or {@code null} if this is the latest one
	 */
	ISquashableAggregateProviderHolderVersion getNext();

	/**
	 * Squashes into this version all the versions that follow it.
	 */
	void squashAllAfter();

}
