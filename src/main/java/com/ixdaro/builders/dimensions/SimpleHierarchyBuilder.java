package com.ixdaro.builders.dimensions;

import com.ixdaro.collections.ImmutableMap;
import com.ixdaro.collections.impl.Empty;
import com.ixdaro.desc.build.dimensions.ICanBeFactless;
import com.ixdaro.desc.build.dimensions.ICanStartBuildingLevel;
import com.ixdaro.desc.build.dimensions.IHierarchyBuilder;
import com.syvirel.biz.pivot.definitions.IAnalysisAggregationProcedureDescription;
import com.syvirel.biz.pivot.definitions.impl.AnalysisHierarchyDescription;
import com.syvirel.biz.pivot.definitions.impl.AxisHierarchyDescription;

/**
 * Simple implementation of the {@link IHierarchyBuilder}.
 */
class SimpleHierarchyBuilder implements IHierarchyBuilder {
	/**
	 * Parent builder, to continue chaining methods after this builder concludes.
	 */
	protected final SimpleDimensionBuilder parent;

	/**
	 * Name of the hierarchy.
	 */
	protected final String hierarchyName;
	/**
	 * See {@link IHierarchyBuilder#withinFolder(String)}.
	 */
	protected final String folder;
	/**
	 * See {@link IHierarchyBuilder#asDefaultHierarchy()}
	 */
	protected final boolean isDefaultHierarchy;
	/**
	 * See {@link IHierarchyBuilder#isVisible(boolean)}
	 */
	protected final boolean visible;
	/**
	 * See {@link #withHierarchyProperty(String, String)}.
	 */
	protected final ImmutableMap<String, Object> properties;

	/**
	 * See {@link #factless()} and {@link #notFactless()}. Can be {@code null} if this is determined by
	 * calling this hierarchy's {@link #fromStore(String) fromStore} method.
	 */
	protected final Boolean factless;
	/**
	 * See {@link #slicing()}.
	 */
	protected final boolean slicing;
	/**
	 * See {@link #virtual()}.
	 */
	protected final boolean virtual;

	/**
	 * Not part of either description stub. It is exposed through the getter and changed only
	 * through setAggregationProcedure.
	 */
	private final IAnalysisAggregationProcedureDescription aggregationProcedure;


	/**
	 * Full constructor.
	 *
	 * @param parent               Parent builder, to continue chaining calls further
	 * @param hierarchyName        Name of the hierarchy
	 * @param folder               Folder in which to place the hierarchy
	 * @param isDefaultHierarchy   Whether this is to be the default hierarchy
	 * @param visible              Visibility
	 * @param factless             Whether this is a factless hierarchy
	 * @param slicing              Whether this is a slicing hierarchy
	 * @param virtual              Whether this is a virtual hierarchy
	 * @param properties           Properties
	 * @param aggregationProcedure Aggregation procedure
	 */
	public SimpleHierarchyBuilder(
			final SimpleDimensionBuilder parent,
			final String hierarchyName,
			final String folder,
			final boolean isDefaultHierarchy,
			final boolean visible,
			final Boolean factless,
			final boolean slicing,
			final boolean virtual,
			final ImmutableMap<String, Object> properties,
			final IAnalysisAggregationProcedureDescription aggregationProcedure
	) {
		this.parent = parent;
		this.hierarchyName = hierarchyName;
		this.folder = folder;
		this.isDefaultHierarchy = isDefaultHierarchy;
		this.visible = visible;
		this.factless = factless;
		this.slicing = slicing;
		this.virtual = virtual;
		this.properties = properties;
		this.aggregationProcedure = aggregationProcedure;
	}

	/**
	 * Returns an {@link AxisHierarchyDescription} with everything but the levels populated.
	 *
	 * @return An {@link AxisHierarchyDescription} with everything but the levels populated
	 */
	protected AxisHierarchyDescription createDescriptionStub() {
		// Levels are not set here. The caller adds them to the returned stub.
		final AxisHierarchyDescription result = new AxisHierarchyDescription(hierarchyName);
		result.setFolder(folder);
		result.setDefaultHierarchy(isDefaultHierarchy);
		result.setVisible(visible);
		// An empty map leaves the description's properties unset, not set to an empty set. A
		// hierarchy built with fromStore always has at least the storeName entry.
		if (properties.isNotEmpty()) {
			result.setProperties(properties.toProperties());
		}
		// Null when the hierarchy came from fromStore, meaning factless()/notFactless() were never
		// called. It is passed through as null.
		result.setFactless(this.factless);
		// A slicing hierarchy is one without the All member, hence the negation.
		result.setAllMembersEnabled(!slicing);
		result.setVirtual(virtual);
		return result;
	}

	/**
	 * Returns an {@link AnalysisHierarchyDescription} with everything but the levels populated.
	 *
	 * @param hierarchyDefinitionPluginKey Plugin key describing the hierarchy
	 * @return An {@link AnalysisHierarchyDescription} with everything but the levels populated
	 */
	protected AnalysisHierarchyDescription createAnalysisDescriptionStub(final String hierarchyDefinitionPluginKey) {
		// Unlike the axis stub, this one does not set factless or virtual.
		final AnalysisHierarchyDescription result = new AnalysisHierarchyDescription(
				hierarchyDefinitionPluginKey,
				hierarchyName
		);
		result.setFolder(folder);
		result.setDefaultHierarchy(isDefaultHierarchy);
		result.setVisible(visible);
		if (properties.isNotEmpty()) {
			result.setProperties(properties.toProperties());
		}
		result.setAllMembersEnabled(!slicing);
		return result;
	}

	/**
	 * Returns the aggregation procedure.
	 *
	 * @return the aggregation procedure
	 */
	public IAnalysisAggregationProcedureDescription getAggregationProcedureDescription() {
		return aggregationProcedure;
	}

	@Override
	public SimpleHierarchyBuilder slicing() {
		// There is no method to unset slicing, virtual or the default flag once they are set.
		return new SimpleHierarchyBuilder(parent, hierarchyName, folder, isDefaultHierarchy, visible, factless, true, virtual, properties, aggregationProcedure);
	}

	@Override
	public SimpleHierarchyBuilder virtual() {
		return new SimpleHierarchyBuilder(parent, hierarchyName, folder, isDefaultHierarchy, visible, factless, slicing, true, properties, aggregationProcedure);
	}

	protected SimpleHierarchyBuilder setAggregationProcedure(final IAnalysisAggregationProcedureDescription aggregationProcedure) {
		return new SimpleHierarchyBuilder(parent, hierarchyName, folder, isDefaultHierarchy, visible, factless, slicing, virtual, properties, aggregationProcedure);
	}


	@Override
	public SimpleBuildableLevelBuilder withLevel(final String levelName, final String field) {
		// Starts a fresh builder with an empty level list and adds this as its first level.
		return new DelegatingBuildableHierarchyBuilder(this, Empty.list()).withLevel(levelName, field);
	}

	@Override
	public ICanStartBuildingLevel.ICanBuildLevelBuilder withLevelOfSameName() {
		// Uses the hierarchy name as the level name.
		return withLevel(hierarchyName);
	}

	@Override
	public IHierarchyBuilder factless() {
		return asFactless(true);
	}

	@Override
	public IHierarchyBuilder notFactless() {
		return asFactless(false);
	}

	/**
	 * Factless state and a store source are mutually exclusive. Calling factless() or
	 * notFactless() before this method makes it throw.
	 */
	@Override
	public ICanBeFactless.FromStoreHierarchyBuilder fromStore(final String storeName) {
		// Check mutual exclusion
		if (this.factless != null) {
			throw new IllegalStateException(
					String.format(
							"The hierarchy %s cannot be created. A hierarchy defined using fromStore cannot have called the builder methods 'factless' nor 'notFactless'.",
							hierarchyName
					)
			);
		}

		// factless is passed as null and stays null for this hierarchy. The store name is recorded
		// as the "storeName" hierarchy property. The map returned by put is the one kept; the
		// current builder still holds the old one.
		return new DelegatingFromStoreHierarchyBuilder(new SimpleHierarchyBuilder(
				parent,
				hierarchyName,
				folder,
				isDefaultHierarchy,
				visible,
				null,
				slicing,
				virtual,
				properties.put("storeName", storeName),
				aggregationProcedure
		));
	}

	@Override
	public SimpleHierarchyBuilder withinFolder(String folder) {
		return new SimpleHierarchyBuilder(parent, hierarchyName, folder, isDefaultHierarchy, visible, factless, slicing, virtual, properties, aggregationProcedure);
	}

	@Override
	public SimpleHierarchyBuilder asDefaultHierarchy() {
		return new SimpleHierarchyBuilder(parent, hierarchyName, folder, true, visible, factless, slicing, virtual, properties, aggregationProcedure);
	}

	@Override
	public SimpleHierarchyBuilder isVisible(boolean visible) {
		return new SimpleHierarchyBuilder(parent, hierarchyName, folder, isDefaultHierarchy, visible, factless, slicing, virtual, properties, aggregationProcedure);
	}

	/**
	 * Not checked against fromStore here. The exclusion is enforced only when fromStore is called
	 * after this method.
	 */
	protected SimpleHierarchyBuilder asFactless(boolean factless) {
		return new SimpleHierarchyBuilder(parent, hierarchyName, folder, isDefaultHierarchy, visible, factless, slicing, virtual, properties, aggregationProcedure);
	}

	@Override
	public SimpleHierarchyBuilder withHierarchyProperty(String key, String value) {
		// A repeated key is handled by ImmutableMap.put. The map returned by put is the one the
		// new builder holds.
		return new SimpleHierarchyBuilder(parent, hierarchyName, folder, isDefaultHierarchy, visible, factless, slicing, virtual, properties.put(key, value), aggregationProcedure);
	}

}
