package com.selsaren.pivot.cube.provider.impl;

import com.ixdaro.copper.ProviderCoordinate;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.AAsyncTransactionalMultiVersion;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderTransaction;
import com.selsaren.pivot.cube.provider.IMultiVersionGlobalAggregateProvider;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

/**
 * Implementation base class for {@link IMultiVersionGlobalAggregateProvider}.
 *
 * @param <B> the base {@link AGlobalAggregateProviderBase}
 * @param <V> the version {@link AGlobalAggregateProviderVersion}
 */
public abstract class AMultiVersionGlobalAggregateProvider<B extends AGlobalAggregateProviderBase, V extends AGlobalAggregateProviderVersion<V, B>>
		extends AAsyncTransactionalMultiVersion<B, IGlobalAggregateProviderTransaction, V>
		implements IMultiVersionGlobalAggregateProvider {

	/**
	 * Constructor.
	 *
	 * @param base {@link AGlobalAggregateProviderBase}
	 */
	protected AMultiVersionGlobalAggregateProvider(B base) {
		// Every getter below delegates to this base, so it is shared by all versions of the
		// provider.
		super(base);
	}

	/**
	 * Constructor.
	 *
	 * @param base {@link AGlobalAggregateProviderBase}
	 * @param initialEpoch {@link IEpoch}
	 */
	protected AMultiVersionGlobalAggregateProvider(B base, IEpoch initialEpoch) {
		super(base, initialEpoch);
	}

	/**
	 * Duplication constructor
	 *
	 * @param base the base for this aggregate provider
	 * @param version the version holder this aggregate provider will use for the first version it creates
	 * @param transaction the transaction that was used to create the duplicated {@link IMultiVersionGlobalAggregateProvider}
	 */
	protected AMultiVersionGlobalAggregateProvider(B base, V version, IGlobalAggregateProviderTransaction transaction) {
		// The given version and transaction seed the first version, so the copy starts from the
		// duplicated provider's state.
		super(base, version, transaction);
	}

	/**
	 * Base constructor
	 */
	protected AMultiVersionGlobalAggregateProvider() {
		// Passes null for base, version and transaction; the getters below read base with no null
		// check.
		super(null, null, null);
	}

	@Override
	public ProviderCoordinate getProviderCoordinate() {
		// The coordinate comes from the base, so it stays the same across versions.
		return base.getProviderCoordinate();
	}

	@Override
	public IHierarchicalMapping getHierarchicalMapping() {
		return base.getHierarchicalMapping();
	}

	@Override
	public String getType() {
		return base.getType();
	}

	@Override
	public IActivePivotContext getContext() {
		return base.getContext();
	}

	public long getLatestEpoch() {
		// Reads the most recent version at call time, so a concurrent commit can make the result
		// stale.
		return getMostRecentVersion().getEpochId();
	}
}
