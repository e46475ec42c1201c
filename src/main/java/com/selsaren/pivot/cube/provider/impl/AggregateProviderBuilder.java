package com.selsaren.pivot.cube.provider.impl;

import com.ixdaro.copper.ProviderCoordinate;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.pivot.cube.provider.IAggregateProviderBase;
import com.selsaren.pivot.cube.provider.IMultiVersionAggregateProvider;
import com.selsaren.pivot.cube.provider.multi.impl.AggregateProviderCreationContext;
import com.selsaren.pivot.cube.provider.multi.impl.AggregateProviderCreationParts;
import com.selsaren.store.IActivePivotSchemaSelectionSession;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.definitions.IAggregateProviderDefinition;

import java.util.Collection;
import java.util.List;

/**
 * Builder for {@link IMultiVersionAggregateProvider}.
 */
public class AggregateProviderBuilder {
	private final ProviderCoordinate providerCoordinate;
	/** {@link IHierarchicalMapping} */
	protected final IHierarchicalMapping mapping;
	/** {@link IAggregateProviderDefinition} */
	protected final IAggregateProviderDefinition definition;
	/** Measures */
	protected final Collection<String> measures;
	/** Multi version hierarchies */
	protected final List<? extends IMultiVersionHierarchy> mvHierarchies;
	/** Selection session */
	protected final IActivePivotSchemaSelectionSession selectionSession;
	/** ActivePivot context */
	protected final IActivePivotContext activePivotContext;

	/**
	 * Constructor.
	 *
	 * @param providerCoordinate the coordinate of the provider
	 * @param mapping the hierarchical mapping
	 * @param mvHierarchies the multi-version hierarchies
	 * @param definition the provider's definition
	 * @param measures the measures of the provider
	 * @param selectionSession the selection session of the schema
	 * @param context the context of the cube
	 */
	public AggregateProviderBuilder(
			final ProviderCoordinate providerCoordinate,
			final IHierarchicalMapping mapping,
			final List<? extends IMultiVersionHierarchy> mvHierarchies,
			final IAggregateProviderDefinition definition,
			final Collection<String> measures,
			final IActivePivotSchemaSelectionSession selectionSession,
			final IActivePivotContext context) {
		// Collections are kept by reference, not copied, so later changes by the caller show up in
		// every subsequent build.
		this.providerCoordinate = providerCoordinate;
		this.mapping = mapping;
		this.mvHierarchies = mvHierarchies;
		this.definition = definition;
		this.measures = measures;
		this.selectionSession = selectionSession;
		this.activePivotContext = context;
	}

	/**
	 * Create a multi-version aggregate provider from the given definition.
	 * 
	 * @return An instance of {@link IMultiVersionAggregateProvider}
	 */
	public IMultiVersionAggregateProvider build() {
		// Defaults the starting epoch to Epoch.INITIAL_EPOCH; use the overload to start elsewhere.
		return build(Epoch.INITIAL_EPOCH);
	}

	/**
	 * Create a multi-version aggregate provider from the given definition.
	 *
	 * @param initialEpoch the initial {@link IEpoch}.
	 * @return An instance of {@link IMultiVersionAggregateProvider}
	 */
	public IMultiVersionAggregateProvider build(IEpoch initialEpoch) {
		// The one key selects both the base plugin and the multi-version provider plugin, so it
		// must be registered for both kinds.
		final String pluginKey = definition.getPluginKey();
		// Each call creates a fresh base, so calling build twice gives two independent providers
		// over the same inputs.
		final IAggregateProviderBase base = IAggregateProviderBase.create(
				pluginKey,
				new AggregateProviderCreationParts(
						providerCoordinate,
						definition,
						mapping,
						mvHierarchies,
						measures,
						null,
						activePivotContext),
				new AggregateProviderCreationContext(
						this.selectionSession,
						null));
		// The base built above is wrapped here, and initialEpoch becomes the epoch of its first
		// version.
		return IMultiVersionAggregateProvider.create(pluginKey, base, initialEpoch);
	}

}
