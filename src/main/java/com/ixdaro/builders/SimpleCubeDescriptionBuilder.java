/*
 * Builds the description of one cube instance through a fluent, copy-on-write API. Each
 * configuration method forwards every field, with one value replaced, into the private
 * constructor. Inner builders (dimensions, epoch dimension, measures, aggregates cache, aggregate
 * provider, plugins, context values) receive this builder and hand their result back to one of its
 * add or with methods. Boolean isDefault flags, carried through every copy, make most optional
 * settings accept a single call; ensureNoOptionalOverride throws on a second one. build then runs
 * toDescription, which assembles the pivot description and wraps it in an instance description,
 * and passes that through resultConsumer.
 */
package com.ixdaro.builders;

import com.ixdaro.builders.dimensions.AnalysisAggregationProcedureBuilder;
import com.ixdaro.builders.dimensions.SimpleDimensionBuilder;
import com.ixdaro.builders.dimensions.SimpleEpochDimensionBuilder;
import com.ixdaro.builders.distributed.ParentReferenceDataCubeDescriptionBuilder;
import com.ixdaro.collections.ImmutableCollection;
import com.ixdaro.collections.ImmutableList;
import com.ixdaro.collections.ImmutableMap;
import com.ixdaro.collections.ImmutableSet;
import com.ixdaro.collections.impl.Empty;
import com.ixdaro.collections.impl.Immutable;
import com.ixdaro.copper.ICopperContext;
import com.ixdaro.desc.build.IAggregatesCacheDescriptionCompleteBuilder;
import com.ixdaro.desc.build.IAggregationProcedureBuilder;
import com.ixdaro.desc.build.IBuildableAggregateProviderDescriptionBuilder;
import com.ixdaro.desc.build.ICanBuildCommonCubeDescription;
import com.ixdaro.desc.build.ICanBuildCubeDescription;
import com.ixdaro.desc.build.ICanStartBuildingMeasures;
import com.ixdaro.desc.build.ICubeDescriptionBuilder;
import com.ixdaro.desc.build.IHasAtLeastOneMeasure;
import com.ixdaro.desc.build.IPluginDescriptionBuilder;
import com.ixdaro.desc.build.dimensions.ICanStartBuildingDimensions;
import com.ixdaro.desc.build.dimensions.IDimensionBuilder;
import com.ixdaro.desc.build.dimensions.IEpochDimensionBuilder;
import com.ixdaro.desc.build.distributed.IDataCubeDescriptionBuilder;
import com.selsaren.util.impl.QfsStrings;
import com.syvirel.biz.pivot.context.ICanStartBuildingMdxContext;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.drillthrough.ICanStartBuildingDrillthroughProperties;
import com.syvirel.biz.pivot.context.drillthrough.impl.ResultConsumerDrillthroughPropertiesBuilder;
import com.syvirel.biz.pivot.context.impl.ResultConsumerMdxContextBuilder;
import com.syvirel.biz.pivot.context.subcube.ICanStartBuildingSubCubeProperties;
import com.syvirel.biz.pivot.context.subcube.impl.ResultConsumerSubCubePropertiesBuilder;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;
import com.syvirel.biz.pivot.definitions.IAdvancedAggregatedMeasureDescription;
import com.syvirel.biz.pivot.definitions.IAggregateProviderDefinition;
import com.syvirel.biz.pivot.definitions.IAggregatedMeasureDescription;
import com.syvirel.biz.pivot.definitions.IAggregatesCacheDescription;
import com.syvirel.biz.pivot.definitions.IAnalysisAggregationProcedureDescription;
import com.syvirel.biz.pivot.definitions.IAxisDimensionDescription;
import com.syvirel.biz.pivot.definitions.IDataClusterDefinition;
import com.syvirel.biz.pivot.definitions.IEpochDimensionDescription;
import com.syvirel.biz.pivot.definitions.IFilterDescription;
import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.definitions.INativeMeasureDescription;
import com.syvirel.biz.pivot.definitions.IPluginDefinition;
import com.syvirel.biz.pivot.definitions.IPostProcessorDescription;
import com.syvirel.biz.pivot.definitions.impl.ActivePivotDescription;
import com.syvirel.biz.pivot.definitions.impl.ActivePivotInstanceDescription;
import com.syvirel.biz.pivot.definitions.impl.AggregateProviderDefinition;
import com.syvirel.biz.pivot.definitions.impl.AggregatesCacheDescription;
import com.syvirel.biz.pivot.definitions.impl.AxisDimensionsDescription;
import com.syvirel.biz.pivot.definitions.impl.ContextValuesDescription;
import com.syvirel.biz.pivot.definitions.impl.EpochDimensionDescription;
import com.syvirel.biz.pivot.definitions.impl.FilterDescription;
import com.syvirel.biz.pivot.definitions.impl.MeasuresDescription;
import com.syvirel.biz.pivot.definitions.impl.PluginDefinition;
import com.syvirel.fwk.IPropertyInfo;
import com.syvirel.fwk.filtering.ICondition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Implementation of {@link ICubeDescriptionBuilder}.<br>
 * Each configuration call returns a new builder holding the updated configuration.
 *
 * @param <DescriptionT>
 *     Type of the {@link IActivePivotInstanceDescription} like class built by this builder.
 */
public class SimpleCubeDescriptionBuilder<DescriptionT>
		implements
		ICubeDescriptionBuilder,
		ICanBuildCubeDescription<DescriptionT> {

	/** Default drillthrough executor. */
	protected static final Supplier<IPluginDefinition> DEFAULT_DRILLTHROUGH_EXECUTOR =
			() -> new PluginDefinition("BASE");

	/** Default query executor. */
	protected static final Supplier<IPluginDefinition> DEFAULT_QUERY_EXECUTOR =
			() -> new PluginDefinition("BASE");

	/** Default aggregates continuous query engine. */
	protected static final Supplier<IPluginDefinition> DEFAULT_AGGREGATES_CONTINUOUS_QUERY_ENGINE =
			() -> new PluginDefinition("SYNC");

	/** Default aggregates cache. */
	protected static final Supplier<IAggregatesCacheDescription> DEFAULT_AGGREGATES_CACHE =
			AggregatesCacheDescription::new;

	/** Default aggregate provider. */
	protected static final Supplier<IAggregateProviderDefinition> DEFAULT_AGGREGATE_PROVIDER =
			() -> new AggregateProviderDefinition("JUST_IN_TIME");

	/** Default epoch dimension. */
	protected static final Supplier<IEpochDimensionDescription> DEFAULT_EPOCH_DIMENSION =
			() -> new EpochDimensionDescription(false, true);

	/** Default Auto-factless hierarchies definition. */
	public static final boolean DEFAULT_AUTO_FACTLESS_HIERARCHIES = true;
	/** Default Slicing definition. */
	public static final boolean DEFAULT_SLICING = false;
	/** Default Virtual definition. */
	public static final boolean DEFAULT_VIRTUAL = false;
	/** Default Visibility definition. */
	public static final boolean DEFAULT_VISIBILITY = true;
	/** Default measure groups definition. */
	public static final String DEFAULT_MEASURE_GROUPS = null;
	/** Default Folder definition. */
	public static final String DEFAULT_FOLDER = null;
	/** Default level formatter definition. */
	public static final String DEFAULT_LEVEL_FORMATTER = null;
	/** Default post processor formatter definition. */
	protected static final String DEFAULT_PP_FORMATTER = null;
	/** Default level comparator definition. */
	protected static final String DEFAULT_LEVEL_COMPARATOR = null;
	/** Default Dimension type definition. */
	public static final IDimension.DimensionType DEFAULT_DIMENSION_TYPE = IDimension.DimensionType.REGULAR;
	/** Default Level type definition. */
	public static final ILevelInfo.LevelType DEFAULT_LEVEL_TYPE = null;
	/** Default measures definition. */
	protected static final ImmutableList<String> DEFAULT_DEFAULT_MEASURES = Empty.list();
	/** Default member properties definition. */
	public static final ImmutableList<IPropertyInfo> DEFAULT_MEMBER_PROPERTIES = Empty.list();
	/** Default Properties definition. */
	public static final ImmutableMap<String, Object> DEFAULT_PROPERTIES = Empty.map();
	/** Default filter. */
	protected static final IFilterDescription DEFAULT_FILTER = null;
	/** Default copper calculations. */
	protected static final Consumer<ICopperContext> DEFAULT_COPPER_CALCULATIONS = null;

	/**
	 * Whether the current configuration actually contains default value for drillthrough executor.
	 */
	protected boolean isDefaultDrillthroughExecutor = false;
	/**
	 * Whether the current configuration actually contains default value for query executor.
	 */
	protected boolean isDefaultQueryExecutor = false;
	/**
	 * Whether the current configuration actually contains default value for aggregates continuous query engine.
	 */
	protected boolean isDefaultAggregatesContinuousQueryEngine = false;
	/**
	 * Whether the current configuration actually contains default value for aggregates cache.
	 */
	protected boolean isDefaultAggregatesCache = false;
	/**
	 * Whether the current configuration actually contains default value for aggregate providers.
	 */
	protected boolean isDefaultAggregateProvider = false;
	/**
	 * Whether the current configuration actually contains default value for epoch dimension.
	 */
	protected boolean isDefaultEpochDimension = false;

	/** Consumer of the built activePivotInstances. */
	protected final Function<IActivePivotInstanceDescription, DescriptionT> resultConsumer;
	/** See {@link #withAggregateProvider(IAggregateProviderDefinition)}. */
	protected final IAggregateProviderDefinition aggregateProvider;
	/** See {@link #withDimension(String)}. */
	protected final ImmutableList<IAxisDimensionDescription> dimensions;
	/** See {@link #withPreAggregatedMeasure()}. */
	protected final ImmutableList<IMeasureMemberDescription> measures;
	/** See {@link #withCopperCalculations(Consumer)}. */
	protected final Consumer<ICopperContext> copperCalculations;
	/** See {@link #withAggregationProcedures(Function)}. */
	protected final ImmutableList<IAnalysisAggregationProcedureDescription> aggregationProcedures;
	/** See {@link #withDrillthroughExecutor()}. */
	protected final IPluginDefinition drillthroughExecutor;
	/** See {@link #withQueryExecutor()}. */
	protected final IPluginDefinition queryExecutor;
	/** See {@link #withAggregatesContinuousQueryEngine()}. */
	protected final IPluginDefinition aggregatesContinuousQueryEngine;
	/** See {@link #withAggregatesCache()}. */
	protected final IAggregatesCacheDescription aggregatesCache;
	/** See {@link #withSharedContextValue(IContextValue)}. */
	protected final ImmutableSet<IContextValue> sharedContextValues;
	/** See {@link #withoutAutoFactlessHierarchies()}. */
	protected final boolean isAutoFactlessHierarchies;
	/** See {@link #withEpochDimension()}. */
	protected final IEpochDimensionDescription epochDimension;
	/** See {@link #withDefaultMeasures(String...)}. */
	protected final ImmutableList<String> defaultMeasures;
	/** See {@link #withName(String)}. */
	protected final String id;
	/** Data cluster definition of the cube, if any. */
	protected final IDataClusterDefinition dataCluster;
	/** See {@link #withFilter(ICondition)}. */
	protected final IFilterDescription filters;

	/**
	 * Build a default {@link SimpleCubeDescriptionBuilder} starting from its consumer.
	 *
	 * @param resultConsumer
	 * 		Consumer of the built description.
	 */
	public SimpleCubeDescriptionBuilder(Function<IActivePivotInstanceDescription, DescriptionT> resultConsumer) {
		// Every default supplier is called here, so each builder made by this constructor gets its
		// own plugin, cache, provider and epoch description objects. The id starts as null until
		// withName is called, copper calculations start as null until withCopperCalculations is
		// called, and the data cluster starts as null. Auto-factless hierarchies start as true.
		this(
				resultConsumer,
				null,
				DEFAULT_AGGREGATE_PROVIDER.get(),
				Empty.list(),
				Empty.list(),
				null,
				Empty.list(),
				DEFAULT_DRILLTHROUGH_EXECUTOR.get(),
				DEFAULT_QUERY_EXECUTOR.get(),
				DEFAULT_AGGREGATES_CONTINUOUS_QUERY_ENGINE.get(),
				DEFAULT_AGGREGATES_CACHE.get(),
				Empty.set(),
				true,
				DEFAULT_EPOCH_DIMENSION.get(),
				DEFAULT_DEFAULT_MEASURES,
				DEFAULT_FILTER,
				null);
		// We need to mark all the configuration as defaulted, otherwise the optional methods would be blocked
		this.isDefaultDrillthroughExecutor = true;
		// These flags can only be set after this(...) returns, because the protected constructor
		// they delegate to does not touch them.
		this.isDefaultQueryExecutor = true;
		this.isDefaultAggregatesContinuousQueryEngine = true;
		this.isDefaultAggregatesCache = true;
		this.isDefaultAggregateProvider = true;
		this.isDefaultEpochDimension = true;
	}

	/**
	 * Internal constructor explicitly forwarding each field.
	 */
	protected SimpleCubeDescriptionBuilder(
			Function<IActivePivotInstanceDescription, DescriptionT> resultConsumer,
			String id,
			IAggregateProviderDefinition aggregateProvider,
			ImmutableList<IAxisDimensionDescription> dimensions,
			ImmutableList<IMeasureMemberDescription> measures,
			Consumer<ICopperContext> copperCalculations,
			ImmutableList<IAnalysisAggregationProcedureDescription> aggregationProcedures,
			IPluginDefinition drillthroughExecutor,
			IPluginDefinition queryExecutor,
			IPluginDefinition aggregatesContinuousQueryEngine,
			IAggregatesCacheDescription aggregatesCache,
			ImmutableSet<IContextValue> sharedContextValues,
			boolean isAutoFactlessHierarchies,
			IEpochDimensionDescription epochDimension,
			ImmutableList<String> defaultMeasures,
			IFilterDescription filters,
			IDataClusterDefinition dataCluster) {
		// The isDefault flags are not assigned here, so they keep their initial false. On an
		// instance made only through this constructor, every flag-guarded optional method throws
		// at its first call.
		this.resultConsumer = resultConsumer;
		this.id = id;
		this.aggregateProvider = aggregateProvider;
		this.dimensions = dimensions;
		this.measures = measures;
		this.copperCalculations = copperCalculations;
		this.aggregationProcedures = aggregationProcedures;
		this.drillthroughExecutor = drillthroughExecutor;
		this.queryExecutor = queryExecutor;
		this.aggregatesContinuousQueryEngine = aggregatesContinuousQueryEngine;
		this.aggregatesCache = aggregatesCache;
		this.sharedContextValues = sharedContextValues;
		this.isAutoFactlessHierarchies = isAutoFactlessHierarchies;
		this.epochDimension = epochDimension;
		this.defaultMeasures = defaultMeasures;
		this.filters = filters;
		this.dataCluster = dataCluster;
	}

	/**
	 * Internal constructor also forwarding the flags telling which configurations are still defaulted.
	 */
	private SimpleCubeDescriptionBuilder(
			Function<IActivePivotInstanceDescription, DescriptionT> resultConsumer,
			String id,
			IAggregateProviderDefinition aggregateProvider,
			ImmutableList<IAxisDimensionDescription> dimensions,
			ImmutableList<IMeasureMemberDescription> measures,
			Consumer<ICopperContext> copperCalculations,
			ImmutableList<IAnalysisAggregationProcedureDescription> aggregationProcedures,
			IPluginDefinition drillthroughExecutor,
			IPluginDefinition queryExecutor,
			IPluginDefinition aggregatesContinuousQueryEngine,
			IAggregatesCacheDescription aggregatesCache,
			ImmutableSet<IContextValue> sharedContextValues,
			boolean isAutoFactlessHierarchies,
			IEpochDimensionDescription epochDimension,
			ImmutableList<String> defaultMeasures,
			IFilterDescription filters,
			IDataClusterDefinition dataCluster,
			boolean isDefaultDrillthroughExecutor,
			boolean isDefaultQueryExecutor,
			boolean isDefaultAggregatesContinuousQueryEngine,
			boolean isDefaultAggregatesCache,
			boolean isDefaultAggregateProvider,
			boolean isDefaultEpochDimension) {
		// Every with and add method in this class goes through this constructor, so the defaulted
		// state of each optional setting survives the copy. A method marks only its own setting as
		// explicit by passing false in that flag's position.
		this.resultConsumer = resultConsumer;
		this.id = id;
		this.aggregateProvider = aggregateProvider;
		this.dimensions = dimensions;
		this.measures = measures;
		this.copperCalculations = copperCalculations;
		this.aggregationProcedures = aggregationProcedures;
		this.drillthroughExecutor = drillthroughExecutor;
		this.queryExecutor = queryExecutor;
		this.aggregatesContinuousQueryEngine = aggregatesContinuousQueryEngine;
		this.aggregatesCache = aggregatesCache;
		this.sharedContextValues = sharedContextValues;
		this.isAutoFactlessHierarchies = isAutoFactlessHierarchies;
		this.epochDimension = epochDimension;
		this.defaultMeasures = defaultMeasures;
		this.filters = filters;
		this.dataCluster = dataCluster;
		this.isDefaultDrillthroughExecutor = isDefaultDrillthroughExecutor;
		this.isDefaultQueryExecutor = isDefaultQueryExecutor;
		this.isDefaultAggregatesContinuousQueryEngine = isDefaultAggregatesContinuousQueryEngine;
		this.isDefaultAggregatesCache = isDefaultAggregatesCache;
		this.isDefaultAggregateProvider = isDefaultAggregateProvider;
		this.isDefaultEpochDimension = isDefaultEpochDimension;
	}

	/**
	 * Unchecked cast of this builder to a builder of {@link IActivePivotInstanceDescription}, used to hand it
	 * to the inner builders.
	 *
	 * @return The casted version.
	 */
	@SuppressWarnings("unchecked")
	protected SimpleCubeDescriptionBuilder<IActivePivotInstanceDescription> asActivePivotInstanceBuilder() {
		// Because of type erasure this changes only the static type: the same instance, with the
		// same resultConsumer, is returned. Inner builders can therefore be written against one
		// fixed description type.
		return (SimpleCubeDescriptionBuilder<IActivePivotInstanceDescription>) this;
	}

	/**
	 * Ensure that the current {@link SimpleCubeDescriptionBuilder} is still a default value in a given configuration.
	 *
	 * @param condition
	 * 		{@code true} if the method may be called.
	 * @param methodName
	 * 		the name of the method to call.
	 *
	 * @throws IllegalStateException
	 * 		the method can't be called.
	 */
	protected void ensureNoOptionalOverride(boolean condition, String methodName) throws IllegalStateException {
		// The condition is true while the setting still holds its default. For example, after
		// withAggregatesCache(desc) the returned builder has isDefaultAggregatesCache false, so
		// calling withAggregatesCache on that builder lands here and throws. The check only looks
		// at the instance it is called on, so calling the method twice on the original,
		// still-default builder does not throw.
		if (!condition) {
			throw new IllegalStateException(
					"You called twice "
							+ methodName
							+ " on the cube builder, this is forbidden as the second call will override the previous call,"
							+ " please remove one of the calls to '"
							+ methodName
							+ "'.");
		}
	}

	/**
	 * The new consumer is composed after the current one. If resultConsumer maps the instance
	 * description to X and newResultConsumer maps X to Y, then build on the returned builder
	 * yields Y. All settings and flags are copied unchanged, so this can be called at any point in
	 * the chain.
	 */
	public <NewDescriptionT> SimpleCubeDescriptionBuilder<NewDescriptionT> withResultConsumer(Function<DescriptionT, NewDescriptionT> newResultConsumer) {
		return new SimpleCubeDescriptionBuilder<>(
				resultConsumer.andThen(newResultConsumer),
				id,
				aggregateProvider,
				dimensions,
				measures,
				copperCalculations,
				aggregationProcedures,
				drillthroughExecutor,
				this.queryExecutor,
				aggregatesContinuousQueryEngine,
				aggregatesCache,
				sharedContextValues,
				isAutoFactlessHierarchies,
				epochDimension,
				defaultMeasures,
				filters,
				dataCluster,
				isDefaultDrillthroughExecutor,
				isDefaultQueryExecutor,
				isDefaultAggregatesContinuousQueryEngine,
				isDefaultAggregatesCache,
				isDefaultAggregateProvider,
				isDefaultEpochDimension);
	}

	/**
	 * The dimension builder gets this builder, cast, as its parent, plus starting values:
	 * DEFAULT_MEASURE_GROUPS (null), an empty list, DEFAULT_DIMENSION_TYPE (REGULAR), true and an
	 * empty map. Duplicate dimension names are not checked here; they only fail later, in
	 * toDescription.
	 */
	public IDimensionBuilder withDimension(String name) {
		return new SimpleDimensionBuilder(
				this.asActivePivotInstanceBuilder(),
				name,
				DEFAULT_MEASURE_GROUPS,
				Empty.list(),
				DEFAULT_DIMENSION_TYPE,
				true,
				Empty.map());
	}

	/**
	 * The adder works on a DelegatingNamedCubeDescriptionBuilder that wraps this builder. Its
	 * result is returned through a raw cast to ICanBuildCubeDescription, so the compiler does not
	 * check what the adder returns.
	 */
	public ICanBuildCubeDescription<IActivePivotInstanceDescription> withDimensions(ICanStartBuildingDimensions.DimensionsAdder adder) {
		return (ICanBuildCubeDescription) adder.apply(new DelegatingNamedCubeDescriptionBuilder(this.asActivePivotInstanceBuilder()));
	}

	@Override
	public IEpochDimensionBuilder<DescriptionT> withEpochDimension() {
		// The epoch dimension builder keeps a reference to this builder with its original
		// DescriptionT, so the chain keeps the caller's result type.
		return new SimpleEpochDimensionBuilder<>(this);
	}

	/**
	 * @param newEpochDimension
	 * 		the new epoch dimension to set
	 *
	 * @return a new cube builder with the given epoch dimension
	 */
	public SimpleCubeDescriptionBuilder<DescriptionT> withEpochDimension(IEpochDimensionDescription newEpochDimension) {
		// Only one explicit epoch dimension is accepted. The returned copy passes false for
		// isDefaultEpochDimension, so a second call on it throws.
		this.ensureNoOptionalOverride(this.isDefaultEpochDimension, "withEpochDimension");

		return new SimpleCubeDescriptionBuilder<>(
				resultConsumer,
				id,
				aggregateProvider,
				dimensions,
				measures,
				copperCalculations,
				aggregationProcedures,
				drillthroughExecutor,
				queryExecutor,
				aggregatesContinuousQueryEngine,
				aggregatesCache,
				sharedContextValues,
				isAutoFactlessHierarchies,
				newEpochDimension,
				defaultMeasures,
				filters,
				dataCluster,
				isDefaultDrillthroughExecutor,
				isDefaultQueryExecutor,
				isDefaultAggregatesContinuousQueryEngine,
				isDefaultAggregatesCache,
				isDefaultAggregateProvider,
				false);
	}

	/**
	 * Specify that a post processor must be added to the cube.
	 *
	 * @param name
	 * 		Name of the post processor.
	 *
	 * @return A builder for the post processor.
	 */
	protected ICanStartBuildingMeasures.IPostProcessorBuilder withPostProcessor(String name) {
		// The post processor builder is given the cast parent, from which it continues the chain.
		return new SimplePostProcessorBuilder(this.asActivePivotInstanceBuilder(), name);
	}

	/**
	 * Add a new measure to the created cube.
	 *
	 * @param description
	 * 		Description of the measure to add.
	 *
	 * @return A builder which will add to the cube upon build.
	 */
	protected IHasAtLeastOneMeasure addMeasure(IMeasureMemberDescription description) {
		// The description is appended to the measure list and the copy is wrapped in a
		// DelegatingNamedCubeDescriptionBuilder, which is the IHasAtLeastOneMeasure view returned
		// to callers. The list passed on is the value returned by add, and no duplicate check is
		// done on measures. All native, pre-aggregated and post-processor measure builders of this
		// class feed their results in through this method.
		return new DelegatingNamedCubeDescriptionBuilder(new SimpleCubeDescriptionBuilder<>(
				resultConsumer,
				id,
				aggregateProvider,
				dimensions,
				measures.add(description),
				copperCalculations,
				aggregationProcedures,
				drillthroughExecutor,
				queryExecutor,
				aggregatesContinuousQueryEngine,
				aggregatesCache,
				sharedContextValues,
				isAutoFactlessHierarchies,
				epochDimension,
				defaultMeasures,
				filters,
				dataCluster,
				isDefaultDrillthroughExecutor,
				isDefaultQueryExecutor,
				isDefaultAggregatesContinuousQueryEngine,
				isDefaultAggregatesCache,
				isDefaultAggregateProvider,
				isDefaultEpochDimension)
				.asActivePivotInstanceBuilder());
	}

	/**
	 * The guard passes only while copperCalculations is the same reference as
	 * DEFAULT_COPPER_CALCULATIONS, which is null. Passing null as calculations therefore leaves
	 * the setting open for a later call.
	 */
	protected IHasAtLeastOneMeasure withCopperCalculations(Consumer<ICopperContext> calculations) {
		this.ensureNoOptionalOverride(this.copperCalculations == DEFAULT_COPPER_CALCULATIONS, "withCopperCalculations");
		return new DelegatingNamedCubeDescriptionBuilder(new SimpleCubeDescriptionBuilder<>(
				resultConsumer,
				id,
				aggregateProvider,
				dimensions,
				measures,
				calculations,
				aggregationProcedures,
				drillthroughExecutor,
				queryExecutor,
				aggregatesContinuousQueryEngine,
				aggregatesCache,
				sharedContextValues,
				isAutoFactlessHierarchies,
				epochDimension,
				defaultMeasures,
				filters,
				dataCluster,
				isDefaultDrillthroughExecutor,
				isDefaultQueryExecutor,
				isDefaultAggregatesContinuousQueryEngine,
				isDefaultAggregatesCache,
				isDefaultAggregateProvider,
				isDefaultEpochDimension)
				.asActivePivotInstanceBuilder());
	}

	/**
	 * No guard is applied: each call appends one more procedure after the existing ones, and
	 * repeated or identical procedures are all kept.
	 */
	public SimpleCubeDescriptionBuilder<DescriptionT> addAggregationProcedure(IAnalysisAggregationProcedureDescription aggregationProcedure) {
		return new SimpleCubeDescriptionBuilder<>(
				resultConsumer,
				id,
				aggregateProvider,
				dimensions,
				measures,
				copperCalculations,
				aggregationProcedures.add(aggregationProcedure),
				drillthroughExecutor,
				queryExecutor,
				aggregatesContinuousQueryEngine,
				aggregatesCache,
				sharedContextValues,
				isAutoFactlessHierarchies,
				epochDimension,
				defaultMeasures,
				filters,
				dataCluster,
				isDefaultDrillthroughExecutor,
				isDefaultQueryExecutor,
				isDefaultAggregatesContinuousQueryEngine,
				isDefaultAggregatesCache,
				isDefaultAggregateProvider,
				isDefaultEpochDimension);
	}

	@Override
	public ICanBuildCommonCubeDescription<DescriptionT> withAggregationProcedures(Function<ICanBuildCommonCubeDescription.IAggregationProceduresBuilder, ICanBuildCommonCubeDescription.IAggregationProceduresBuilder> builderConsumer) {
		// Procedure descriptions produced while builderConsumer runs are collected in this local
		// list and only added to the new builder afterwards.
		final List<IAnalysisAggregationProcedureDescription> descriptions = new ArrayList<>();
		final AtomicReference<ICanBuildCommonCubeDescription.IAggregationProceduresBuilder> ref = new AtomicReference<>();
		final ICanBuildCommonCubeDescription.IAggregationProceduresBuilder builder = new ICanBuildCommonCubeDescription.IAggregationProceduresBuilder() {
			@Override
			public IAggregationProcedureBuilder.ICanHaveHandledHierarchies<IAggregationProcedureBuilder.IWithAggregationProcedure<ICanBuildCommonCubeDescription.IAggregationProceduresBuilder>> withAggregationProcedure(String pluginKey) {
				// Each AnalysisAggregationProcedureBuilder is given a callback that stores its
				// finished description and returns the enclosing anonymous builder, not the cube
				// builder. The caller can therefore chain several withAggregationProcedure calls
				// inside the same function.
				return new AnalysisAggregationProcedureBuilder<ICanBuildCommonCubeDescription.IAggregationProceduresBuilder>(description -> {
					descriptions.add(description);
					return this;
				}).withAggregationProcedure(pluginKey);
			}
		};
		ref.set(builder);

		// The value returned by builderConsumer is ignored. Only the descriptions the inner
		// builders passed to the callback above are used, and a procedure whose builder chain was
		// never completed is not added.
		builderConsumer.apply(builder);

		// The collected descriptions are appended after any procedures added earlier, in the order
		// they were collected, and the current builder is left unchanged.
		return new SimpleCubeDescriptionBuilder<>(
				resultConsumer,
				id,
				aggregateProvider,
				dimensions,
				measures,
				copperCalculations,
				aggregationProcedures.addAll(descriptions),
				drillthroughExecutor,
				queryExecutor,
				aggregatesContinuousQueryEngine,
				aggregatesCache,
				sharedContextValues,
				isAutoFactlessHierarchies,
				epochDimension,
				defaultMeasures,
				filters,
				dataCluster,
				isDefaultDrillthroughExecutor,
				isDefaultQueryExecutor,
				isDefaultAggregatesContinuousQueryEngine,
				isDefaultAggregatesCache,
				isDefaultAggregateProvider,
				isDefaultEpochDimension);
	}

	/**
	 * The native measure builder is created with the fixed name contributors.COUNT. It takes
	 * addMeasure as its sink, so the finished description becomes a new cube builder through that
	 * method.
	 */
	protected ICanStartBuildingMeasures.INativeMeasureBuilder withContributorsCount() {
		return new SimpleNativeMeasureBuilder(
				this::addMeasure,
				new BaseMeasureBuilder("contributors.COUNT"),
				null);
	}

	/**
	 * Same pattern as withContributorsCount, with the fixed name update.TIMESTAMP.
	 */
	protected ICanStartBuildingMeasures.INativeMeasureBuilder withUpdateTimestamp() {
		return new SimpleNativeMeasureBuilder(
				this::addMeasure,
				new BaseMeasureBuilder("update.TIMESTAMP"),
				null);
	}

	/**
	 * Only the addMeasure sink is given here; the measure's name and settings all come from calls
	 * on the returned builder.
	 */
	protected ICanStartBuildingMeasures.IPreAggregatedMeasureBuilder withPreAggregatedMeasure() {
		return new SimplePreAggregatedMeasureBuilder(
				this::addMeasure);
	}

	/**
	 * Add given dimension to the result.
	 *
	 * @param description
	 * 		Description of the dimension to add.
	 *
	 * @return A new builder with the dimension.
	 */
	public SimpleCubeDescriptionBuilder<DescriptionT> addDimension(IAxisDimensionDescription description) {
		// This is the path used by dimension builders to add a finished dimension. Dimensions keep
		// the order in which they are added, and no name check is done here; duplicates are
		// rejected only when toDescription runs.
		return new SimpleCubeDescriptionBuilder<>(
				resultConsumer,
				id,
				aggregateProvider,
				dimensions.add(description),
				measures,
				copperCalculations,
				aggregationProcedures,
				drillthroughExecutor,
				queryExecutor,
				aggregatesContinuousQueryEngine,
				aggregatesCache,
				sharedContextValues,
				isAutoFactlessHierarchies,
				epochDimension,
				defaultMeasures,
				filters,
				dataCluster,
				isDefaultDrillthroughExecutor,
				isDefaultQueryExecutor,
				isDefaultAggregatesContinuousQueryEngine,
				isDefaultAggregatesCache,
				isDefaultAggregateProvider,
				isDefaultEpochDimension);
	}

	@Override
	public IAggregatesCacheDescriptionCompleteBuilder.AggregatesCacheDescriptionBuilder<DescriptionT> withAggregatesCache() {
		// The aggregates cache builder keeps this builder, so the cache it builds can be handed
		// back through the protected withAggregatesCache overload.
		return new ParentReferenceAggregatesCacheDefinitionBuilder<>(this);
	}

	/**
	 * @param description
	 * 		Description of the aggregate cache to build.
	 *
	 * @return New builder with an aggregate cache.
	 */
	protected SimpleCubeDescriptionBuilder<DescriptionT> withAggregatesCache(IAggregatesCacheDescription description) {
		// The guard runs when the finished cache description is applied, not when the cache
		// builder is opened by withAggregatesCache(). Opening the builder twice is allowed;
		// applying a second cache throws.
		this.ensureNoOptionalOverride(this.isDefaultAggregatesCache, "withAggregatesCache");
		return new SimpleCubeDescriptionBuilder<>(
				resultConsumer,
				id,
				aggregateProvider,
				dimensions,
				measures,
				copperCalculations,
				aggregationProcedures,
				drillthroughExecutor,
				queryExecutor,
				aggregatesContinuousQueryEngine,
				description,
				sharedContextValues,
				isAutoFactlessHierarchies,
				epochDimension,
				defaultMeasures,
				filters,
				dataCluster,
				isDefaultDrillthroughExecutor,
				isDefaultQueryExecutor,
				isDefaultAggregatesContinuousQueryEngine,
				false, // Aggregates cache has been explicitly set
				isDefaultAggregateProvider,
				isDefaultEpochDimension);
	}

	@Override
	public IDataCubeDescriptionBuilder asDataCube() {
		// The data cube builder wraps the cast parent; what it changes on the cube is decided
		// inside that builder.
		return new ParentReferenceDataCubeDescriptionBuilder(this.asActivePivotInstanceBuilder());
	}

	@Override
	public ICubeDescriptionBuilder.INamedCubeDescriptionBuilder withName(String newId) {
		// withName has no guard, so a later call simply replaces the id. Without it, the id stays
		// null from the public constructor and is passed as null to setId.
		return new DelegatingNamedCubeDescriptionBuilder(new SimpleCubeDescriptionBuilder<>(
				resultConsumer,
				newId,
				aggregateProvider,
				dimensions,
				measures,
				copperCalculations,
				aggregationProcedures,
				drillthroughExecutor,
				queryExecutor,
				aggregatesContinuousQueryEngine,
				aggregatesCache,
				sharedContextValues,
				isAutoFactlessHierarchies,
				epochDimension,
				defaultMeasures,
				filters,
				dataCluster,
				isDefaultDrillthroughExecutor,
				isDefaultQueryExecutor,
				isDefaultAggregatesContinuousQueryEngine,
				isDefaultAggregatesCache,
				isDefaultAggregateProvider,
				isDefaultEpochDimension)
				.asActivePivotInstanceBuilder());
	}

	/**
	 * Convert this builder into a {@link IActivePivotInstanceDescription}.
	 *
	 * @return The built activePivotInstance.
	 */
	protected IActivePivotInstanceDescription toDescription() {
		// A fresh ActivePivotDescription is created on each call. Nothing is cached, so the
		// builder can be built again, and each build gives independent description objects.
		final ActivePivotDescription pivotDesc = new ActivePivotDescription();

		// Ensure no dimension has the same name to avoid troubles
		ensureNoDuplicateName(dimensions.map(IAxisDimensionDescription::getName), "dimensions", "Cube ");

		// The axis dimensions are listed in the order they were added. Duplicate names have
		// already been rejected by the check just above, which throws IllegalArgumentException
		// before any of the description objects are filled.
		final AxisDimensionsDescription axisDimensionsDesc = new AxisDimensionsDescription(dimensions.toList());
		final MeasuresDescription measuresDesc = new MeasuresDescription();
		// The shared context value set is turned into a collection-library list and then into a
		// plain list for ContextValuesDescription.
		final ContextValuesDescription contextDesc = new ContextValuesDescription(sharedContextValues.toList().toList());

		// All measures are kept in one mixed list and split into the four description kinds here.
		// Each kind is collected by its own filterByClass pass over that list.
		measuresDesc.setNativeMeasures(measures.filterByClass(INativeMeasureDescription.class).toList());
		measuresDesc.setAggregatedMeasuresDescription(measures.filterByClass(IAggregatedMeasureDescription.class).toList());
		measuresDesc.setAdvancedAggregatedMeasuresDescription(measures.filterByClass(IAdvancedAggregatedMeasureDescription.class).toList());
		measuresDesc.setPostProcessorsDescription(measures.filterByClass(IPostProcessorDescription.class).toList());
		// The array is sized from the list, so the default empty list gives a zero-length array
		// rather than null.
		measuresDesc.setDefaultMeasures(defaultMeasures.toArray(new String[defaultMeasures.size()]));

		// Apply this configuration to the activePivotDescription
		pivotDesc.setAxisDimensions(axisDimensionsDesc);
		// The aggregate provider is the JUST_IN_TIME default unless withAggregateProvider replaced
		// it.
		pivotDesc.setAggregateProvider(aggregateProvider);
		pivotDesc.setMeasuresDescription(measuresDesc);
		// We want only explicit analysis aggregation procedures
		if (this.aggregationProcedures.isNotEmpty()) {
			// The setter is called only when at least one procedure was added explicitly. With
			// none, the pivot description's own value is left as it is.
			pivotDesc.setAggregationProcedures(this.aggregationProcedures.toList());
		}
		// The executors, engine, cache and epoch dimension are always set; each holds either its
		// default from the public constructor or the single explicit value its guard allowed.
		pivotDesc.setDrillthroughExecutor(this.drillthroughExecutor);
		pivotDesc.setQueryExecutor(this.queryExecutor);
		pivotDesc.setAggregatesCacheDescription(this.aggregatesCache);
		pivotDesc.setSharedContexts(contextDesc);
		pivotDesc.setAggregatesContinuousQueryEngine(this.aggregatesContinuousQueryEngine);
		pivotDesc.setAutoFactlessHierarchies(this.isAutoFactlessHierarchies);
		pivotDesc.setEpochDimensionDescription(this.epochDimension);
		// The copper consumer is passed on as is and is null if withCopperCalculations was never
		// called.
		pivotDesc.setCopperCalculations(copperCalculations);

		// Wrap the pivot description into an instance description
		final IActivePivotInstanceDescription instanceDesc = new ActivePivotInstanceDescription();
		// The id is null unless withName was called on this chain.
		instanceDesc.setId(this.id);
		instanceDesc.setActivePivotDescription(pivotDesc);
		// filters is null unless withFilter was called, and is then passed as null.
		instanceDesc.setFilterDescription(filters);
		// The data cluster is set only when present. Every with method here forwards it unchanged,
		// and the public constructor passes null, so a non-null value can only come through the
		// protected constructor.
		if (dataCluster != null) {
			instanceDesc.setClusterDefinition(dataCluster);
		}

		return instanceDesc;
	}

	/**
	 * Builds the description and hands it to the result consumer.
	 */
	@Override
	public DescriptionT build() {
		// Failures in toDescription, such as duplicate dimension names, surface here before
		// resultConsumer is called. Each call builds a new description and runs the consumer
		// again.
		return this.resultConsumer.apply(this.toDescription());
	}

	@Override
	public IBuildableAggregateProviderDescriptionBuilder.AggregateProviderBuilder<DescriptionT> withAggregateProvider() {
		// The guard runs before the provider builder is even returned, so a second call on a
		// builder whose provider is already explicit fails immediately. The sub-builder starts
		// from the JUST_IN_TIME type with an empty list, an empty map and two null values, and
		// keeps this builder for its return.
		this.ensureNoOptionalOverride(this.isDefaultAggregateProvider, "withAggregateProvider");
		return new ParentReferenceAggregateProviderDefinitionBuilder<>(
				this,
				"JUST_IN_TIME",
				Empty.list(),
				Empty.map(),
				null,
				null
		);
	}

	@Override
	public SimpleCubeDescriptionBuilder<DescriptionT> withAggregateProvider(IAggregateProviderDefinition definition) {
		// This overload and the no-argument one share the isDefaultAggregateProvider flag, so only
		// one of them can take effect on a given chain.
		this.ensureNoOptionalOverride(this.isDefaultAggregateProvider, "withAggregateProvider");
		return new SimpleCubeDescriptionBuilder<>(
				resultConsumer,
				id,
				definition,
				dimensions,
				measures,
				copperCalculations,
				aggregationProcedures,
				drillthroughExecutor,
				queryExecutor,
				aggregatesContinuousQueryEngine,
				aggregatesCache,
				sharedContextValues,
				isAutoFactlessHierarchies,
				epochDimension,
				defaultMeasures,
				filters,
				dataCluster,
				isDefaultDrillthroughExecutor,
				isDefaultQueryExecutor,
				isDefaultAggregatesContinuousQueryEngine,
				isDefaultAggregatesCache,
				false, // Aggregate provider has been explicitly set
				isDefaultEpochDimension);
	}

	@Override
	public IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withDrillthroughExecutor() {
		// The guard is checked when the plugin builder is opened. The new cube builder is created
		// only when the plugin builder delivers its description to this lambda, which copies the
		// fields of this builder as they are now.
		this.ensureNoOptionalOverride(this.isDefaultDrillthroughExecutor, "withDrillthroughExecutor");
		return new ResultConsumerPluginDescriptionBuilder<>(newDrillthroughExecutorDescription -> new SimpleCubeDescriptionBuilder<>(
				resultConsumer,
				id,
				aggregateProvider,
				dimensions,
				measures,
				copperCalculations,
				aggregationProcedures,
				newDrillthroughExecutorDescription,
				this.queryExecutor,
				aggregatesContinuousQueryEngine,
				aggregatesCache,
				sharedContextValues,
				isAutoFactlessHierarchies,
				epochDimension,
				defaultMeasures,
				filters,
				dataCluster,
				false, // Drillthrough executor has been explicitly set
				isDefaultQueryExecutor,
				isDefaultAggregatesContinuousQueryEngine,
				isDefaultAggregatesCache,
				isDefaultAggregateProvider,
				isDefaultEpochDimension));
	}

	@Override
	public IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withQueryExecutor() {
		// Same two-stage pattern as withDrillthroughExecutor, this time replacing the query
		// executor and clearing isDefaultQueryExecutor.
		this.ensureNoOptionalOverride(this.isDefaultQueryExecutor, "withQueryExecutor");
		return new ResultConsumerPluginDescriptionBuilder<>(newQueryExecutorDescription -> new SimpleCubeDescriptionBuilder<>(
				resultConsumer,
				id,
				aggregateProvider,
				dimensions,
				measures,
				copperCalculations,
				aggregationProcedures,
				drillthroughExecutor,
				newQueryExecutorDescription,
				aggregatesContinuousQueryEngine,
				aggregatesCache,
				sharedContextValues,
				isAutoFactlessHierarchies,
				epochDimension,
				defaultMeasures,
				filters,
				dataCluster,
				isDefaultDrillthroughExecutor,
				false, // Query executor has been explicitly set
				isDefaultAggregatesContinuousQueryEngine,
				isDefaultAggregatesCache,
				isDefaultAggregateProvider,
				isDefaultEpochDimension));
	}

	@Override
	public IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withAggregatesContinuousQueryEngine() {
		// Same two-stage pattern, replacing the aggregates continuous query engine and clearing
		// its flag in the copy.
		this.ensureNoOptionalOverride(this.isDefaultAggregatesContinuousQueryEngine, "withAggregatesContinuousQueryEngine");
		return new ResultConsumerPluginDescriptionBuilder<>(newAggregatesContinuousQueryEngineDescription -> new SimpleCubeDescriptionBuilder<>(
				resultConsumer,
				id,
				aggregateProvider,
				dimensions,
				measures,
				copperCalculations,
				aggregationProcedures,
				drillthroughExecutor,
				queryExecutor,
				newAggregatesContinuousQueryEngineDescription,
				aggregatesCache,
				sharedContextValues,
				isAutoFactlessHierarchies,
				epochDimension,
				defaultMeasures,
				filters,
				dataCluster,
				isDefaultDrillthroughExecutor,
				isDefaultQueryExecutor,
				false, // Aggregates continuous query engine has been explicitly set
				isDefaultAggregatesCache,
				isDefaultAggregateProvider,
				isDefaultEpochDimension));
	}

	@Override
	public ICanBuildCubeDescription<DescriptionT> withoutAutoFactlessHierarchies() {
		// The setting's own value serves as its flag: it starts true, the first call passes and
		// the copy stores false, so a second call on that copy throws.
		this.ensureNoOptionalOverride(this.isAutoFactlessHierarchies, "withoutAutoFactlessHierarchies");
		return new SimpleCubeDescriptionBuilder<>(
				resultConsumer,
				id,
				aggregateProvider,
				dimensions,
				measures,
				copperCalculations,
				aggregationProcedures,
				drillthroughExecutor,
				queryExecutor,
				aggregatesContinuousQueryEngine,
				aggregatesCache,
				sharedContextValues,
				false,
				epochDimension,
				defaultMeasures,
				filters,
				dataCluster,
				isDefaultDrillthroughExecutor,
				isDefaultQueryExecutor,
				isDefaultAggregatesContinuousQueryEngine,
				isDefaultAggregatesCache,
				isDefaultAggregateProvider,
				isDefaultEpochDimension);
	}

	@Override
	public ICanBuildCubeDescription<DescriptionT> withSharedContextValue(IContextValue value) {
		// There is no guard; each call adds one value to the shared context set, so any number of
		// values can be added.
		return new SimpleCubeDescriptionBuilder<>(
				resultConsumer,
				id,
				aggregateProvider,
				dimensions,
				measures,
				copperCalculations,
				aggregationProcedures,
				drillthroughExecutor,
				queryExecutor,
				aggregatesContinuousQueryEngine,
				aggregatesCache,
				sharedContextValues.add(value),
				isAutoFactlessHierarchies,
				epochDimension,
				defaultMeasures,
				filters,
				dataCluster,
				isDefaultDrillthroughExecutor,
				isDefaultQueryExecutor,
				isDefaultAggregatesContinuousQueryEngine,
				isDefaultAggregatesCache,
				isDefaultAggregateProvider,
				isDefaultEpochDimension);
	}

	@Override
	public ICanBuildCubeDescription<DescriptionT> withSharedContextValues(IContextValue... values) {
		// The values are folded through withSharedContextValue in argument order. With no
		// arguments the loop does not run and this same builder is returned.
		ICanBuildCubeDescription<DescriptionT> builder = this;
		for (IContextValue value : values) {
			builder = builder.withSharedContextValue(value);
		}

		return builder;
	}

	@Override
	public ICanStartBuildingMdxContext.IMdxContextBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedMdxContext() {
		// The MDX context builder's result is fed to withSharedContextValue, so finishing it
		// yields a new cube builder that includes that context value.
		return new ResultConsumerMdxContextBuilder<>(this::withSharedContextValue);
	}

	@Override
	public ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedDrillthroughProperties() {
		// Same pattern for drillthrough properties: the finished value is added as one shared
		// context value.
		return new ResultConsumerDrillthroughPropertiesBuilder<>(this::withSharedContextValue);
	}

	@Override
	public ICanStartBuildingSubCubeProperties.IEmptyBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedSubCubeProperties() {
		// Same pattern for sub-cube properties, again ending in withSharedContextValue.
		return new ResultConsumerSubCubePropertiesBuilder<>(this::withSharedContextValue);
	}

	@Override
	public ICanBuildCubeDescription<IActivePivotInstanceDescription> withFilter(ICondition condition) {
		// DEFAULT_FILTER is null, so Objects.equals is true only while no filter is set. The
		// condition is wrapped in a new FilterDescription, and the copy is returned through the
		// cast, typed for IActivePivotInstanceDescription rather than DescriptionT.
		this.ensureNoOptionalOverride(Objects.equals(this.filters, DEFAULT_FILTER), "withFilter");
		return new SimpleCubeDescriptionBuilder<>(
				resultConsumer,
				id,
				aggregateProvider,
				dimensions,
				measures,
				copperCalculations,
				aggregationProcedures,
				drillthroughExecutor,
				queryExecutor,
				aggregatesContinuousQueryEngine,
				aggregatesCache,
				sharedContextValues,
				isAutoFactlessHierarchies,
				epochDimension,
				defaultMeasures,
				new FilterDescription(condition),
				dataCluster,
				isDefaultDrillthroughExecutor,
				isDefaultQueryExecutor,
				isDefaultAggregatesContinuousQueryEngine,
				isDefaultAggregatesCache,
				isDefaultAggregateProvider,
				isDefaultEpochDimension)
				.asActivePivotInstanceBuilder();
	}

	@Override
	public ICanBuildCubeDescription<DescriptionT> withDefaultMeasures(String... defaultMeasures) {
		// The check compares by equals against the empty default list, not by reference. Whether a
		// later call is accepted after withDefaultMeasures() with no arguments therefore depends
		// on how Immutable.list and Empty.list compare. The given names are stored in argument
		// order.
		this.ensureNoOptionalOverride(Objects.equals(this.defaultMeasures, DEFAULT_DEFAULT_MEASURES), "withDefaultMeasures");
		return new SimpleCubeDescriptionBuilder<>(
				resultConsumer,
				id,
				aggregateProvider,
				dimensions,
				measures,
				copperCalculations,
				aggregationProcedures,
				drillthroughExecutor,
				queryExecutor,
				aggregatesContinuousQueryEngine,
				aggregatesCache,
				sharedContextValues,
				isAutoFactlessHierarchies,
				epochDimension,
				Immutable.list(defaultMeasures),
				filters,
				dataCluster,
				isDefaultDrillthroughExecutor,
				isDefaultQueryExecutor,
				isDefaultAggregatesContinuousQueryEngine,
				isDefaultAggregatesCache,
				isDefaultAggregateProvider,
				isDefaultEpochDimension);
	}

	/**
	 * Ensures that a set of names contains only unique values.
	 *
	 * @param names
	 * 		Names.
	 * @param itemErrorPrefix
	 * 		Prefix to place where the collision happen.
	 * @param parentToString
	 * 		Simple parent name/id of the set of names.
	 *
	 * @throws IllegalArgumentException
	 * 		There is a naming collision.
	 */
	public static void ensureNoDuplicateName(ImmutableCollection<String> names, String itemErrorPrefix, String parentToString)
			throws IllegalArgumentException {
		// Names seen so far are kept here. Set.add returns false for a name already present, which
		// is how the second occurrence is detected.
		final Set<String> collisionDetector = new HashSet<>();

		names.forEach(name -> {
			// The exception is thrown at the first repeat, so later duplicates are not reported.
			// For names [a, b, a] with the arguments used by toDescription, the third element
			// throws with a message that begins "Cube  contains two dimensions with the same name:
			// a". The double space comes from "Cube " followed by " contains".
			if (!collisionDetector.add(name)) {
				throw new IllegalArgumentException(parentToString
						+ " contains two "
						+ itemErrorPrefix
						+ " with the same name: "
						+ name
						+ ". This is forbidden as all "
						+ itemErrorPrefix
						+ " are supposed to have a unique name.");
			}
		});
	}

	/**
	 * Join the specified parameter to produce a string representation compatible with
	 * property "measure groups".
	 *
	 * @param values
	 * 		Values of the measure groups.
	 *
	 * @return Name of the group of measures.
	 */
	public static String joinMeasureGroups(String... values) {
		// The values are joined with "," as the separator. The first argument turns a value into
		// the error message stating that a measure group name must not contain a comma, since the
		// comma is the separator required by XMLA.
		return QfsStrings.join(
				value -> {
					// Only the offending value is put into the message, so the text names the
					// group that contains the comma.
					return "The measure group '" + value + "' should not contain a comma in its name"
							+ " since this is the separator enforced by XMLA.";
				},
				",",
				values);
	}
}
