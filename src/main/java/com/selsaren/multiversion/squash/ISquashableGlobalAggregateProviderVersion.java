package com.selsaren.multiversion.squash;

import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderVersion;

/**
 * A squashable version of a global aggregate provider.
 */
public interface ISquashableGlobalAggregateProviderVersion
		extends IGlobalAggregateProviderVersion, ISquashableAggregateProviderVersion {

	@Override
	ISquashableGlobalAggregateProviderVersion getNext();

}
