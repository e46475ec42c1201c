/*
 * Joins a provider version with the partial-provider queries and exposes the partitioning of its
 * data.
 */
package com.selsaren.pivot.cube.provider.multi;

import com.selsaren.pivot.cube.provider.IAggregateProviderVersion;
import com.selsaren.store.part.IPartitioning;

/**
 * Version of a partial aggregate provider.
 */
public interface IPartialAggregateProviderVersion extends IAggregateProviderVersion, IPartialProvider {

	IPartitioning getPartitioning();
}
