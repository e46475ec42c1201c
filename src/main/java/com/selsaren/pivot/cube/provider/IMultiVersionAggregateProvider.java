package com.selsaren.pivot.cube.provider;

import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.multiversion.IAsyncTransactionalMultiVersion;
import com.selsaren.multiversion.ICompressibleMultiVersion;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.squash.ISquashableAggregateProviderVersion;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IExtendedPluginValue;
import com.syvirel.fwk.types.IFactoryValue;

/**
 * Multi-version storage of aggregate values.
 */
public interface IMultiVersionAggregateProvider extends IAsyncTransactionalMultiVersion, IExtendedPluginValue, ICompressibleMultiVersion, IMemoryMonitored {

	/**
	 * Creates a new multi version of the {@link IMultiVersionAggregateProvider} based on an existing base version
	 *
	 * The {@link IMultiVersionAggregateProvider} interface being a plugin, calls the correct
	 * {@link IFactoryValue#create(Object...)} using the given provider key
	 *
	 * @param providerKey provider plugin key
	 * @param base input base used to instantiate the new multi-version
	 * @param initialEpoch the first epoch of the active pivot
	 *
	 * @return a new instance of {@link IMultiVersionAggregateProvider}
	 */
	public static IMultiVersionAggregateProvider create(String providerKey, IAggregateProviderBase base, IEpoch initialEpoch) {
		// The implementation is resolved through the registry by the plugin key on every call.
		IFactoryValue<IMultiVersionAggregateProvider> factory = getFactory(providerKey);
		// The factory receives (base, initialEpoch) in that order, so the registered
		// implementation must accept exactly these arguments.
		return factory.create(base, initialEpoch);
	}

	/**
	 * Returns the implementation for the {@link IMultiVersionAggregateProvider} interface,
	 * as a factory value, on which {@link IFactoryValue#create(Object...)} can
	 * be called to instantiate new providers.
	 *
	 * @param providerKey provider plugin key
	 * @return the factory of {@link IMultiVersionAggregateProvider} for the key
	 */
	@SuppressWarnings("javadoc")
	public static IFactoryValue<IMultiVersionAggregateProvider> getFactory(final String providerKey) {
		return Registry.getExtendedPluginValue(IMultiVersionAggregateProvider.class, providerKey);
	}

	/**
	 * Narrows the return type so callers get a squashable aggregate provider version without a
	 * cast.
	 */
	@Override
	ISquashableAggregateProviderVersion getMostRecentVersion();

	/**
	 * Narrows the committed version to an aggregate provider version, so its cardinality and
	 * retrieval methods are reachable directly.
	 */
	@Override
	IAggregateProviderVersion commit(IEpoch epoch);

	/**
	 * Narrows the type so callers can reach the contribution and removal collectors without a
	 * cast.
	 */
	@Override
	IAggregateProviderTransaction getTransaction();

	/**
	 * Same narrowing as getTransaction, applied to the transaction this method returns.
	 */
	@Override
	IAggregateProviderTransaction getOrCreateTransaction();

	/**
	 * Returns the context of the provider.
	 *
	 * @return the context of the provider.
	 */
	IActivePivotContext getContext();

	/**
	 * @return the hierarchical mapping.
	 */
	IHierarchicalMapping getHierarchicalMapping();

}
