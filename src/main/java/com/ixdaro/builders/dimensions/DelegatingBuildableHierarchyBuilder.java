/*
 * Builds one cube hierarchy in a fluent chain. A SimpleHierarchyBuilder holds the hierarchy
 * settings, and this class carries the levels collected so far. Each setting call and addLevel
 * return a new builder, so an earlier builder value keeps its own delegate and level list. Any
 * call that belongs to a later stage first runs end(), which turns the delegate and levels into a
 * hierarchy description and passes it to the parent dimension builder. Calls that work on the
 * whole cube chain a second end() to leave the dimension as well.
 */
package com.ixdaro.builders.dimensions;

import com.ixdaro.builders.SimpleCubeDescriptionBuilder;
import com.ixdaro.collections.ImmutableList;
import com.ixdaro.desc.build.IAggregatesCacheDescriptionCompleteBuilder;
import com.ixdaro.desc.build.IBuildableAggregateProviderDescriptionBuilder;
import com.ixdaro.desc.build.ICanBuildCommonCubeDescription;
import com.ixdaro.desc.build.ICanBuildCubeDescription;
import com.ixdaro.desc.build.IPluginDescriptionBuilder;
import com.ixdaro.desc.build.dimensions.IAnalysisHierarchyBuilder;
import com.ixdaro.desc.build.dimensions.ICanBuildHierarchyBuilder;
import com.ixdaro.desc.build.dimensions.ICanStartBuildingDimensions;
import com.ixdaro.desc.build.dimensions.IDimensionBuilder;
import com.ixdaro.desc.build.dimensions.IEpochDimensionBuilder;
import com.ixdaro.desc.build.dimensions.IHierarchyBuilder;
import com.ixdaro.desc.build.distributed.IDataCubeDescriptionBuilder;
import com.syvirel.biz.pivot.context.ICanStartBuildingMdxContext;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.drillthrough.ICanStartBuildingDrillthroughProperties;
import com.syvirel.biz.pivot.context.subcube.ICanStartBuildingSubCubeProperties;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;
import com.syvirel.biz.pivot.definitions.IAggregateProviderDefinition;
import com.syvirel.biz.pivot.definitions.IAxisLevelDescription;
import com.syvirel.biz.pivot.definitions.IHierarchyDescription;
import com.syvirel.biz.pivot.definitions.impl.AHierarchyDescription;
import com.syvirel.biz.pivot.definitions.impl.AnalysisHierarchyDescription;
import com.syvirel.fwk.filtering.ICondition;

import java.util.function.Function;

/**
 * Hierarchy builder that accumulates level descriptions and delegates the rest of the hierarchy settings to a {@link SimpleHierarchyBuilder}.
 */
class DelegatingBuildableHierarchyBuilder implements ICanBuildHierarchyBuilder {
  
  /**
   * Supplies the description stub, hierarchy name, parent dimension builder and aggregation
   * procedure description; the setting methods wrap whatever the delegate's matching method
   * returns.
   */
  protected final SimpleHierarchyBuilder delegate;

  /**
   * Levels in the order they were added. Duplicate names are checked only when the description is
   * built, not when a level is appended.
   */
  protected final ImmutableList<IAxisLevelDescription> levels;

  public DelegatingBuildableHierarchyBuilder(SimpleHierarchyBuilder delegate, ImmutableList<IAxisLevelDescription> levels) {
    this.delegate = delegate;
    this.levels = levels;
  }

  /**
   * Starts from the delegate's stub. When the stub has a non-null "storeName" property, a new
   * AnalysisHierarchyDescription with plugin key "Axis" replaces it, copying only name,
   * all-members flag, visibility, default flag, properties, default members and folder. Otherwise
   * the stub itself receives the levels. Both branches run the duplicate level-name check before
   * any level is added.
   */
  protected IHierarchyDescription toHierarchyDescription() {
    final IHierarchyDescription desc = delegate.createDescriptionStub();
    // The property map is tested for null first, so a stub without properties takes the plain
    // branch instead of failing on get.
    if (desc.getProperties() != null && desc.getProperties().get("storeName") != null) {
      final AHierarchyDescription res = new AnalysisHierarchyDescription("Axis", desc.getName(), desc.isAllMembersEnabled());
      res.setVisible(desc.isVisible());
      res.setDefaultHierarchy(desc.isDefaultHierarchy());
      res.setProperties(desc.getProperties());
      res.setDefaultMembers(desc.getDefaultMembers());
      res.setFolder(desc.getFolder());
      // For example, levels Year, Month, Year pass the name list [Year, Month, Year] to the check,
      // with context "Hierarchy " plus the hierarchy name.
      SimpleCubeDescriptionBuilder.ensureNoDuplicateName(
              levels.map(IAxisLevelDescription::getLevelName),
              "levels",
              "Hierarchy " + delegate.hierarchyName);

      levels.forEach(res::addLevel);
      return res;
    } else{
      SimpleCubeDescriptionBuilder.ensureNoDuplicateName(
              levels.map(IAxisLevelDescription::getLevelName),
              "levels",
              "Hierarchy " + delegate.hierarchyName);
      levels.forEach(desc::addLevel);
      return desc;
    }
  }

  /**
   * Closes the hierarchy: builds its description and hands it, with the delegate's aggregation
   * procedure description, to the parent's addHierarchy. Each stage-leaving method below calls
   * this again, so each such call builds a fresh description from the current delegate and levels.
   */
  protected SimpleDimensionBuilder end() {
    return delegate.parent.addHierarchy(toHierarchyDescription(), delegate.getAggregationProcedureDescription());
  }

  @Override
  public DelegatingBuildableHierarchyBuilder withinFolder(String folder){
    // Setting methods keep the collected levels and wrap the delegate's updated builder, so the
    // chain stays at hierarchy level.
    return new DelegatingBuildableHierarchyBuilder(delegate.withinFolder(folder), levels);
  }

  @Override
  public SimpleBuildableLevelBuilder withLevel(String name, String selectionField){
    // The new level gets this builder as its parent, the shared defaults for type, formatter,
    // properties and member properties, and its own comparator builder. When that level is
    // finished, its chain calls addLevel here.
    return new SimpleBuildableLevelBuilder(this, name, selectionField, SimpleCubeDescriptionBuilder.DEFAULT_LEVEL_TYPE, SimpleCubeDescriptionBuilder.DEFAULT_LEVEL_FORMATTER, SimpleCubeDescriptionBuilder.DEFAULT_PROPERTIES, new AllAlternativesComparatorBuilder(), SimpleCubeDescriptionBuilder.DEFAULT_MEMBER_PROPERTIES);
  }

  @Override
  public IDimensionBuilder withDimension(String name){
    // First end() closes this hierarchy into its dimension. The second calls the dimension
    // builder's end, and the new dimension is requested from what that returns.
    return end().end().withDimension(name);
  }

  @Override
  public IEpochDimensionBuilder<IActivePivotInstanceDescription> withEpochDimension() {
    return end().end().withEpochDimension();
  }

  @Override
  public IHierarchyBuilder withHierarchy(String name) {
    // A sibling hierarchy needs only one end(), because the next hierarchy is started on the
    // dimension builder it returns.
    return end().withHierarchy(name);
  }

  @Override
  public IAnalysisHierarchyBuilder withAnalysisHierarchy(String pluginKey){
    return end().withAnalysisHierarchy(pluginKey);
  }

  @Override
  public IAnalysisHierarchyBuilder withAnalysisHierarchy(String hierarchyName, String pluginKey){
    return end().withAnalysisHierarchy(hierarchyName, pluginKey);
  }

  @Override
  public DelegatingBuildableHierarchyBuilder asDefaultHierarchy(){
    return new DelegatingBuildableHierarchyBuilder(delegate.asDefaultHierarchy(), levels);
  }

  @Override
  public ICanBuildHierarchyBuilder isVisible(boolean visible){
    return new DelegatingBuildableHierarchyBuilder(delegate.isVisible(visible), levels);
  }

  public DelegatingBuildableHierarchyBuilder addLevel(IAxisLevelDescription description){
    // Returns a new builder with the same delegate and the list returned by add.
    return new DelegatingBuildableHierarchyBuilder(delegate, levels.add(description));
  }

  @Override
  public IActivePivotInstanceDescription build() {
    // Full exit: hierarchy, then dimension, then the build call on what the second end() returns.
    return end().end().build();
  }

  @Override
  public ICanBuildCommonCubeDescription<IActivePivotInstanceDescription> withAggregationProcedures(Function<ICanBuildCommonCubeDescription.IAggregationProceduresBuilder, ICanBuildCommonCubeDescription.IAggregationProceduresBuilder> builderConsumer) {
    return end().end().withAggregationProcedures(builderConsumer);
  }

  @Override
  public IBuildableAggregateProviderDescriptionBuilder.AggregateProviderBuilder<IActivePivotInstanceDescription> withAggregateProvider() {
    // The remaining cube options need only one end() and are called on the dimension builder it
    // returns. Like build, withAggregationProcedures, withEpochDimension and withDimensions chain
    // two.
    return end().withAggregateProvider();
  }

  @Override
  public ICanBuildCubeDescription<IActivePivotInstanceDescription> withAggregateProvider(IAggregateProviderDefinition definition) {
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
  public IPluginDescriptionBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withAggregatesContinuousQueryEngine() {
    return end().withAggregatesContinuousQueryEngine();
  }

  @Override
  public IAggregatesCacheDescriptionCompleteBuilder.AggregatesCacheDescriptionBuilder<IActivePivotInstanceDescription> withAggregatesCache() {
    return end().withAggregatesCache();
  }

  @Override
  public ICanBuildCubeDescription<IActivePivotInstanceDescription> withoutAutoFactlessHierarchies() {
    return end().withoutAutoFactlessHierarchies();
  }

  @Override
  public ICanBuildCubeDescription<IActivePivotInstanceDescription> withDefaultMeasures(String... measures) {
    return end().withDefaultMeasures(measures);
  }

  @Override
  public IDataCubeDescriptionBuilder asDataCube() {
    return end().asDataCube();
  }

  @Override
  public ICanBuildCubeDescription<IActivePivotInstanceDescription> withSharedContextValue(IContextValue value) {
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

  @Override
  public ICanBuildCubeDescription<IActivePivotInstanceDescription> withDimensions(ICanStartBuildingDimensions.DimensionsAdder builderFunction) {
    return end().end().withDimensions(builderFunction);
  }
}
