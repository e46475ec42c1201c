package com.selsaren.pivot.cube.provider.impl;

import com.ixdaro.pivot.internal.structure.IPivotMultiVersionTreeRewriting;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.AAsyncTransactionalMultiVersion;
import com.selsaren.pivot.cube.provider.IAggregateProviderTransaction;
import com.selsaren.pivot.cube.provider.IMultiVersionAggregateProvider;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

/**
 * Implementation base class for {@link IMultiVersionAggregateProvider}.
 *
 * @param <B> the base {@link AAggregateProviderBase}
 * @param <V> the version {@link AAggregateProviderVersion}
 * @param <T> the transaction {@link IAggregateProviderTransaction}
 */
public abstract class AMultiVersionAggregateProvider<B extends AAggregateProviderBase,
		V extends AAggregateProviderVersion<V, B, T>,
		T extends IAggregateProviderTransaction
> extends AAsyncTransactionalMultiVersion<B, T, V> implements IMultiVersionAggregateProvider, IPivotMultiVersionTreeRewriting {

	/**
	 * Constructor.
	 *
	 * @param base {@link AAggregateProviderBase}
	 */
	protected AMultiVersionAggregateProvider(B base) {
		// The base is shared by every version; the getters below read from it rather than from a
		// version.
		super(base);
	}

	/**
	 * Constructor.
	 *
	 * @param base {@link AAggregateProviderBase}
	 * @param initialEpoch {@link IEpoch}
	 */
	protected AMultiVersionAggregateProvider(B base, IEpoch initialEpoch) {
		// initialEpoch is the epoch of the first version instead of the superclass default.
		super(base, initialEpoch);
	}

	/**
	 * Duplication constructor
	 *
	 * @param base the base for this aggregate provider
	 * @param version the version holder this aggregate provider will use for the first version it creates
	 * @param transaction the transaction that was used to create the duplicated {@link IMultiVersionAggregateProvider}
	 */
	protected AMultiVersionAggregateProvider(B base, V version, T transaction) {
		super(base, version, transaction);
	}

	/**
	 * Base constructor
	 */
	protected AMultiVersionAggregateProvider() {
		// Passes null for base, version and transaction; the delegating getters below read base
		// with no null check.
		super(null, null, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IHierarchicalMapping getHierarchicalMapping() {
		// Answered by the base, so the value does not depend on which version is current.
		return base.getHierarchicalMapping();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getType() {
		return base.getType();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IActivePivotContext getContext() {
		return base.getContext();
	}

	public long getLatestEpoch() {
		// Reads the most recent version at call time, so concurrent commits can make the result
		// stale by the time it is used.
		return getMostRecentVersion().getEpochId();
	}
}
