package com.selsaren.pivot.cube.provider;

import com.ixdaro.copper.ProviderCoordinate;
import com.selsaren.dic.impl.ColumnarIntegerArrayDictionary;
import com.selsaren.index.impl.MultiVersionIntegerArray;
import com.selsaren.multiversion.ITransactionalBase;
import com.selsaren.pivot.cube.provider.multi.impl.AggregateProviderCreationContext;
import com.selsaren.pivot.cube.provider.multi.impl.AggregateProviderCreationParts;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IExtendedPluginValue;
import com.syvirel.fwk.types.IFactoryValue;

import java.util.List;

/**
 * Interface for an aggregate provider.
 *
 */
public interface IAggregateProviderBase extends ITransactionalBase, IExtendedPluginValue {

	/**
	 * Property specifying the initial epoch of the provider.
	 */
	public static final String INITIAL_EPOCH_PROPERTY = "initialEpoch";

	/**
	 * Default number of contiguous ids per range during the sharing of ids between ranges.
	 */
	@Deprecated(since = "6.0.5", forRemoval = true)
	public static final int DEFAULT_RANGE_SHARING = 1_000_000;

	/**
	 * Property to set the number of contiguous ids per range during the sharing of the ids between ranges.
	 */
	@Deprecated(since = "6.0.5", forRemoval = true)
	public static final String RANGE_SHARING = "rangeSharing";

	/**
	 * Creates an {@link IAggregateProviderBase}.
	 *
	 * The {@link IAggregateProviderBase} interface being a plugin, the created implementation of
	 * {@link IAggregateProviderBase} is a new instance of the implementation provided for the plugin key.
	 *
	 * @param key IAggregateProvider plugin key
	 * @param parts Structural parts of the aggregate provider to be created
	 * @param context Context of the aggregate provider to be created
	 *
	 * @return a new instance of {@link IAggregateProviderBase}
	 */
	@SuppressWarnings("javadoc")
	public static IAggregateProviderBase create(
			final String key,
			final AggregateProviderCreationParts parts,
			final AggregateProviderCreationContext context) {
		// The implementation is looked up again through the registry on every call; nothing is
		// cached here.
		IFactoryValue<IAggregateProviderBase> factory = getFactory(key);
		// The arguments are passed to the variadic create in the order (parts, context), so the
		// registered implementation must accept them in that order.
		return factory.create(parts, context);
	}

	/**
	 * Returns the implementation for the {@link IAggregateProviderBase} interface,
	 * as a factory value, on which {@link IFactoryValue#create(Object...)} can
	 * be called to instantiate new providers.
	 *
	 * @param key IAggregateProvider plugin key
	 * @return the factory of {@link IAggregateProviderBase} for the key
	 */
	@SuppressWarnings("javadoc")
	public static IFactoryValue<IAggregateProviderBase> getFactory(final String key) {
		return Registry.getExtendedPluginValue(IAggregateProviderBase.class, key);
	}

	/**
	 * Creates a new version of the specified {@link IAggregateProviderBase} based on the new point index
	 * and the new point to aggregate mapping.
	 *
	 * The {@link IAggregateProviderBase} interface being a plugin, this method uses the factory
	 * registered for the given key.
	 *
	 * @param providerKey IAggregateProvider key
	 * @param base Aggregate provider
	 * @param newPointIndex New index
	 * @param newPointToAggMapping New point to aggregate mapping
	 *
	 * @return a new version of the {@link IAggregateProviderBase}
	 */
	public static <B extends IAggregateProviderBase> B rebuildFromRegistry(String providerKey,
			B base,
			ColumnarIntegerArrayDictionary newPointIndex,
			MultiVersionIntegerArray newPointToAggMapping) {
		// This uses the same plugin key lookup as create, but the arguments passed to the factory
		// differ.
		IFactoryValue<IAggregateProviderBase> factory = getFactory(providerKey);
		// The factory receives (base, newPointIndex, newPointToAggMapping), so the same registered
		// implementation must also accept this second argument shape.
		IAggregateProviderBase rebuiltBase = factory.create(base, newPointIndex, newPointToAggMapping);
		// This is an unchecked cast. Because of erasure, a result that is not a B fails with a
		// ClassCastException at the caller's assignment, not here.
		B typedBase = (B) rebuiltBase;
		return typedBase;
	}

	/**
	 * Returns the underlying active pivot context.
	 *
	 * @return the underlying active pivot context.
	 */
	IActivePivotContext getContext();

	/**
	 * @return the provider coordinate.
	 */
	ProviderCoordinate getProviderCoordinate();

	/**
	 * @return the hierarchical mapping.
	 */
	IHierarchicalMapping getHierarchicalMapping();

	/**
	 * Returns the most recent versions of all managed hierarchies.
	 *
	 * @return The most recent versions of all managed hierarchies
	 */
	List<? extends IHierarchyVersion> getLatestHierarchies();
}
