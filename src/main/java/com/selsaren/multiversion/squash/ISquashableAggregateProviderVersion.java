package com.selsaren.multiversion.squash;

import com.selsaren.pivot.cube.provider.IAggregateProviderBase;
import com.selsaren.pivot.cube.provider.IAggregateProviderVersion;

/**
 * A squashable version of an aggregate provider.
 */
public interface ISquashableAggregateProviderVersion extends IAggregateProviderVersion,
		ISquashableVersion<ISquashableAggregateProviderVersion>, IDiscardableVersion {

	/**
	 * @return the base the version rests on
	 */
	IAggregateProviderBase getBase();

	/**
	 * @return the version that supersedes this one, or {@code null} if this is the latest one
	 */
	ISquashableAggregateProviderVersion getNext();

	/**
	 * Squashes into this version all the versions that follow it.
	 */
	void squashAllAfter();

}
