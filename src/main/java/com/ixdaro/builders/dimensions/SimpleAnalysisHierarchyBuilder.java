package com.ixdaro.builders.dimensions;

import com.ixdaro.copper.HierarchyIdentifier;
import com.ixdaro.desc.build.IAggregatesCacheDescriptionCompleteBuilder;
import com.ixdaro.desc.build.IAggregationProcedureBuilder;
import com.ixdaro.desc.build.IBuildableAggregateProviderDescriptionBuilder;
import com.ixdaro.desc.build.ICanBuildCommonCubeDescription;
import com.ixdaro.desc.build.ICanBuildCubeDescription;
import com.ixdaro.desc.build.IPluginDescriptionBuilder;
import com.ixdaro.desc.build.dimensions.IAnalysisHierarchyBuilder;
import com.ixdaro.desc.build.dimensions.ICanStartBuildingDimensions;
import com.ixdaro.desc.build.dimensions.IDimensionBuilder;
import com.ixdaro.desc.build.dimensions.IEpochDimensionBuilder;
import com.ixdaro.desc.build.dimensions.IHierarchyBuilder;
import com.ixdaro.desc.build.distributed.IDataCubeDescriptionBuilder;
import com.syvirel.biz.pivot.context.ICanStartBuildingMdxContext;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.drillthrough.ICanStartBuildingDrillthroughProperties;
import com.syvirel.biz.pivot.context.subcube.ICanStartBuildingSubCubeProperties;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IAnalysisHierarchyDescriptionProvider;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.LegacyAnalysisHierarchyUtil;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;
import com.syvirel.biz.pivot.definitions.IAggregateProviderDefinition;
import com.syvirel.biz.pivot.definitions.IAnalysisAggregationProcedureDescription;
import com.syvirel.biz.pivot.definitions.IAnalysisHierarchyDescription;
import com.syvirel.biz.pivot.definitions.IHierarchyDescription;
import com.syvirel.biz.pivot.definitions.impl.AnalysisHierarchyDescription;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.filtering.ICondition;
import com.syvirel.fwk.types.IPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;

/**
 * A builder to define an {@link IAnalysisHierarchyBuilder}. The builder pattern is different here
 * in order to support external plugins and extensions that could be chained to any of the provided plugins.
 * As a consequence, common interfaces are chained at the end of the declaration of the hierarchy.
 *
 */
public class SimpleAnalysisHierarchyBuilder implements IAnalysisHierarchyBuilder {

	/** The dimension this hierarchy is part of */
	protected final SimpleDimensionBuilder parent;

	/** the key of the plugin which implements the provision of hierarchies */
	protected final String pluginKey;

	/** The ordered list of all operations that should be applied to the description before building. */
	protected final List<UnaryOperator<IHierarchyDescription>> operations;

	/** The aggregation procedure specifically associated with this hierarchy */
	protected final IAnalysisAggregationProcedureDescription aggregationProcedureDescription;

	/**
	 * Constructor.
	 *
	 * @param parent the parent dimension of the built dimension
	 * @param pluginKey the key of the plugin that handles dimension provisions
	 * @param operations the list of operations to apply on the description
	 * @param aggregationProcedureDescription the custom aggregation procedure for this hierarchy, if any
	 */
	protected SimpleAnalysisHierarchyBuilder(
			SimpleDimensionBuilder parent,
			String pluginKey,
			List<UnaryOperator<IHierarchyDescription>> operations,
			IAnalysisAggregationProcedureDescription aggregationProcedureDescription) {
		// The operations list is stored as given, not copied. Callers must not modify it
		// afterwards, because withCustomizations relies on copying before appending.
		this.parent = parent;
		this.pluginKey = pluginKey;
		this.operations = operations;
		this.aggregationProcedureDescription = aggregationProcedureDescription;
	}

	/**
	 * Constructor.
	 *
	 * @param parent the parent dimension of the built dimension
	 * @param pluginKey the key of the plugin that handles dimension provisions
	 */
	public SimpleAnalysisHierarchyBuilder(SimpleDimensionBuilder parent, String pluginKey) {
		this.parent = parent;
		this.aggregationProcedureDescription = null;
		// This is an immutable empty list. It is never modified, because withCustomizations copies
		// it before adding an operation.
		this.operations = Collections.emptyList();
		this.pluginKey = pluginKey;
	}

	@Override
	public IAnalysisHierarchyBuilder withCustomizations(Consumer<IHierarchyDescription> customizer) {
		// Each customization works on a clone. buildDescription may run the operations twice, and
		// it is called again by every end() and withAggregationProcedure, so no run may alter a
		// description shared with the plugin or with an earlier run. A clone that is not an
		// IAnalysisHierarchyDescription fails here with a ClassCastException.
		final UnaryOperator<IHierarchyDescription> customizeOperation = description -> {
			try {
				final IAnalysisHierarchyDescription copy = (IAnalysisHierarchyDescription) description.clone();
				customizer.accept(copy);
				return copy;
			} catch (Throwable e) {
				// UnaryOperator cannot declare checked exceptions. This rethrows any Throwable,
				// such as a failed clone, unchanged instead of wrapping it.
				throw rethrow(e);
			}
		};
		// Copy-on-write: the existing builder keeps its own list, so builders that share a prefix
		// of customizations stay independent.
		final ArrayList<UnaryOperator<IHierarchyDescription>> newOperationList = new ArrayList<>(operations);
		newOperationList.add(customizeOperation);
		return new SimpleAnalysisHierarchyBuilder(parent, pluginKey, newOperationList, aggregationProcedureDescription);
	}

	@Override
	public IDimensionBuilder withDimensionProperty(String key, String value) {
		// Like every common interface method below, this first closes the hierarchy through end().
		// Methods that start a new dimension or build the cube call end() twice to close the
		// dimension as well.
		return end()
				.withDimensionProperty(key, value);
	}

	/**
	 * Build the description corresponding to the specified hierarchy.
	 *
	 * @return the built description of the hierarchy this builder was composing
	 */
	protected IHierarchyDescription buildDescription() {
		// The registry is queried on every build. The branch depends on whether the key names a
		// registered provider.
		final IPlugin<IAnalysisHierarchyDescriptionProvider> plugin = Registry.getPlugin(IAnalysisHierarchyDescriptionProvider.class);
		// With a registered provider, the build starts from its default description and applies
		// each operation once.
		if (plugin.isValid(pluginKey)) {
			// Easy case: we can directly use the plugin to get its default description
			IHierarchyDescription description = plugin.valueOf(pluginKey).getDescription();
			for (UnaryOperator<IHierarchyDescription> operation : operations) {
				description = operation.apply(description);
			}
			return description;
		} else {
			// Otherwise, that's trickier, but we try to make our way by combining each step to start from an existing
			// implementation
			// Build a temp description based on the successive customizations (this allows safely retrieving its name)
			IHierarchyDescription tempDescription = new AnalysisHierarchyDescription(pluginKey, null);
			// NB functions have been wrapped to clone the description before modifying it, so this is safe
			for (UnaryOperator<IHierarchyDescription> operation : operations) {
				// This first pass runs only on a temporary description. Its purpose is to learn
				// the name, all-members flag and properties that the customizations produce.
				tempDescription = operation.apply(tempDescription);
			}
			// Create the description as it would have been if the legacy factory had been called
			IHierarchyDescription description = LegacyAnalysisHierarchyUtil.createDescription(
					pluginKey,
					tempDescription.getName(),
					!tempDescription.isAllMembersEnabled(),
					tempDescription.getProperties() == null ? new Properties() : tempDescription.getProperties());
			// Replay the operations over the resulting description
			for (UnaryOperator<IHierarchyDescription> operation : operations) {
				// Replaying the operations applies the customizations that the legacy factory
				// inputs do not cover. On this path every customizer runs twice, so it must give
				// the same result when repeated.
				description = operation.apply(description);
			}
			return description;
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public IAggregationProcedureBuilder.IWithAggregationProcedure<IAnalysisHierarchyBuilder> withAggregationProcedure(String pluginKey) {
		final AnalysisAggregationProcedureBuilder<IAnalysisHierarchyBuilder> procedureBuilder = new AnalysisAggregationProcedureBuilder<>(
				origin -> new SimpleAnalysisHierarchyBuilder(this.parent, this.pluginKey, this.operations, origin));
		// The hierarchy name comes from a full buildDescription() here. All customizations
		// therefore run now, and again when end() is called.
		return (IAggregationProcedureBuilder.IWithAggregationProcedure) procedureBuilder.withAggregationProcedure(pluginKey)
				.handlingHierarchies(new HierarchyIdentifier(parent.name, buildDescription().getName()));
	}

	/**
	 * Finalize the dimension this hierarchy is part of, and return the resulting
	 * {@link SimpleDimensionBuilder}.
	 *
	 * @return the parent
	 */
	protected SimpleDimensionBuilder end() {
		// The description is rebuilt from scratch on every call, and all customizations run again.
		return parent.addHierarchy(buildDescription(), aggregationProcedureDescription);
	}

	@Override
	public IDimensionBuilder withMeasureGroups(String... groups) throws IllegalArgumentException {
		return end()
				.withMeasureGroups(groups);
	}

	@Override
	public IHierarchyBuilder withHierarchyOfSameName() {
		return end()
				.withHierarchyOfSameName();
	}

	@Override
	public IDimensionBuilder withType(IDimension.DimensionType type) {
		return end()
				.withType(type);
	}

	@Override
	public IActivePivotInstanceDescription build() {
		// The first end() closes the hierarchy and the second closes the dimension.
		return end().end().build();
	}

	@Override
	public ICanBuildCommonCubeDescription<IActivePivotInstanceDescription> withAggregationProcedures(
			Function<ICanBuildCommonCubeDescription.IAggregationProceduresBuilder, ICanBuildCommonCubeDescription.IAggregationProceduresBuilder> builderConsumer) {
		return end().end().withAggregationProcedures(builderConsumer);
	}

	@Override
	public IBuildableAggregateProviderDescriptionBuilder.AggregateProviderBuilder<IActivePivotInstanceDescription> withAggregateProvider() {
		return end()
				.withAggregateProvider();
	}

	@Override
	public ICanBuildCubeDescription<IActivePivotInstanceDescription> withAggregateProvider(
			IAggregateProviderDefinition definition) {
		return end()
				.withAggregateProvider(definition);
	}

	@Override
	public IPluginDescriptionBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withDrillthroughExecutor() {
		return end()
				.withDrillthroughExecutor();
	}

	@Override
	public IPluginDescriptionBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withQueryExecutor() {
		return end()
				.withQueryExecutor();
	}

	@Override
	public IPluginDescriptionBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withAggregatesContinuousQueryEngine() {
		return end()
				.withAggregatesContinuousQueryEngine();
	}

	@Override
	public IAggregatesCacheDescriptionCompleteBuilder.AggregatesCacheDescriptionBuilder<IActivePivotInstanceDescription> withAggregatesCache() {
		return end()
				.withAggregatesCache();
	}

	@Override
	public ICanBuildCubeDescription<IActivePivotInstanceDescription> withoutAutoFactlessHierarchies() {
		return end()
				.withoutAutoFactlessHierarchies();
	}

	@Override
	public ICanBuildCubeDescription<IActivePivotInstanceDescription> withDefaultMeasures(String... measures) {
		return end()
				.withDefaultMeasures(measures);
	}

	@Override
	public IDataCubeDescriptionBuilder asDataCube() {
		return end()
				.asDataCube();
	}

	@Override
	public ICanBuildCubeDescription<IActivePivotInstanceDescription> withSharedContextValue(IContextValue value) {
		return end()
				.withSharedContextValue(value);
	}

	@Override
	public ICanBuildCubeDescription<IActivePivotInstanceDescription> withSharedContextValues(IContextValue... values) {
		return end()
				.withSharedContextValues(values);
	}

	@Override
	public ICanStartBuildingMdxContext.IMdxContextBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withSharedMdxContext() {
		return end()
				.withSharedMdxContext();
	}

	@Override
	public ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withSharedDrillthroughProperties() {
		return end()
				.withSharedDrillthroughProperties();
	}

	@Override
	public ICanStartBuildingSubCubeProperties.IEmptyBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withSharedSubCubeProperties() {
		return end()
				.withSharedSubCubeProperties();
	}

	@Override
	public ICanBuildCubeDescription<IActivePivotInstanceDescription> withFilter(ICondition condition) {
		return end()
				.withFilter(condition);
	}

	@Override
	public IDimensionBuilder isVisible(boolean visible) {
		return end()
				.isVisible(visible);
	}

	@Override
	public IDimensionBuilder withDimension(String name) {
		// A new dimension starts at cube level, so the current dimension is closed as well. In
		// contrast, withHierarchy closes only this hierarchy.
		return end().end()
				.withDimension(name);
	}

	@Override
	public ICanBuildCubeDescription<IActivePivotInstanceDescription> withDimensions(
			ICanStartBuildingDimensions.DimensionsAdder dimensionsBuilder) {
		return end().end()
				.withDimensions(dimensionsBuilder);
	}

	@Override
	public IEpochDimensionBuilder<IActivePivotInstanceDescription> withEpochDimension() {
		return end().end()
				.withEpochDimension();
	}

	@Override
	public IHierarchyBuilder withHierarchy(String name) {
		return end().withHierarchy(name);
	}

	@Override
	public IAnalysisHierarchyBuilder withAnalysisHierarchy(String pluginKey) {
		return end().withAnalysisHierarchy(pluginKey);
	}

	@Override
	public IAnalysisHierarchyBuilder withAnalysisHierarchy(String hierarchyName, String pluginKey) {
		return end().withAnalysisHierarchy(hierarchyName, pluginKey);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
		throw (T) e;
	}
}
