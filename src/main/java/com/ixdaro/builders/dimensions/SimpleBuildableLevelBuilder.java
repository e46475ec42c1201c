/*
 * Builds one hierarchy level as an immutable value and hands it to the parent hierarchy builder.
 * Each with* or add* call returns a new builder that copies every field and changes one, so
 * earlier instances stay as they were. Level state builds up in the properties map, the comparator
 * builder and the member property list. Any call that leaves the level's scope first runs end(),
 * which turns that state into an AxisLevelDescription and adds it through parent.addLevel, then
 * forwards the call to the returned parent builder. A level is therefore recorded only once such a
 * call is made on it.
 */
package com.ixdaro.builders.dimensions;

import com.ixdaro.collections.ImmutableList;
import com.ixdaro.collections.ImmutableMap;
import com.ixdaro.collections.impl.Immutable;
import com.ixdaro.desc.build.IAggregatesCacheDescriptionCompleteBuilder;
import com.ixdaro.desc.build.IBuildableAggregateProviderDescriptionBuilder;
import com.ixdaro.desc.build.ICanBuildCommonCubeDescription;
import com.ixdaro.desc.build.ICanBuildCubeDescription;
import com.ixdaro.desc.build.IPluginDescriptionBuilder;
import com.ixdaro.desc.build.dimensions.IAnalysisHierarchyBuilder;
import com.ixdaro.desc.build.dimensions.IBuildablePropertyInfoBuilder;
import com.ixdaro.desc.build.dimensions.ICanBuildHierarchyBuilder;
import com.ixdaro.desc.build.dimensions.ICanStartBuildingDimensions;
import com.ixdaro.desc.build.dimensions.ICanStartBuildingLevel;
import com.ixdaro.desc.build.dimensions.IDimensionBuilder;
import com.ixdaro.desc.build.dimensions.IEpochDimensionBuilder;
import com.ixdaro.desc.build.dimensions.IHierarchyBuilder;
import com.ixdaro.desc.build.distributed.IDataCubeDescriptionBuilder;
import com.syvirel.biz.pivot.context.ICanStartBuildingMdxContext;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.drillthrough.ICanStartBuildingDrillthroughProperties;
import com.syvirel.biz.pivot.context.subcube.ICanStartBuildingSubCubeProperties;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;
import com.syvirel.biz.pivot.definitions.IAggregateProviderDefinition;
import com.syvirel.biz.pivot.definitions.IAxisLevelDescription;
import com.syvirel.biz.pivot.definitions.IComparatorDescription;
import com.syvirel.biz.pivot.definitions.impl.AxisLevelDescription;
import com.syvirel.fwk.IPropertyInfo;
import com.syvirel.fwk.filtering.ICondition;

import java.util.function.Function;

/**
 * Builder to construct a level with comparator and formatter
 */
class SimpleBuildableLevelBuilder implements ICanStartBuildingLevel.ICanBuildLevelBuilder {

	/** Reference to the "parent" object */
	protected final DelegatingBuildableHierarchyBuilder parent;
	/** Name of the level */
	protected final String name;
	/** Selection field of the level */
	protected final String selectionField;
	/** Type of the level */
	protected final ILevelInfo.LevelType type;
	/** Level properties */
	protected final ImmutableMap<String, Object> properties;
	/** Level comparator builder */
	protected final AllAlternativesComparatorBuilder comparator;
	/** Level member properties */
	protected final ImmutableList<IPropertyInfo> memberProperties;
	/** Formatter of the level */
	protected final String formatter;


	/**
	 * Main Constructor
	 *
	 * @param parent       Reference to the "parent" object
	 * @param name         Name of the level
	 * @param selectionField  Selection field of the level
	 * @param type         Type of the level
	 * @param formatter    Formatter of the level
	 * @param properties   Level properties
	 * @param comparator   Level comparator builder
	 * @param memberProperties Level member properties
	 */
	public SimpleBuildableLevelBuilder(DelegatingBuildableHierarchyBuilder parent, String name
			, String selectionField, ILevelInfo.LevelType type, String formatter,
			ImmutableMap<String, Object> properties, AllAlternativesComparatorBuilder comparator,
			ImmutableList<IPropertyInfo> memberProperties) {
		// Stores the references as passed, with no checks. Builders derived through with* share
		// the unchanged collections, so they depend on put and add returning new collections, as
		// the with* methods use them.
		this.parent = parent;
		this.name = name;
		this.selectionField = selectionField;
		this.type = type;
		this.formatter = formatter;
		this.properties = properties;
		this.comparator = comparator;
		this.memberProperties = memberProperties;
	}

	/** @return An equivalent {@link IAxisLevelDescription} */
	protected IAxisLevelDescription toAxisLevelDescription() {
		// The constructor already receives the selection field, and the level type and the
		// remaining settings are applied one by one through setters.
		final IAxisLevelDescription desc = new AxisLevelDescription(name, selectionField);
		desc.setLevelType(type);
		desc.setSelectionField(selectionField);
		// An empty map is skipped, so the description keeps whatever properties
		// AxisLevelDescription starts with instead of an empty set.
		if (properties.isNotEmpty()) {
			desc.setProperties(properties.toProperties());
		}
		// Set unconditionally, so a null formatter is passed through as null.
		desc.setFormatter(formatter);
		// The comparator builder is converted on every call, so each end() produces a fresh
		// comparator description from the current alternatives.
		desc.setComparator(comparator.toDescription());
		// The immutable list is turned into a plain list, because that is the form the description
		// setter takes.
		desc.setMemberProperties(memberProperties.toList());
		return desc;
	}

	/**
	 * Adds the described level to {@link #parent}.
	 * 
	 * @return The parent builder with this level added
	 */
	protected DelegatingBuildableHierarchyBuilder end() {
		// Every method that leaves the level scope goes through here, so each such call appends
		// this level's description to the parent it holds.
		return parent.addLevel(toAxisLevelDescription());
	}

	/**
	 * The level stays open and only the properties map changes, so further level settings can
	 * still be chained.
	 */
	@Override
	public SimpleBuildableLevelBuilder withLevelProperty(String key, Object value) {
		return new SimpleBuildableLevelBuilder(parent, name, selectionField, type, formatter
				, properties.put(key, value), comparator, memberProperties);
	}

	/**
	 * The given value replaces the selection field, not the level name.
	 */
	@Override
	public SimpleBuildableLevelBuilder withPropertyName(String newPropertyName) {
		return new SimpleBuildableLevelBuilder(parent, name, newPropertyName, type, formatter
				, properties, comparator, memberProperties);
	}
	
	@Override
	public SimpleBuildableLevelBuilder withType(ILevelInfo.LevelType newType) {
		return new SimpleBuildableLevelBuilder(parent, name, selectionField, newType, formatter
				, properties, comparator, memberProperties);
	}

	@Override
	public SimpleBuildableLevelBuilder withFormatter(String newFormatter) {
		return new SimpleBuildableLevelBuilder(parent, name, selectionField, type, newFormatter
				, properties, comparator, memberProperties);
	}
	
	/**
	 * Replaces the whole list, discarding any member properties added earlier through
	 * addMemberProperty. With no arguments, the level ends up with an empty list.
	 */
	@Override
	public SimpleBuildableLevelBuilder withMemberProperties(IPropertyInfo... newMemberProperties) {
		return new SimpleBuildableLevelBuilder(parent, name, selectionField, type, formatter
				, properties, comparator, Immutable.list(newMemberProperties));
	}

	/**
	 * The nested builder receives this instance's addMemberProperty as its result consumer. When
	 * it completes, it yields a copy of this builder with one more member property, and the level
	 * stays open.
	 */
	@Override
	public IBuildablePropertyInfoBuilder.IPropertyInfoBuilder<ICanStartBuildingLevel.ICanBuildLevelBuilder> withMemberProperty() {
		return new ResultConsumerPropertyInfoBuilder<>(this::addMemberProperty);
	}

	/**
	 * Appends to the existing list rather than replacing it, so repeated calls add one member
	 * property each.
	 */
	public SimpleBuildableLevelBuilder addMemberProperty(IPropertyInfo propertyInfo) {
		return new SimpleBuildableLevelBuilder(parent, name, selectionField, type, formatter
				, properties, comparator, memberProperties.add(propertyInfo));
	}

	/**
	 * From here on, navigation methods close this level first and then delegate to the parent
	 * builder.
	 */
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

	/**
	 * Adds this level to the parent, then starts the next level in the same hierarchy chain. For
	 * example, withLevel("Year", "y").withLevel("Month", "m") records Year before Month is begun.
	 */
	@Override
	public SimpleBuildableLevelBuilder withLevel(String name, String selectionField) {
		return end().withLevel(name, selectionField);
	}

	@Override
	public IDimensionBuilder withDimension(String name) {
		return end().withDimension(name);
	}

	@Override
	public ICanBuildCubeDescription<IActivePivotInstanceDescription> withDimensions(
			ICanStartBuildingDimensions.DimensionsAdder builderFunction) {
		return end().withDimensions(builderFunction);
	}

	@Override
	public IEpochDimensionBuilder<IActivePivotInstanceDescription> withEpochDimension() {
		return end().withEpochDimension();
	}

	@Override
	public ICanBuildHierarchyBuilder withinFolder(String folder) {
		return end().withinFolder(folder);
	}

	@Override
	public ICanBuildHierarchyBuilder asDefaultHierarchy() {
		return end().asDefaultHierarchy();
	}

	/**
	 * Does not call end(), so the level stays open. Passing true returns this builder unchanged,
	 * and passing false always throws.
	 */
	@Override
	public ICanBuildHierarchyBuilder isVisible(boolean visibility) {
		if (!visibility) {
			throw new IllegalArgumentException("Levels cannot be hidden. Only hierarchies and dimensions can be hidden, to do this move the call to .hidden just after the hierarchy or dimension creation.");
		}
		return this;
	}

	/**
	 * Closes the level and then builds the whole cube description through the parent chain.
	 */
	@Override
	public IActivePivotInstanceDescription build() {
		return end().build();
	}

	@Override
	public IBuildableAggregateProviderDescriptionBuilder.AggregateProviderBuilder<IActivePivotInstanceDescription> withAggregateProvider() {
		return end().withAggregateProvider();
	}

	@Override
	public ICanBuildCubeDescription<IActivePivotInstanceDescription> withAggregateProvider(
			IAggregateProviderDefinition definition) {
		return end().withAggregateProvider(definition);
	}

	@Override
	public IPluginDescriptionBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withDrillthroughExecutor() {
		return end().withDrillthroughExecutor();
	}

	@Override
	public IPluginDescriptionBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withQueryExecutor() {
		return end().withQueryExecutor();
	}

	@Override
	public IAggregatesCacheDescriptionCompleteBuilder.AggregatesCacheDescriptionBuilder<IActivePivotInstanceDescription> withAggregatesCache() {
		return end().withAggregatesCache();
	}

	@Override
	public IPluginDescriptionBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withAggregatesContinuousQueryEngine() {
		return end().withAggregatesContinuousQueryEngine();
	}

	@Override
	public ICanBuildCubeDescription<IActivePivotInstanceDescription> withoutAutoFactlessHierarchies() {
		return end().withoutAutoFactlessHierarchies();
	}

	@Override
	public ICanBuildCubeDescription<IActivePivotInstanceDescription> withDefaultMeasures(
			String... measures) {
		return end().withDefaultMeasures(measures);
	}

	@Override
	public IDataCubeDescriptionBuilder asDataCube() {
		return end().asDataCube();
	}

	@Override
	public ICanBuildCommonCubeDescription<IActivePivotInstanceDescription> withAggregationProcedures(
			Function<ICanBuildCommonCubeDescription.IAggregationProceduresBuilder, ICanBuildCommonCubeDescription.IAggregationProceduresBuilder> builderConsumer) {
		return end().withAggregationProcedures(builderConsumer);
	}

	@Override
	public ICanBuildCubeDescription<IActivePivotInstanceDescription> withSharedContextValue(
			IContextValue value) {
		return end().withSharedContextValue(value);
	}

	@Override
	public ICanBuildCubeDescription<IActivePivotInstanceDescription> withSharedContextValues(
			IContextValue... values) {
		return end().withSharedContextValues(values);
	}

	@Override
	public ICanStartBuildingMdxContext.IMdxContextBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withSharedMdxContext() {
		return end().withSharedMdxContext();
	}

	@Override
	public ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withSharedDrillthroughProperties() {
		return end().withSharedDrillthroughProperties();
	}

	@Override
	public ICanStartBuildingSubCubeProperties.IEmptyBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withSharedSubCubeProperties() {
		return end().withSharedSubCubeProperties();
	}

	@Override
	public ICanBuildCubeDescription<IActivePivotInstanceDescription> withFilter(ICondition condition) {
		return end().withFilter(condition);
	}

	/**
	 * All comparator methods delegate the change to AllAlternativesComparatorBuilder and keep the
	 * rest of the level state unchanged.
	 */
	@Override
	public SimpleBuildableLevelBuilder withComparator(IComparatorDescription newComparator) {
		return new SimpleBuildableLevelBuilder(parent, name, selectionField, type, formatter
				, properties, comparator.withComparator(newComparator), memberProperties);
	}

	@Override
	public SimpleBuildableLevelBuilder withComparator(String pluginKey) {
		return new SimpleBuildableLevelBuilder(parent, name, selectionField, type, formatter
				, properties, comparator.withComparator(pluginKey), memberProperties);
	}

	/**
	 * The values are passed on to the comparator builder as given, for it to place at the start of
	 * the order.
	 */
	@Override
	public SimpleBuildableLevelBuilder withFirstObjects(Object... firstObject) {
		return new SimpleBuildableLevelBuilder(parent, name, selectionField, type, formatter
				, properties, comparator.withFirstObjects(firstObject), memberProperties);
	}
	
	@Override
	public SimpleBuildableLevelBuilder withLastObjects(Object... lastObjects) {
		return new SimpleBuildableLevelBuilder(parent, name, selectionField, type, formatter
				, properties, comparator.withLastObjects(lastObjects), memberProperties);
	}

	/**
	 * The parameter shadows the field. this.name keeps the level name, while the parameter name
	 * goes to the comparator builder.
	 */
	@Override
	public SimpleBuildableLevelBuilder withComparatorOrder(String name, Object... values)
			throws IllegalArgumentException {
		return new SimpleBuildableLevelBuilder(parent, this.name, selectionField, type, formatter
				, properties, comparator.withComparatorOrder(name, values), memberProperties);
	}
}
