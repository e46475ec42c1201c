package com.selsaren.pivot.cube.provider.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.squash.ISquashableGlobalAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderTransaction;
import com.selsaren.store.part.IPartitioning;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;

import java.util.List;

/**
 * Base Implementation of ActivePivot aggregate provider version that aggregates both INSTANCE and GLOBAL measures.
 *
 */
public abstract class AGlobalAggregateProviderVersion<
		V extends AGlobalAggregateProviderVersion<V, B>,
		B extends AGlobalAggregateProviderBase>
		extends AAggregateProviderVersion<V, B, IGlobalAggregateProviderTransaction>
		implements
		ISquashableGlobalAggregateProviderVersion {

	/**
	 * Constructor
	 *
	 * @param epoch the epoch creation
	 * @param base the immutable base
	 */
	protected AGlobalAggregateProviderVersion(final IEpoch epoch, final B base) {
		// The superclass takes the most recent hierarchy versions from the base at creation time.
		super(epoch, base);
	}

	/**
	 * Constructor for rewriting.
	 *
	 * @param epoch the epoch creation
	 * @param base the base
	 * @param hierarchies the hierarchies versions
	 */
	protected AGlobalAggregateProviderVersion(
			final IEpoch epoch,
			final B base,
			List<? extends IHierarchyVersion> hierarchies) {
		super(epoch, base, hierarchies);
	}

	@Override
	public IPartitioning getPartitioning() {
		// Partitioning is read from the base, not from this version.
		return this.base.getPartitioning();
	}

}
