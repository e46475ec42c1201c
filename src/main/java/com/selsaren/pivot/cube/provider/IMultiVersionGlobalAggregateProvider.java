package com.selsaren.pivot.cube.provider;

import com.ixdaro.copper.ProviderCoordinate;
import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.multiversion.IAsyncTransactionalMultiVersion;
import com.selsaren.multiversion.ICompressibleMultiVersion;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.squash.ISquashableGlobalAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.multi.impl.AggregateProviderCreationContext;
import com.selsaren.pivot.cube.provider.multi.impl.AggregateProviderCreationParts;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.types.IExtendedPluginValue;
import com.syvirel.fwk.types.IFactoryValue;

import java.util.Collection;

/**
 * Multi-version global aggregate provider, whose transactions are {@link IGlobalAggregateProviderTransaction}s
 * and whose versions are {@link IGlobalAggregateProviderVersion}s.
 */
public interface IMultiVersionGlobalAggregateProvider extends IAsyncTransactionalMultiVersion, IExtendedPluginValue, ICompressibleMultiVersion,
		IMonitoredComponent, IMemoryMonitored {

	/**
	 * Creates a new multi version of the {@link IMultiVersionGlobalAggregateProvider}.
	 *
	 * The {@link IMultiVersionGlobalAggregateProvider} interface being a plugin, calls the correct
	 * {@link IFactoryValue#create(Object...)} using the given provider key
	 *
	 * @param providerKey provider plugin key
	 * @param parts Structural parts of the aggregate provider to be created
	 * @param context Context of the aggregate provider to be created
	 *
	 * @return a new instance of {@link IMultiVersionGlobalAggregateProvider}
	 */
	public static IMultiVersionGlobalAggregateProvider create(
			final String providerKey,
			final AggregateProviderCreationParts parts,
			final AggregateProviderCreationContext context) {
		// The implementation is resolved through the registry for the key on each call; this
		// interface keeps no cache.
		final IFactoryValue<IMultiVersionGlobalAggregateProvider> factory = getFactory(providerKey);
		// The factory receives (parts, context) in that order. This is the same argument shape as
		// IAggregateProviderBase.create, but it is a separate registry lookup keyed on this
		// interface.
		return factory.create(parts, context);
	}

	/**
	 * Returns the implementation for the {@link IMultiVersionGlobalAggregateProvider} interface,
	 * as a factory value, on which {@link IFactoryValue#create(Object...)} can
	 * be called to instantiate new providers.
	 *
	 * @param providerKey provider plugin key
	 * @return the factory of {@link IMultiVersionGlobalAggregateProvider} for the key
	 */
	@SuppressWarnings("javadoc")
	public static IFactoryValue<IMultiVersionGlobalAggregateProvider> getFactory(final String providerKey) {
		// Registered under IMultiVersionGlobalAggregateProvider.class, so a key registered only
		// for IMultiVersionAggregateProvider or IAggregateProviderBase is a different entry.
		return Registry.getExtendedPluginValue(IMultiVersionGlobalAggregateProvider.class, providerKey);
	}

	/**
	 * @return the provider coordinate.
	 */
	ProviderCoordinate getProviderCoordinate();

	/**
	 * Narrows the type so callers get a squashable global aggregate provider version without a
	 * cast.
	 */
	@Override
	ISquashableGlobalAggregateProviderVersion getMostRecentVersion();

	/**
	 * Committing yields a global version, which exposes createRetrievals and the partitioning
	 * snapshot.
	 */
	@Override
	IGlobalAggregateProviderVersion commit(IEpoch epoch);

	/**
	 * Narrowed to the global transaction type, which exposes the add and removal collectors and
	 * location expansion.
	 */
	@Override
	IGlobalAggregateProviderTransaction getTransaction();

	/**
	 * Same narrowing as getTransaction, applied to the transaction this method returns.
	 */
	@Override
	IGlobalAggregateProviderTransaction getOrCreateTransaction();

	/**
	 * Returns the context of the provider.
	 *
	 * @return the context of the provider.
	 */
	public IActivePivotContext getContext();

	/**
	 * @return the hierarchical mapping.
	 */
	public IHierarchicalMapping getHierarchicalMapping();

	/**
	 * @return List of measures of the data storage.
	 */
	public Collection<String> getMeasures();

}
