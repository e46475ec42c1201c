package com.ixdaro.builders;

import com.ixdaro.collections.ImmutableList;
import com.ixdaro.collections.ImmutableMap;
import com.ixdaro.collections.impl.Empty;
import com.ixdaro.collections.impl.Immutable;
import com.ixdaro.copper.LevelIdentifier;
import com.ixdaro.desc.build.IAggregatesCacheDescriptionCompleteBuilder;
import com.ixdaro.desc.build.IBuildableAggregateProviderDescriptionBuilder;
import com.ixdaro.desc.build.ICanBuildCommonCubeDescription;
import com.ixdaro.desc.build.ICanBuildCubeDescription;
import com.ixdaro.desc.build.IPluginDescriptionBuilder;
import com.ixdaro.desc.build.dimensions.IEpochDimensionBuilder;
import com.ixdaro.desc.build.distributed.IDataCubeDescriptionBuilder;
import com.selsaren.desc.impl.PartitioningDescriptionBuilderParentConnection;
import com.selsaren.store.part.IPartitioningNodeDescriptionBuilder;
import com.selsaren.store.part.impl.PartitioningDescriptionBuilder;
import com.syvirel.biz.pivot.context.ICanStartBuildingMdxContext;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.drillthrough.ICanStartBuildingDrillthroughProperties;
import com.syvirel.biz.pivot.context.subcube.ICanStartBuildingSubCubeProperties;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;
import com.syvirel.biz.pivot.definitions.IAggregateProviderDefinition;
import com.syvirel.biz.pivot.definitions.IPartialProviderDefinition;
import com.syvirel.biz.pivot.definitions.impl.AggregateProviderDefinition;
import com.syvirel.biz.pivot.definitions.impl.PartialProviderDefinition;
import com.syvirel.biz.pivot.definitions.impl.PartialProviderFilters;
import com.syvirel.fwk.filtering.ICondition;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Partial implementation of {@link IBuildableAggregateProviderDescriptionBuilder}, which creates a
 * fully buildable {@link AggregateProviderDefinition AggregateProviderDefinitions} from its buildable
 * {@link IPartialProviderDefinition PartialProviderDefinitions}.
 *
 */
public class ParentReferenceAggregateProviderDefinitionBuilder<DescriptionT> implements
		// AggregateProvider constructor
		IBuildableAggregateProviderDescriptionBuilder.AggregateProviderBuilder<DescriptionT>,
		IBuildableAggregateProviderDescriptionBuilder.TypedAggregateProviderDescriptionBuilder<DescriptionT>,
		IBuildableAggregateProviderDescriptionBuilder.PropertiedAggregateProviderDescriptionBuilder<DescriptionT> {
	/** The builder with which we started */
	protected final SimpleCubeDescriptionBuilder<DescriptionT> parent;
	/** The type of the Aggregate Provider currently being built */
	protected final String pluginKey;
	/** The properties of the Aggregate Provider currently being built. */
	protected final ImmutableMap<String, Object> properties;
	/** The list of partial providers of the Aggregate Provider currently being built. */
	protected final ImmutableList<IPartialProviderDefinition> partials;
	/** The partitioning for the Aggregate Provider currently being built. */
	protected final PartitioningDescriptionBuilder partitioningBuilder;
	/**
	 * The name of the {@link IThreadNumaSelectionStrategy} plugin to use for the Aggregate Provider
	 * being built.
	 */
	protected final String numaSelector;

	/**
	 * Create a new builder linked to a SimpleCubeDescriptionBuilder.
	 *
	 * @param parent The builder with which we started
	 * @param pluginKey The type of the Aggregate Provider currently being built
	 * @param partials The partial providers of the Aggregate Provider currently being built
	 * @param properties The properties of the Aggregate Provider currently being built
	 * @param partitioningBuilder The partitioning for the Aggregate Provider currently being built
	 * @param numaSelector The name of the {@link IThreadNumaSelectionStrategy} plugin to use for the
	 *          Aggregate Provider being built
	 */
	public ParentReferenceAggregateProviderDefinitionBuilder(
			SimpleCubeDescriptionBuilder<DescriptionT> parent,
			String pluginKey,
			ImmutableList<IPartialProviderDefinition> partials,
			ImmutableMap<String, Object> properties,
			PartitioningDescriptionBuilder partitioningBuilder,
			String numaSelector) {
		// The fields are only ever copied into new instances, so the same immutable lists and maps
		// are shared by every builder derived from this one.
		this.parent = parent;
		this.pluginKey = pluginKey;
		this.partials = partials;
		this.properties = properties;
		this.partitioningBuilder = partitioningBuilder;
		this.numaSelector = numaSelector;
	}
	// IAggregateProviderDescriptionBuilder implementation

	/** {@inheritDoc} */
	@Override
	public TypedAggregateProviderDescriptionBuilder<DescriptionT> withType(String type) {
		// Only the plugin key changes; the partials, properties, partitioning and selector move
		// over to the new builder.
		return new ParentReferenceAggregateProviderDefinitionBuilder<>(
				parent,
				type,
				partials,
				properties,
				partitioningBuilder,
				numaSelector);
	}

	/** {@inheritDoc} */
	@Override
	public PropertiedAggregateProviderDescriptionBuilder<DescriptionT> withProperty(String key, String value) {
		// The property is added to a copy of the map held by the new builder; this builder's map
		// is left as it was.
		return new ParentReferenceAggregateProviderDefinitionBuilder<>(
				parent,
				pluginKey,
				partials,
				properties.put(key, value),
				partitioningBuilder,
				numaSelector);
	}

	@Override
	public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> withNumaSelector(String numaSelector) {
		// The new selector replaces the previous one; every other setting is copied unchanged.
		return new ParentReferenceAggregateProviderDefinitionBuilder<>(
				parent,
				pluginKey,
				partials,
				properties,
				partitioningBuilder,
				numaSelector);
	}

	/** {@inheritDoc} */
	@Override
	public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> filteredOn(
			Map<LevelIdentifier, Object> filters) {
		// Filters exist only on partial providers, so the global provider always rejects them. To
		// filter, open a partial with withPartialProvider() and call filteredOn there.
		throw new IllegalStateException("Cannot filter the global Aggregate Provider");
	}

	// AggregateProviderDefinitionBuilder

	/** {@inheritDoc} */
	@Override
	public PartialBuilder<DescriptionT> withPartialProvider() {
		// The partial starts empty and is attached to the global provider only when one of its
		// closing methods, reached through end(), is called.
		return new DelegatingPartialBuilder<>(this);
	}

	/**
	 * @param toAdd A description of a partial Aggregate Provider to add to this one
	 * @return A new <code>ParentReferenceAggregateProviderDefinitionBuilder</code> with the same settings
	 *         as <code>this</code>, where <code>toAdd</code> has been added to the partial providers
	 */
	public ParentReferenceAggregateProviderDefinitionBuilder<DescriptionT> addPartialProvider(
			IPartialProviderDefinition toAdd) {
		// These locals hold the same values as the fields; the only thing that changes is the
		// partial list.
		final ImmutableMap<String, Object> properties = this.properties;
		final String pluginKey = this.pluginKey;
		// Builds a new instance with toAdd appended at the end; this builder still holds the old
		// list.
		return new ParentReferenceAggregateProviderDefinitionBuilder<>(
				parent,
				pluginKey,
				this.partials.add(toAdd),
				properties,
				partitioningBuilder,
				numaSelector);
	};

	/** @return The description of the Aggregate Provider being built */
	protected AggregateProviderDefinition toDescription() {
		// An empty property map is passed as null rather than as an empty set of properties. The
		// partial definition below treats empty properties differently: it leaves them unset.
		final AggregateProviderDefinition definition = new AggregateProviderDefinition(
				pluginKey,
				properties.isEmpty() ? null : this.properties.toProperties(),
				null,
				numaSelector);

		// Partials are listed in the order addPartialProvider received them, which is the order
		// their end() calls ran.
		definition.setPartialProviders(this.partials.toList());

		// Stays null until one of the partitioning methods has been called. In that case no
		// partitioning description is set at all, rather than an empty one.
		if (partitioningBuilder != null) {
			definition.setPartitioningDescription(partitioningBuilder.build());
		}

		return definition;
	}

	/** @return A fully-populated {@link SimpleCubeDescriptionBuilder} */
	protected SimpleCubeDescriptionBuilder<DescriptionT> end() {
		// Hands the finished definition to the parent and continues on whatever the parent
		// returns. This builder is not changed by it, so a second end() on the same instance
		// passes a second definition built from the same state.
		return parent.withAggregateProvider(this.toDescription());
	}

	// CubeDescriptionBuilder implementation
	/** {@inheritDoc} */
	@Override
	public DescriptionT build() {
		// This closes the provider on the parent before building, so a provider that was started
		// but never closed cannot be left out.
		return end().build();
	}

	/** {@inheritDoc} */
	@Override
	public ICanBuildCommonCubeDescription<DescriptionT> withAggregationProcedures(
			Function<IAggregationProceduresBuilder, IAggregationProceduresBuilder> builderConsumer) {
		return end().withAggregationProcedures(builderConsumer);
	}

	/** {@inheritDoc} */
	@Override
	public AggregateProviderBuilder<DescriptionT> withAggregateProvider() {
		// The current provider is closed before the next one starts, so a single chain can define
		// several Aggregate Providers one after another.
		return end().withAggregateProvider();
	}

	/** {@inheritDoc} */
	@Override
	public ICanBuildCubeDescription<DescriptionT> withAggregateProvider(
			IAggregateProviderDefinition definition) {
		// The current provider is closed first, so the prebuilt definition is added after it.
		return end().withAggregateProvider(definition);
	}

	/** {@inheritDoc} */
	@Override
	public ICanBuildCubeDescription<DescriptionT> withoutAutoFactlessHierarchies() {
		return end().withoutAutoFactlessHierarchies();
	}

	/** {@inheritDoc} */
	@Override
	public IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withDrillthroughExecutor() {
		return end().withDrillthroughExecutor();
	}

	/** {@inheritDoc} */
	@Override
	public IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withQueryExecutor() {
		return end().withQueryExecutor();
	}

	@Override
	public IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withAggregatesContinuousQueryEngine() {
		return end().withAggregatesContinuousQueryEngine();
	}

	/** {@inheritDoc} */
	@Override
	public IAggregatesCacheDescriptionCompleteBuilder.AggregatesCacheDescriptionBuilder<DescriptionT> withAggregatesCache() {
		return end().withAggregatesCache();
	}

	/** {@inheritDoc} */
	@Override
	public ICanBuildCommonCubeDescription<DescriptionT> withDefaultMeasures(
			String... measures) {
		return end().withDefaultMeasures(measures);
	}

	/** {@inheritDoc} */
	@Override
	public ICanBuildCubeDescription<DescriptionT> withSharedContextValue(IContextValue value) {
		return end().withSharedContextValue(value);
	}

	/** {@inheritDoc} */
	@Override
	public ICanBuildCubeDescription<DescriptionT> withSharedContextValues(IContextValue... values) {
		return end().withSharedContextValues(values);
	}

	/** {@inheritDoc} */
	@Override
	public ICanStartBuildingMdxContext.IMdxContextBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedMdxContext() {
		return end().withSharedMdxContext();
	}

	/** {@inheritDoc} */
	@Override
	public ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedDrillthroughProperties() {
		return end().withSharedDrillthroughProperties();
	}

	/** {@inheritDoc} */
	@Override
	public ICanStartBuildingSubCubeProperties.IEmptyBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedSubCubeProperties() {
		return end().withSharedSubCubeProperties();
	}

	/** {@inheritDoc} */
	@Override
	public ICanBuildCubeDescription<IActivePivotInstanceDescription> withFilter(
			final ICondition condition) {
		return end().withFilter(condition);
	}

	/** {@inheritDoc} */
	@Override
	public IDataCubeDescriptionBuilder asDataCube() {
		return end().asDataCube();
	}

	/** @return A {@link PartitioningDescriptionBuilderParentConnection} wrapping {@link #partitioningBuilder} */
	protected PartitioningDescriptionBuilderParentConnection<IBuildableAggregateProviderDescriptionBuilder<DescriptionT>> partitionBuilder() {
		// This is the only place here where a builder carrying the updated partitioning is
		// created. Every other setting is copied unchanged from this instance.
		final Function<PartitioningDescriptionBuilder, ParentReferenceAggregateProviderDefinitionBuilder<DescriptionT>> resultConsumer =
				newPartitioningBuilder ->
						new ParentReferenceAggregateProviderDefinitionBuilder<>(
								parent,
								pluginKey,
								partials,
								properties,
								newPartitioningBuilder,
								numaSelector);

		// The connection receives two callbacks and the current partitioning, which may be null.
		// The first callback continues partitioning on a builder that already holds the new
		// partitioning. The second returns that builder when partitioning is complete. Either way
		// this instance keeps its old partitioning.
		return new PartitioningDescriptionBuilderParentConnection<>(
				pb -> resultConsumer.apply(pb).partitionBuilder(),
				resultConsumer::apply,
				partitioningBuilder);
	}

	@Override
	public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> withPartitioning(
			String partitioning) {

		// The object comes from resultConsumer, so it is a new builder of this class.
		return partitionBuilder().withPartitioning(partitioning);
	}

	@Override
	public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> withValuePartitioningOn(String onField) {
		return partitionBuilder().withValuePartitioningOn(onField);
	}

	@Override
	public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> withModuloPartitioning(
			String onField,
			int modulo) {
		return partitionBuilder().withModuloPartitioning(onField, modulo);
	}

	@Override
	public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> withModuloPartitioning(
			int modulo,
			String... onFields) {
		return partitionBuilder().withModuloPartitioning(modulo, onFields);
	}

	@Override
	public IPartitioningNodeDescriptionBuilder.ICanHaveSpecialPartitioningRule<IBuildableAggregateProviderDescriptionBuilder<DescriptionT>> withPartitioningOn(
			String field) {
		// This returns the intermediate node builder, and completing that node leads
		// back through the connection created in partitionBuilder().
		return partitionBuilder().withPartitioningOn(field);
	}

	// PartialProviderDefinitionBuilder implementation

	/**
	 * Implements {@link IBuildableAggregateProviderDescriptionBuilder} while keeping track of how much
	 * of a partial Aggregate Provider has been defined.
	 */
	protected static class PartialBuilderBase<DescriptionT> implements
			IBuildableAggregateProviderDescriptionBuilder.PartialWithoutMeasuresRestrictionBuilder<PartialBuilderBase<DescriptionT>>,
			IBuildableAggregateProviderDescriptionBuilder.PartialWithoutHierarchiesRestrictionBuilder<PartialBuilderBase<DescriptionT>>,
			IBuildableAggregateProviderDescriptionBuilder<DescriptionT> {
		/** The builder with which we started */
		public final ParentReferenceAggregateProviderDefinitionBuilder<DescriptionT> parent;

		/** The name of the Aggregate Provider currently being built */
		public final String name;
		/** The type of the Aggregate Provider currently being built */
		public final String type;
		/** The properties of the Aggregate Provider currently being built */
		protected final ImmutableMap<String, Object> properties;
		/**
		 * The names of the measures that make up the partial Aggregate Provider currently being built, or
		 * <code>null</code> if no restriction on measures has been defined.
		 */
		public final ImmutableList<String> measures;
		/**
		 * The names of the levels that make up the partial Aggregate Provider currently being built, or
		 * <code>null</code> if no restriction on levels has been defined.
		 */
		public final ImmutableList<LevelIdentifier> levels;
		/**
		 * The filter to apply to the partial Aggregate Provider currently being built, or
		 * <code>null</code> if no filter has been defined.
		 */
		public final ImmutableMap<LevelIdentifier, Object> filters;
		/**
		 * <code>true</code> if <code>measures</code> represents the included measures in the partial
		 * Aggregate Provider, <code>false</code> if it represents the excluded measures
		 */
		public final boolean measuresAreInclusive;
		/**
		 * <code>true</code> if <code>levels</code> represents the included levels in the
		 * partial Aggregate Provider, <code>false</code> if it represents the excluded levels
		 */
		public final boolean hierarchiesAreInclusive;
		/** The partitioning for the Aggregate Provider currently being built. */
		protected final PartitioningDescriptionBuilder partitioningBuilder;

		/**
		 * Create a new {@link PartialBuilderBase}.
		 *
		 * @param parent The builder with which we started
		 * @param name The name of the Aggregate Provider currently being built
		 * @param type The type of the Aggregate Provider currently being built
		 * @param properties The properties of the Aggregate Provider currently being built
		 * @param measures The names of the measures that make up the partial Aggregate Provider currently
		 *          being built, or <code>null</code> if no restriction on measures has been defined.
		 * @param levels The names of the levels that make up the partial Aggregate Provider currently
		 *          being built, or <code>null</code> if no restriction on levels has been defined.
		 * @param filters The filter to apply to the partial Aggregate Provider currently being built, or
		 *          <code>null</code> if no filter has been defined.
		 * @param measuresAreInclusive <code>true</code> if <code>measures</code> represents the included
		 *          measures in the partial Aggregate Provider, <code>false</code> if it represents the
		 *          excluded measures
		 * @param hierarchiesAreInclusive <code>true</code> if <code>levels</code> represents the
		 *          included levels in the partial Aggregate Provider, <code>false</code> if it
		 *          represents the excluded levels
		 * @param partitioningBuilder The partitioning for the Aggregate Provider currently being built.
		 */
		public PartialBuilderBase(
				ParentReferenceAggregateProviderDefinitionBuilder<DescriptionT> parent,
				String name,
				String type,
				ImmutableMap<String, Object> properties,
				ImmutableList<String> measures,
				ImmutableList<LevelIdentifier> levels,
				ImmutableMap<LevelIdentifier, Object> filters,
				boolean measuresAreInclusive,
				boolean hierarchiesAreInclusive,
				PartitioningDescriptionBuilder partitioningBuilder) {
			// Every with* method copies these fields into a new instance. None of them is ever
			// reassigned.
			this.parent = parent;
			this.name = name;
			this.type = type;
			this.properties = properties;
			this.measures = measures;
			this.levels = levels;
			this.filters = filters;
			this.measuresAreInclusive = measuresAreInclusive;
			this.hierarchiesAreInclusive = hierarchiesAreInclusive;
			this.partitioningBuilder = partitioningBuilder;
		}

		/** @return The description of the partial Aggregate Provider being built */
		protected PartialProviderDefinition toDescription() {
			final PartialProviderDefinition definition = new PartialProviderDefinition();

			// The name is left unset when no withName call was made.
			if (this.name != null) {
				definition.setName(this.name);
			}

			// The plugin key is always written; unless withType changed it, it is "LEAF".
			definition.setPluginKey(this.type);

			// Empty properties leave the definition's properties untouched, whereas the global
			// provider passes null in the same case.
			if (this.properties.isNotEmpty()) {
				definition.setProperties(this.properties.toProperties());
			}

			// Set measures
			if (this.measures != null) {
				// The inclusive flag is only meaningful with a list, so it is written together
				// with the list and never on its own.
				definition.setMeasures(this.measures.toCollection());
				definition.setIncludeMeasures(this.measuresAreInclusive);
			}

			// Set the scope
			if (this.levels != null) {
				// As with measures, the flag is written only when a level list exists; a null list
				// means the partial has no level restriction.
				definition.setIncludeHierarchies(this.hierarchiesAreInclusive);

				final Map<String, Map<String, String>> elts = new HashMap<>();
				// The scope is keyed by dimension, then by hierarchy, with the level as the value.
				// Dimension and hierarchy are taken from each identifier's parent, and the list is
				// walked in the order the levels were given.
				this.levels.forEach(level -> HierarchiesUtil.addToMap(elts, level.parent.dimension, level.parent.hierarchy, level.level));
				definition.setScope(elts);
			}

			// Set the filter
			if (filters != null) {
				// The immutable filter map is turned into a plain map before it is wrapped in
				// PartialProviderFilters.
				definition.setFilters(PartialProviderFilters.of(filters.toMap()));
			}

			// This partitioning belongs to the partial only; the global provider's partitioning is
			// set separately, in the outer class.
			if (this.partitioningBuilder != null) {
				definition.setPartitioningDescription(this.partitioningBuilder.build());
			}

			return definition;
		}

		// AggregateProviderDefinitionBuilder

		protected PartialBuilderBase<DescriptionT> withName(String name) {
			return new PartialBuilderBase<>(
					parent,
					name,
					type,
					properties,
					measures,
					levels,
					filters,
					measuresAreInclusive,
					hierarchiesAreInclusive,
					partitioningBuilder);
		}

		protected PartialBuilderBase<DescriptionT> withType(String type) {
			return new PartialBuilderBase<>(
					parent,
					name,
					type,
					properties,
					measures,
					levels,
					filters,
					measuresAreInclusive,
					hierarchiesAreInclusive,
					partitioningBuilder);
		}

		protected PartialBuilderBase<DescriptionT> withProperty(String key, Object value) {
			return new PartialBuilderBase<>(
					parent,
					name,
					type,
					properties.put(key, value),
					measures,
					levels,
					filters,
					measuresAreInclusive,
					hierarchiesAreInclusive,
					partitioningBuilder);
		}

		/** {@inheritDoc} */
		@Override
		public PartialBuilderBase<DescriptionT> includingOnlyMeasures(String... measures) {
			// This replaces any earlier measure list and flag rather than adding to them. For
			// example, includingOnlyMeasures("a") followed by excludingMeasures("b") leaves only
			// "b", marked as excluded.
			return new PartialBuilderBase<>(parent, name, type, properties,
					Immutable.list(measures),
					levels,
					filters,
					true,
					hierarchiesAreInclusive,
					partitioningBuilder);
		}

		/** {@inheritDoc} */
		@Override
		public PartialBuilderBase<DescriptionT> excludingMeasures(String... measures) {
			// The flag is set to false, so the same list field now means excluded measures. Any
			// earlier list is dropped.
			return new PartialBuilderBase<>(parent,
					name,
					type,
					properties,
					Immutable.list(measures),
					levels,
					filters,
					false,
					hierarchiesAreInclusive,
					partitioningBuilder);
		}

		/** {@inheritDoc} */
		@Override
		public PartialBuilderBase<DescriptionT> filteredOn(Map<LevelIdentifier, Object> filters) {
			// A later call replaces the whole filter map rather than merging with it.
			return new PartialBuilderBase<>(parent,
					name,
					type,
					properties,
					measures,
					levels,
					Immutable.map(filters),
					measuresAreInclusive,
					hierarchiesAreInclusive,
					partitioningBuilder);
		}

		/**
		 * This replaces any earlier level list. hierarchiesAreInclusive describes this list, even
		 * though its name refers to hierarchies.
		 */
		protected PartialBuilderBase<DescriptionT> includingOnlyLevels(ImmutableList<LevelIdentifier> levels) {
			return new PartialBuilderBase<>(parent,
					name,
					type,
					properties,
					measures,
					levels,
					filters,
					measuresAreInclusive,
					true,
					partitioningBuilder);
		}

		/** {@inheritDoc} */
		@Override
		public PartialBuilderBase<DescriptionT> includingOnlyLevels(LevelIdentifier... levels) {
			return includingOnlyLevels(Immutable.list(levels));
		}

		/**
		 * Same replacement rule as includingOnlyLevels, but the list now means excluded levels.
		 */
		protected PartialBuilderBase<DescriptionT> excludingLevels(ImmutableList<LevelIdentifier> levels) {
			return new PartialBuilderBase<>(parent,
					name,
					type,
					properties,
					measures,
					levels,
					filters,
					measuresAreInclusive,
					false,
					partitioningBuilder);
		}

		/** {@inheritDoc} */
		@Override
		public PartialBuilderBase<DescriptionT> excludingLevels(LevelIdentifier... levels) {
			return excludingLevels(Immutable.list(levels));
		}

		@Override
		public LevelListBuilder<PartialBuilderBase<DescriptionT>> includingOnlyLevel(
				String dimension,
				String hierarchy,
				String level) {
			// This starts a one-element list. and() adds more levels, and end() applies the full
			// list through includingOnlyLevels.
			return new SimpleLevelListBuilder<>(
					this::includingOnlyLevels,
					Immutable.list(new LevelIdentifier(dimension, hierarchy, level)));
		}

		@Override
		public LevelListBuilder<PartialBuilderBase<DescriptionT>> excludingLevel(
				String dimension,
				String hierarchy,
				String level) {
			// Same as includingOnlyLevel, but end() routes the collected list to excludingLevels.
			return new SimpleLevelListBuilder<>(
					this::excludingLevels,
					Immutable.list(new LevelIdentifier(dimension, hierarchy, level)));
		}

		/** @return A fully-populated {@link ParentReferenceAggregateProviderDefinitionBuilder} */
		protected ParentReferenceAggregateProviderDefinitionBuilder<DescriptionT> end() {
			// Each call appends this partial to a fresh copy of the parent builder, and the parent
			// field itself stays as it was. Two end() calls on one instance therefore give two
			// separate builders, each holding this partial once, not one builder holding it twice.
			return parent.addPartialProvider(this.toDescription());
		}
		// AggregateProviderDefinitionBuilder
		/** {@inheritDoc} */
		@Override
		public PartialBuilder<DescriptionT> withPartialProvider() {
			// Closes this partial on a copy of the parent and opens the next one there. The
			// partials end up in the order they were closed.
			return end().withPartialProvider();
		}

		// CubeDescriptionBuilder
		/** {@inheritDoc} */
		@Override
		public ICanBuildCubeDescription<DescriptionT> withoutAutoFactlessHierarchies() {
			return end().withoutAutoFactlessHierarchies();
		}

		/** {@inheritDoc} */
		@Override
		public ICanBuildCommonCubeDescription<DescriptionT> withAggregationProcedures(
				Function<IAggregationProceduresBuilder, IAggregationProceduresBuilder> builderConsumer) {
			return end().withAggregationProcedures(builderConsumer);
		}
		
		/** {@inheritDoc} */
		@Override
		public IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withDrillthroughExecutor() {
			return end().withDrillthroughExecutor();
		}

		/** {@inheritDoc} */
		@Override
		public IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withQueryExecutor() {
			return end().withQueryExecutor();
		}

		/** {@inheritDoc} */
		@Override
		public IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withAggregatesContinuousQueryEngine() {
			return end().withAggregatesContinuousQueryEngine();
		}

		/** {@inheritDoc} */
		@Override
		public IAggregatesCacheDescriptionCompleteBuilder.AggregatesCacheDescriptionBuilder<DescriptionT> withAggregatesCache() {
			return end().withAggregatesCache();
		}

		/** {@inheritDoc} */
		@Override
		public ICanBuildCommonCubeDescription<DescriptionT> withDefaultMeasures(
				String... measures) {
			return end().withDefaultMeasures(measures);
		}

		/** {@inheritDoc} */
		@Override
		public DescriptionT build() {
			return end().build();
		}

		/** {@inheritDoc} */
		@Override
		public ICanBuildCubeDescription<DescriptionT> withSharedContextValue(IContextValue value) {
			return end().withSharedContextValue(value);
		}

		/** {@inheritDoc} */
		@Override
		public ICanBuildCubeDescription<DescriptionT> withSharedContextValues(IContextValue... values) {
			return end().withSharedContextValues(values);
		}

		/** {@inheritDoc} */
		@Override
		public ICanStartBuildingMdxContext.IMdxContextBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedMdxContext() {
			return end().withSharedMdxContext();
		}

		/** {@inheritDoc} */
		@Override
		public ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedDrillthroughProperties() {
			return end().withSharedDrillthroughProperties();
		}

		/** {@inheritDoc} */
		@Override
		public ICanStartBuildingSubCubeProperties.IEmptyBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedSubCubeProperties() {
			return end().withSharedSubCubeProperties();
		}

		/** {@inheritDoc} */
		@Override
		public ICanBuildCubeDescription<IActivePivotInstanceDescription> withFilter(
				final ICondition condition) {
			return end().withFilter(condition);
		}

		/** {@inheritDoc} */
		@Override
		public ICanBuildCubeDescription<DescriptionT> withAggregateProvider(
				IAggregateProviderDefinition definition) {
			return end().withAggregateProvider(definition);
		}

		/** {@inheritDoc} */
		@Override
		public AggregateProviderBuilder<DescriptionT> withAggregateProvider() {
			return end().withAggregateProvider();
		}

		/** {@inheritDoc} */
		@Override
		public IDataCubeDescriptionBuilder asDataCube() {
			return end().asDataCube();
		}

		/** {@inheritDoc} */
		@Override
		public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> withNumaSelector(String pluginKey) {
			// The partial is closed first, so the selector is set on the global Aggregate
			// Provider, not on this partial. The partitioning methods below do not call end() and
			// stay on the partial.
			return end().withNumaSelector(pluginKey);
		}

		/** @return A {@link PartitioningDescriptionBuilderParentConnection} wrapping {@link #partitioningBuilder} */
		protected PartitioningDescriptionBuilderParentConnection<IBuildableAggregateProviderDescriptionBuilder<DescriptionT>> partitionBuilder() {
			// Same as the global builder's partitionBuilder(), but the copy is a
			// PartialBuilderBase, so the partitioning lands on the partial. name, type, measures,
			// levels and filters are carried over as they are.
			final Function<PartitioningDescriptionBuilder, PartialBuilderBase<DescriptionT>> resultConsumer =
					newPartitioningBuilder ->
							new PartialBuilderBase<>(
									parent,
									name,
									type,
									properties,
									measures,
									levels,
									filters,
									measuresAreInclusive,
									hierarchiesAreInclusive,
									newPartitioningBuilder);

			// The current partitioning may be null when no partitioning method has been called on
			// this partial yet.
			return new PartitioningDescriptionBuilderParentConnection<>(
					pb -> resultConsumer.apply(pb).partitionBuilder(),
					pb -> resultConsumer.apply(pb),
					partitioningBuilder);
		}

		@Override
		public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> withPartitioning(
				String partitioning) {

			return partitionBuilder().withPartitioning(partitioning);
		}

		@Override
		public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> withValuePartitioningOn(String onField) {
			return partitionBuilder().withValuePartitioningOn(onField);
		}

		@Override
		public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> withModuloPartitioning(
				String onField,
				int modulo) {
			return partitionBuilder().withModuloPartitioning(onField, modulo);
		}

		@Override
		public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> withModuloPartitioning(
				int modulo,
				String... onFields) {
			return partitionBuilder().withModuloPartitioning(modulo, onFields);
		}

		@Override
		public IPartitioningNodeDescriptionBuilder.ICanHaveSpecialPartitioningRule<IBuildableAggregateProviderDescriptionBuilder<DescriptionT>> withPartitioningOn(
				String field) {
			return partitionBuilder().withPartitioningOn(field);
		}

		/** {@inheritDoc} */
		@Override
		public IEpochDimensionBuilder<DescriptionT> withEpochDimension() {
			return end().withEpochDimension();
		}
	}

	/**
	 * Delegates to a {@link PartialBuilderBase}, in order to return an instance of the provided
	 * interfaces.
	 */
	protected static class DelegatingPartialBuilder<DescriptionT>
			implements PartialBuilder<DescriptionT>, TypedPartialBuilder<DescriptionT>, PropertiedPartialBuilder<DescriptionT> {
		/** The object to delegate to */
		protected final PartialBuilderBase<DescriptionT> base;

		/**
		 * Create a new fully-empty {@code DelegatingPartialBuilder}.
		 *
		 * @param parent The builder for the global Aggregate Provider
		 */
		public DelegatingPartialBuilder(ParentReferenceAggregateProviderDefinitionBuilder<DescriptionT> parent) {
			// A fresh partial has no name, the plugin key "LEAF", no properties, no measure or
			// level restriction, no filter and no partitioning. The two false flags are never read
			// until a measure or level list is set, because toDescription only writes them
			// alongside a list.
			this(new PartialBuilderBase<DescriptionT>(parent, null, "LEAF", Empty.map(), null, null, null, false, false, null));
		}

		/**
		 * Create a new {@code DelegatingPartialBuilder} using a provided {@link PartialBuilderBase}.
		 *
		 * @param base The {@link PartialBuilderBase} to use
		 */
		public DelegatingPartialBuilder(PartialBuilderBase<DescriptionT> base) {
			this.base = base;
		}

		/** {@inheritDoc} */
		@Override
		public PartialWithMeasuresRestrictionBuilder<DescriptionT> includingOnlyMeasures(
				String... measures) {
			// Returns the measure-restricted stage, which only offers levels, filters,
			// partitioning or closing the partial, so measures cannot be restricted a second time
			// through this chain.
			return new DelegatingPartialWithMeasuresRestrictionBuilder<>(base.includingOnlyMeasures(measures));
		}

		/** {@inheritDoc} */
		@Override
		public PartialWithMeasuresRestrictionBuilder<DescriptionT> excludingMeasures(
				String... measures) {
			return new DelegatingPartialWithMeasuresRestrictionBuilder<>(base.excludingMeasures(measures));
		}

		/** {@inheritDoc} */
		@Override
		public PartialWithHierarchiesRestrictionBuilder<DescriptionT> includingOnlyLevels(LevelIdentifier... levels) {
			// Returns the level-restricted stage, which offers measures and filters but not a
			// second level restriction.
			return new DelegatingPartialWithHierarchiesRestrictionsBuilder<>(base.includingOnlyLevels(levels));
		}

		/** {@inheritDoc} */
		@Override
		public PartialWithHierarchiesRestrictionBuilder<DescriptionT> excludingLevels(LevelIdentifier... hierarchies) {
			return new DelegatingPartialWithHierarchiesRestrictionsBuilder<>(base.excludingLevels(hierarchies));
		}

		@Override
		public IBuildableAggregateProviderDescriptionBuilder.LevelListBuilder<IBuildableAggregateProviderDescriptionBuilder.PartialWithHierarchiesRestrictionBuilder<DescriptionT>> includingOnlyLevel(
				String dimension,
				String hierarchy,
				String level) {
			// The explicit parameter type is needed so the lambda can wrap the base result in the
			// level-restricted stage once the list is complete.
			return new SimpleLevelListBuilder<>(
					(ImmutableList<LevelIdentifier> levels) -> new DelegatingPartialWithHierarchiesRestrictionsBuilder<>(base.includingOnlyLevels(levels)),
					Immutable.list(new LevelIdentifier(dimension, hierarchy, level)));
		}

		@Override
		public IBuildableAggregateProviderDescriptionBuilder.LevelListBuilder<IBuildableAggregateProviderDescriptionBuilder.PartialWithHierarchiesRestrictionBuilder<DescriptionT>> excludingLevel(
				String dimension,
				String hierarchy,
				String level) {
			return new SimpleLevelListBuilder<>(
					(ImmutableList<LevelIdentifier> levels) -> new DelegatingPartialWithHierarchiesRestrictionsBuilder<>(base.excludingLevels(levels)),
					Immutable.list(new LevelIdentifier(dimension, hierarchy, level)));
		}

		/** {@inheritDoc} */
		@Override
		public PartialBuilder<DescriptionT> withName(String name) {
			// Every step wraps a new PartialBuilderBase; the previous delegating builder keeps its
			// old state.
			return new DelegatingPartialBuilder<>(base.withName(name));
		}

		/** {@inheritDoc} */
		@Override
		public TypedPartialBuilder<DescriptionT> withType(String type) {
			return new DelegatingPartialBuilder<>(base.withType(type));
		}

		/** {@inheritDoc} */
		@Override
		public PropertiedPartialBuilder<DescriptionT> withProperty(
				String key,
				String value) {
			return new DelegatingPartialBuilder<>(base.withProperty(key, value));
		}
	}

	/**
	 * Delegates to a {@link PartialBuilderBase} once a restriction on measures has been defined.
	 */
	protected static class DelegatingPartialWithMeasuresRestrictionBuilder<DescriptionT>
			implements PartialWithMeasuresRestrictionBuilder<DescriptionT> {
		/** The object to delegate to */
		protected final PartialBuilderBase<DescriptionT> base;

		/**
		 * Create a new {@code DelegatingPartialWithMeasuresRestrictionBuilder}.
		 *
		 * @param base The {@link PartialBuilderBase} to use
		 */
		public DelegatingPartialWithMeasuresRestrictionBuilder(PartialBuilderBase<DescriptionT> base) {
			this.base = base;
		}

		/** {@inheritDoc} */
		@Override
		public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> includingOnlyLevels(LevelIdentifier... hierarchies) {
			// Returns the base itself: once both measures and levels are restricted, the partial
			// offers the full builder interface again.
			return base.includingOnlyLevels(hierarchies);
		}

		/** {@inheritDoc} */
		@Override
		public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> excludingLevels(LevelIdentifier... hierarchies) {
			return base.excludingLevels(hierarchies);
		}

		@Override
		public IBuildableAggregateProviderDescriptionBuilder.LevelListBuilder<IBuildableAggregateProviderDescriptionBuilder<DescriptionT>> includingOnlyLevel(
				String dimension,
				String hierarchy,
				String level) {
			return new SimpleLevelListBuilder<IBuildableAggregateProviderDescriptionBuilder<DescriptionT>>(
					base::includingOnlyLevels,
					Immutable.list(new LevelIdentifier(dimension, hierarchy, level)));
		}

		@Override
		public IBuildableAggregateProviderDescriptionBuilder.LevelListBuilder<IBuildableAggregateProviderDescriptionBuilder<DescriptionT>> excludingLevel(
				String dimension,
				String hierarchy,
				String level) {
			return new SimpleLevelListBuilder<IBuildableAggregateProviderDescriptionBuilder<DescriptionT>>(
					base::excludingLevels,
					Immutable.list(new LevelIdentifier(dimension, hierarchy, level)));
		}

		/** {@inheritDoc} */
		@Override
		public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> filteredOn(
				Map<LevelIdentifier, Object> filters) {
			return base.filteredOn(filters);
		}

		/** @return A fully-populated {@link ParentReferenceAggregateProviderDefinitionBuilder} */
		protected ParentReferenceAggregateProviderDefinitionBuilder<DescriptionT> end() {
			// Closing goes through the base, so the partial keeps every restriction set so far,
			// including any added after this stage was created.
			return base.end();
		}

		// AggregateProviderDefinitionBuilder
		/** {@inheritDoc} */
		@Override
		public PartialBuilder<DescriptionT> withPartialProvider() {
			return end().withPartialProvider();
		}

		// CubeDescriptionBuilder
		/** {@inheritDoc} */
		@Override
		public ICanBuildCubeDescription<DescriptionT> withoutAutoFactlessHierarchies() {
			return end().withoutAutoFactlessHierarchies();
		}

		/** {@inheritDoc} */
		@Override
		public ICanBuildCommonCubeDescription<DescriptionT> withAggregationProcedures(
				Function<IAggregationProceduresBuilder, IAggregationProceduresBuilder> builderConsumer) {
			return end().withAggregationProcedures(builderConsumer);
		}
		
		/** {@inheritDoc} */
		@Override
		public IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withDrillthroughExecutor() {
			return end().withDrillthroughExecutor();
		}

		/** {@inheritDoc} */
		@Override
		public IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withQueryExecutor() {
			return end().withQueryExecutor();
		}

		/** {@inheritDoc} */
		@Override
		public IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withAggregatesContinuousQueryEngine() {
			return end().withAggregatesContinuousQueryEngine();
		}

		/** {@inheritDoc} */
		@Override
		public IAggregatesCacheDescriptionCompleteBuilder.AggregatesCacheDescriptionBuilder<DescriptionT> withAggregatesCache() {
			return end().withAggregatesCache();
		}

		/** {@inheritDoc} */
		@Override
		public ICanBuildCommonCubeDescription<DescriptionT> withDefaultMeasures(
				String... measures) {
			return end().withDefaultMeasures(measures);
		}

		/** {@inheritDoc} */
		@Override
		public DescriptionT build() {
			return end().build();
		}

		/** {@inheritDoc} */
		@Override
		public ICanBuildCubeDescription<DescriptionT> withSharedContextValue(IContextValue value) {
			return end().withSharedContextValue(value);
		}

		/** {@inheritDoc} */
		@Override
		public ICanBuildCubeDescription<DescriptionT> withSharedContextValues(IContextValue... values) {
			return end().withSharedContextValues(values);
		}

		/** {@inheritDoc} */
		@Override
		public ICanStartBuildingMdxContext.IMdxContextBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedMdxContext() {
			return end().withSharedMdxContext();
		}

		/** {@inheritDoc} */
		@Override
		public ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedDrillthroughProperties() {
			return end().withSharedDrillthroughProperties();
		}

		/** {@inheritDoc} */
		@Override
		public ICanStartBuildingSubCubeProperties.IEmptyBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedSubCubeProperties() {
			return end().withSharedSubCubeProperties();
		}

		/** {@inheritDoc} */
		@Override
		public ICanBuildCubeDescription<IActivePivotInstanceDescription> withFilter(
				final ICondition condition) {
			return end().withFilter(condition);
		}

		/** {@inheritDoc} */
		@Override
		public ICanBuildCubeDescription<DescriptionT> withAggregateProvider(
				IAggregateProviderDefinition definition) {
			return end().withAggregateProvider(definition);
		}

		/** {@inheritDoc} */
		@Override
		public AggregateProviderBuilder<DescriptionT> withAggregateProvider() {
			return end().withAggregateProvider();
		}

		/** {@inheritDoc} */
		@Override
		public IDataCubeDescriptionBuilder asDataCube() {
			return end().asDataCube();
		}

		/** {@inheritDoc} */
		@Override
		public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> withNumaSelector(String numaSelector) {
			return end().withNumaSelector(numaSelector);
		}

		@Override
		public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> withPartitioning(
				String partitioning) {

			// Unlike withNumaSelector above, this does not call end(), so the partitioning is
			// stored in this partial's own definition and the partial stays open.
			return base.withPartitioning(partitioning);
		}

		@Override
		public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> withValuePartitioningOn(String onField) {
			return base.withValuePartitioningOn(onField);
		}

		@Override
		public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> withModuloPartitioning(
				String onField,
				int modulo) {
			return base.withModuloPartitioning(onField, modulo);
		}

		@Override
		public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> withModuloPartitioning(
				int modulo,
				String... onFields) {
			return base.withModuloPartitioning(modulo, onFields);
		}

		@Override
		public IPartitioningNodeDescriptionBuilder.ICanHaveSpecialPartitioningRule<IBuildableAggregateProviderDescriptionBuilder<DescriptionT>> withPartitioningOn(
				String field) {
			return base.withPartitioningOn(field);
		}

		/** {@inheritDoc} */
		@Override
		public IEpochDimensionBuilder<DescriptionT> withEpochDimension() {
			return end().withEpochDimension();
		}
	}

	/**
	 * Delegates to a {@link PartialBuilderBase} once a restriction on levels has been defined.
	 */
	protected static class DelegatingPartialWithHierarchiesRestrictionsBuilder<DescriptionT> implements PartialWithHierarchiesRestrictionBuilder<DescriptionT> {
		/** The object to delegate to */
		protected final PartialBuilderBase<DescriptionT> base;

		/**
		 * Create a new {@code DelegatingPartialWithHierarchiesRestrictionsBuilder}.
		 *
		 * @param base The {@link PartialBuilderBase} to use
		 */
		public DelegatingPartialWithHierarchiesRestrictionsBuilder(PartialBuilderBase<DescriptionT> base) {
			this.base = base;
		}

		/** {@inheritDoc} */
		@Override
		public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> includingOnlyMeasures(String... measures) {
			// Returns the base itself: with levels and measures both set, no further staged
			// restriction is offered.
			return base.includingOnlyMeasures(measures);
		}

		/** {@inheritDoc} */
		@Override
		public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> excludingMeasures(String... measures) {
			return base.excludingMeasures(measures);
		}

		/** {@inheritDoc} */
		@Override
		public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> filteredOn(
				Map<LevelIdentifier, Object> filters) {
				return base.filteredOn(filters);
		}

		/** @return A fully-populated {@link ParentReferenceAggregateProviderDefinitionBuilder} */
		protected ParentReferenceAggregateProviderDefinitionBuilder<DescriptionT> end() {
			return base.end();
		}

		// AggregateProviderDefinitionBuilder
		/** {@inheritDoc} */
		@Override
		public PartialBuilder<DescriptionT> withPartialProvider() {
			return end().withPartialProvider();
		}

		// CubeDescriptionBuilder
		/** {@inheritDoc} */
		@Override
		public ICanBuildCubeDescription<DescriptionT> withoutAutoFactlessHierarchies() {
			return end().withoutAutoFactlessHierarchies();
		}

		/** {@inheritDoc} */
		@Override
		public ICanBuildCommonCubeDescription<DescriptionT> withAggregationProcedures(
				Function<IAggregationProceduresBuilder, IAggregationProceduresBuilder> builderConsumer) {
			return end().withAggregationProcedures(builderConsumer);
		}
		
		/** {@inheritDoc} */
		@Override
		public IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withDrillthroughExecutor() {
			return end().withDrillthroughExecutor();
		}

		/** {@inheritDoc} */
		@Override
		public IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withQueryExecutor() {
			return end().withQueryExecutor();
		}

		/** {@inheritDoc} */
		@Override
		public IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withAggregatesContinuousQueryEngine() {
			return end().withAggregatesContinuousQueryEngine();
		}

		/** {@inheritDoc} */
		@Override
		public IAggregatesCacheDescriptionCompleteBuilder.AggregatesCacheDescriptionBuilder<DescriptionT> withAggregatesCache() {
			return end().withAggregatesCache();
		}

		/** {@inheritDoc} */
		@Override
		public ICanBuildCommonCubeDescription<DescriptionT> withDefaultMeasures(
				String... measures) {
			return end().withDefaultMeasures(measures);
		}

		/** {@inheritDoc} */
		@Override
		public DescriptionT build() {
			return end().build();
		}

		/** {@inheritDoc} */
		@Override
		public ICanBuildCubeDescription<DescriptionT> withSharedContextValue(IContextValue value) {
			return end().withSharedContextValue(value);
		}

		/** {@inheritDoc} */
		@Override
		public ICanBuildCubeDescription<DescriptionT> withSharedContextValues(IContextValue... values) {
			return end().withSharedContextValues(values);
		}

		/** {@inheritDoc} */
		@Override
		public ICanStartBuildingMdxContext.IMdxContextBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedMdxContext() {
			return end().withSharedMdxContext();
		}

		/** {@inheritDoc} */
		@Override
		public ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedDrillthroughProperties() {
			return end().withSharedDrillthroughProperties();
		}

		/** {@inheritDoc} */
		@Override
		public ICanStartBuildingSubCubeProperties.IEmptyBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedSubCubeProperties() {
			return end().withSharedSubCubeProperties();
		}

		/** {@inheritDoc} */
		@Override
		public ICanBuildCubeDescription<IActivePivotInstanceDescription> withFilter(
				final ICondition condition) {
			return end().withFilter(condition);
		}

		/** {@inheritDoc} */
		@Override
		public ICanBuildCubeDescription<DescriptionT> withAggregateProvider(
				IAggregateProviderDefinition definition) {
			return end().withAggregateProvider(definition);
		}

		/** {@inheritDoc} */
		@Override
		public AggregateProviderBuilder<DescriptionT> withAggregateProvider() {
			return end().withAggregateProvider();
		}

		/** {@inheritDoc} */
		@Override
		public IDataCubeDescriptionBuilder asDataCube() {
			return end().asDataCube();
		}

		/** {@inheritDoc} */
		@Override
		public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> withNumaSelector(String numaSelector) {
			return end().withNumaSelector(numaSelector);
		}
		
		/** {@inheritDoc} */
		@Override
		public IEpochDimensionBuilder<DescriptionT> withEpochDimension() {
			return end().withEpochDimension();
		}

		@Override
		public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> withPartitioning(
				String partitioning) {

			// Forwarded without end(), so the partitioning belongs to the partial being built, not
			// to the global provider.
			return base.withPartitioning(partitioning);
		}

		@Override
		public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> withValuePartitioningOn(String onField) {
			return base.withValuePartitioningOn(onField);
		}

		@Override
		public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> withModuloPartitioning(
				String onField,
				int modulo) {
			return base.withModuloPartitioning(onField, modulo);
		}

		@Override
		public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> withModuloPartitioning(
				int modulo,
				String... onFields) {
			return base.withModuloPartitioning(modulo, onFields);
		}

		@Override
		public IPartitioningNodeDescriptionBuilder.ICanHaveSpecialPartitioningRule<IBuildableAggregateProviderDescriptionBuilder<DescriptionT>> withPartitioningOn(
				String field) {
			return base.withPartitioningOn(field);
		}
	}

	/**
	 * A basic implementation of {@link LevelListBuilder}.
	 *
	 * @param <ParentT> Type returned to the parent when {@link #end()} is called
	 */
	protected static class SimpleLevelListBuilder<ParentT> implements LevelListBuilder<ParentT> {
		/** Consumes the level list once {@link #end()} is called */
		protected final Function<ImmutableList<LevelIdentifier>, ParentT> resultConsumer;
		/** The levels that have been registered so far */
		protected final ImmutableList<LevelIdentifier> levels;

		/**
		 * Create a new {@code SimpleLevelListBuilder}.
		 *
		 * @param resultConsumer Consumes the level list once {@link #end()} is called
		 * @param levels The levels that have been registered so far
		 */
		public SimpleLevelListBuilder(Function<ImmutableList<LevelIdentifier>, ParentT> resultConsumer, ImmutableList<LevelIdentifier> levels) {
			this.resultConsumer = resultConsumer;
			this.levels = levels;
		}

		@Override
		public SimpleLevelListBuilder<ParentT> and(String dimension, String hierarchy, String level) {
			// Appends in call order and returns a new builder. This one keeps its shorter list, so
			// several chains can branch from the same intermediate builder.
			return new SimpleLevelListBuilder<>(resultConsumer, levels.add(new LevelIdentifier(dimension, hierarchy, level)));
		}

		@Override
		public ParentT end() {
			// The list is applied once, in call order. For example, includingOnlyLevel("d", "h",
			// "l1").and("d", "h", "l2").end() passes [l1, l2] of d/h to includingOnlyLevels.
			return resultConsumer.apply(this.levels);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IEpochDimensionBuilder<DescriptionT> withEpochDimension(){
		// Like the other cube-level calls, this closes the provider currently being built first.
		return end().withEpochDimension();
	}
}
