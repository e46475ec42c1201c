/*
 * Defines a plugin that picks one partial provider to answer a request, given the location, cube
 * filter, requested measures, hierarchies and the partial provider's subcube properties. A static
 * factory looks up the implementation by plugin key in the registry's extended plugin.
 */
package com.selsaren.pivot.cube.provider.multi;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.fwk.IRegistry;
import com.syvirel.fwk.types.IExtendedPlugin;
import com.syvirel.fwk.types.IExtendedPluginValue;
import com.syvirel.fwk.types.IFactoryValue;

import java.util.Collection;

/**
 * Plugin to select a {@link IPartialProvider} for a given {@link ILocation} and measures to be provided.
 *
 */
public interface IPartialProviderSelector extends IExtendedPluginValue {

	/**
	 * Plugin key that can be passed to create.
	 */
	public static final String DEFAULT_PLUGIN_KEY = "DEFAULT";


	/**
	 * Works on any partial provider, whereas select is limited to provider versions; either method
	 * returns one element of the given collection type.
	 */
	public <ProviderT extends IPartialProvider> ProviderT selectProvider(
			final Collection<? extends ProviderT> providers, ILocation location,
			final ICubeFilter filter,
			Collection<? extends IMeasureMember> measuresToProvide,
			Collection<? extends IHierarchy> levelsToProvide,
			final ISubCubeProperties partialProviderSubCubeProperties);

	/**
	 * Selects the most appropriate provider to perform the request.
	 *
	 * @param availableProviders All the candidate providers
	 * @return The provider that is in charge of performing the request
	 */
	public <ProviderT extends IPartialAggregateProviderVersion> ProviderT select(final Collection<? extends ProviderT> availableProviders, ILocation location,
			ICubeFilter filter,
			ISubCubeProperties partialProviderSubCubeProperties,
			Collection<? extends IMeasureMember> requestedMeasures,
			Collection<? extends IHierarchy> partialHierarchies);


	@SuppressWarnings("unchecked")
	public static IPartialProviderSelector create(IRegistry registry, String pluginKey) {
		// The factory fails with an IxdaRoRuntimeException in two cases: when no extended plugin
		// is registered for this interface, or when it has no keys.
		final IExtendedPlugin<IPartialProviderSelector> extendedPlugin = registry.getExtendedPlugin(IPartialProviderSelector.class);
		if (extendedPlugin != null && extendedPlugin.keys() != null && !extendedPlugin.keys().isEmpty()) {
			final IFactoryValue<IPartialProviderSelector> factoryValue = extendedPlugin.valueOf(pluginKey);
			// An unknown key fails instead of falling back to another key, and the error message
			// lists the keys that are available.
			if (factoryValue == null) {
				throw new IxdaRoRuntimeException("Unknown plugin type: {0}. The plugin types associated to {1} are: {2}.",
						pluginKey, IPartialProviderSelector.class, extendedPlugin.keys());
			}
			// Returns whatever the factory value creates for the key.
			return factoryValue.create();
		} else {
			throw new IxdaRoRuntimeException("The extended plugin associated with {0} does not exist or is empty.",
					IPartialProviderSelector.class);
		}
	}
}
