package com.ixdaro.pivot.internal.structure;

import com.selsaren.multiversion.squash.ISquashableAggregateProviderVersion;

/**
 * Interface for all versions (and thus bases) of a pivot aggregate provider.
 *
 */
public interface IInternalAggregateProviderVersion extends ISquashableAggregateProviderVersion, IPivotVersionTreeRewriting {
}
