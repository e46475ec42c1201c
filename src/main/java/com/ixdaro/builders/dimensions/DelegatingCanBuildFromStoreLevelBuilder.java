/*
 * Wraps a SimpleBuildableLevelBuilder so a level chain keeps the from-store level interface and
 * can still reach later stages. Each level setting is forwarded to the delegate, and the result is
 * wrapped in a new instance. Any call that leaves the level, such as a new dimension or hierarchy,
 * a cube option or build, first runs endHierarchy(). That method turns the delegate's fields into
 * an axis level description and appends it to the parent hierarchy builder through addLevel. The
 * call is then forwarded to the hierarchy builder that addLevel returns. withLevel instead hands
 * off to DelegatingFromStoreLevelBuilder for the next level.
 */
package com.ixdaro.builders.dimensions;

import com.ixdaro.desc.build.IAggregatesCacheDescriptionCompleteBuilder;
import com.ixdaro.desc.build.IBuildableAggregateProviderDescriptionBuilder;
import com.ixdaro.desc.build.ICanBuildCommonCubeDescription;
import com.ixdaro.desc.build.ICanBuildCubeDescription;
import com.ixdaro.desc.build.IPluginDescriptionBuilder;
import com.ixdaro.desc.build.dimensions.IAnalysisHierarchyBuilder;
import com.ixdaro.desc.build.dimensions.IBuildablePropertyInfoBuilder;
import com.ixdaro.desc.build.dimensions.ICanBeFactless;
import com.ixdaro.desc.build.dimensions.ICanStartBuildingDimensions;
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
 * Level builder delegating to a {@link SimpleBuildableLevelBuilder}; ending it adds the built level to the parent hierarchy builder.
 */
class DelegatingCanBuildFromStoreLevelBuilder implements ICanBeFactless.CanBuildFromStoreLevelBuilder {

  /**
   * Source of every field read by toAnalysisLevelDescription and of the parent hierarchy builder
   * that receives the finished level.
   */
  protected final SimpleBuildableLevelBuilder delegate;

  public DelegatingCanBuildFromStoreLevelBuilder(SimpleBuildableLevelBuilder delegate) {
    this.delegate = delegate;
  }

  /**
   * Returns the delegate's own level description. endHierarchy does not call this and builds
   * through toAnalysisLevelDescription instead.
   */
  protected IAxisLevelDescription toAxisLevelDescription() {
    return delegate.toAxisLevelDescription();
  }

  /**
   * Finishes this level: the description built below goes to the parent's addLevel, which returns
   * a new hierarchy builder with this level appended, and the chain continues on that builder.
   * Each call to this method builds and appends the level again.
   */
  protected DelegatingBuildableHierarchyBuilder endHierarchy() {
    return delegate.parent.addLevel(toAnalysisLevelDescription());
  }

  /**
   * Assembles the level from the delegate's fields. Properties are set only when the delegate
   * holds at least one, so an empty set leaves whatever the new description starts with.
   * Formatter, comparator and member properties are set on every path.
   */
  protected IAxisLevelDescription toAnalysisLevelDescription() {
    final IAxisLevelDescription desc = new AxisLevelDescription(delegate.name, delegate.selectionField);
    desc.setLevelType(delegate.type);
    desc.setSelectionField(delegate.selectionField);
    if(delegate.properties.isNotEmpty()) {
      desc.setProperties(delegate.properties.toProperties());
    }
    desc.setFormatter(delegate.formatter);
    // The comparator builder is turned into a description only here, when the level is finished.
    desc.setComparator(delegate.comparator.toDescription());
    desc.setMemberProperties(delegate.memberProperties.toList());
    return desc;
  }

  @Override
  public ICanBeFactless.CanBuildFromStoreLevelBuilder withLevelProperty(String key, Object value){
    // Each setting method wraps the delegate's returned builder, so the chain keeps this type and
    // its stage-leaving methods.
    return new DelegatingCanBuildFromStoreLevelBuilder(delegate.withLevelProperty(key, value));
  }

  @Override
  public ICanBeFactless.CanBuildFromStoreLevelBuilder withFormatter(String formatter){
    return new DelegatingCanBuildFromStoreLevelBuilder(delegate.withFormatter(formatter));
  }

  @Override
  public ICanBeFactless.FromStoreLevelBuilder withLevel(String name){
    // Starts the next level by name only: the delegate's withLevel receives a null selection
    // field. The result is wrapped in DelegatingFromStoreLevelBuilder, not in this class.
    return new DelegatingFromStoreLevelBuilder(delegate.withLevel(name, null));
  }

  @Override
  public IDimensionBuilder withDimension(String name){
    // From here on, each method leaves the level. endHierarchy appends it, and the call is
    // forwarded to the resulting hierarchy builder, which closes the hierarchy and, where the call
    // needs it, the dimension.
    return endHierarchy().withDimension(name);
  }

  @Override
  public ICanBuildCubeDescription<IActivePivotInstanceDescription> withDimensions(ICanStartBuildingDimensions.DimensionsAdder builderFunction) {
    return endHierarchy().withDimensions(builderFunction);
  }

  @Override
  public IEpochDimensionBuilder<IActivePivotInstanceDescription> withEpochDimension(){
    return endHierarchy().withEpochDimension();
  }

  @Override
  public IHierarchyBuilder withHierarchy(String name) {
    return endHierarchy().withHierarchy(name);
  }

  @Override
  public IAnalysisHierarchyBuilder withAnalysisHierarchy(String pluginKey){
    return endHierarchy().withAnalysisHierarchy(pluginKey);
  }

  @Override
  public IAnalysisHierarchyBuilder withAnalysisHierarchy(String hierarchyName, String pluginKey){
    return endHierarchy().withAnalysisHierarchy(hierarchyName, pluginKey);
  }

  @Override
  public ICanBuildCommonCubeDescription<IActivePivotInstanceDescription> withAggregationProcedures(
      Function<ICanBuildCommonCubeDescription.IAggregationProceduresBuilder, ICanBuildCommonCubeDescription.IAggregationProceduresBuilder> builderConsumer) {
    // On the hierarchy builder, this call ends both the hierarchy and the dimension, as
    // withDimension and withDimensions do.
    return endHierarchy().withAggregationProcedures(builderConsumer);
  }

  @Override
  public IBuildableAggregateProviderDescriptionBuilder.AggregateProviderBuilder<IActivePivotInstanceDescription> withAggregateProvider() {
    return endHierarchy().withAggregateProvider();
  }

  @Override
  public ICanBuildCubeDescription<IActivePivotInstanceDescription> withAggregateProvider(IAggregateProviderDefinition definition) {
    return endHierarchy().withAggregateProvider(definition);
  }

  @Override
  public IPluginDescriptionBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withDrillthroughExecutor() {
    return endHierarchy().withDrillthroughExecutor();
  }

  @Override
  public IPluginDescriptionBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withQueryExecutor() {
    return endHierarchy().withQueryExecutor();
  }

  @Override
  public IPluginDescriptionBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withAggregatesContinuousQueryEngine() {
    return endHierarchy().withAggregatesContinuousQueryEngine();
  }

  @Override
  public IAggregatesCacheDescriptionCompleteBuilder.AggregatesCacheDescriptionBuilder<IActivePivotInstanceDescription> withAggregatesCache() {
    return endHierarchy().withAggregatesCache();
  }

  @Override
  public ICanBuildCubeDescription<IActivePivotInstanceDescription> withoutAutoFactlessHierarchies() {
    return endHierarchy().withoutAutoFactlessHierarchies();
  }

  @Override
  public ICanBuildCubeDescription<IActivePivotInstanceDescription> withDefaultMeasures(String... measures) {
    return endHierarchy().withDefaultMeasures(measures);
  }

  @Override
  public IDataCubeDescriptionBuilder asDataCube() {
    return endHierarchy().asDataCube();
  }

  @Override
  public IActivePivotInstanceDescription build() {
    // Full path: endHierarchy appends this level, and the hierarchy builder's build then runs
    // end().end().build(), closing hierarchy and dimension before building.
    return endHierarchy().build();
  }

  @Override
  public ICanBuildCubeDescription<IActivePivotInstanceDescription> withSharedContextValue(IContextValue value) {
    return endHierarchy().withSharedContextValue(value);
  }

  @Override
  public ICanBuildCubeDescription<IActivePivotInstanceDescription> withSharedContextValues(
      IContextValue... values) {
    return endHierarchy().withSharedContextValues(values);
  }

  @Override
  public ICanStartBuildingMdxContext.IMdxContextBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withSharedMdxContext() {
    return endHierarchy().withSharedMdxContext();
  }

  @Override
  public ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withSharedDrillthroughProperties() {
    return endHierarchy().withSharedDrillthroughProperties();
  }

  @Override
  public ICanStartBuildingSubCubeProperties.IEmptyBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withSharedSubCubeProperties() {
    return endHierarchy().withSharedSubCubeProperties();
  }

  @Override
  public ICanBuildCubeDescription<IActivePivotInstanceDescription> withFilter(ICondition condition) {
    return endHierarchy().withFilter(condition);
  }

  @Override
  public ICanBeFactless.CanBuildFromStoreLevelBuilder withComparator(IComparatorDescription comparator){
    return new DelegatingCanBuildFromStoreLevelBuilder(
            delegate.withComparator(comparator));
  }

  @Override
  public ICanBeFactless.CanBuildFromStoreLevelBuilder withComparator(String pluginKey){
    return new DelegatingCanBuildFromStoreLevelBuilder(
            delegate.withComparator(pluginKey));
  }

  @Override
  public ICanBeFactless.CanBuildFromStoreLevelBuilder withFirstObjects(Object... firstObject){
    return new DelegatingCanBuildFromStoreLevelBuilder(
            delegate.withFirstObjects(firstObject));
  }

  @Override
  public ICanBeFactless.CanBuildFromStoreLevelBuilder withLastObjects(Object... lastObjects){
    return new DelegatingCanBuildFromStoreLevelBuilder(
            delegate.withLastObjects(lastObjects));
  }

  @Override
  public ICanBeFactless.CanBuildFromStoreLevelBuilder withComparatorOrder(String name, Object... values) throws IllegalArgumentException {
    // The throws clause only declares an unchecked exception. Any such exception comes from the
    // delegate and reaches the caller unchanged, because nothing here catches it.
    return new DelegatingCanBuildFromStoreLevelBuilder(
            delegate.withComparatorOrder(name, values));

  }

  @Override
  public ICanBeFactless.CanBuildFromStoreLevelBuilder withType(ILevelInfo.LevelType type){
    return new DelegatingCanBuildFromStoreLevelBuilder(
            delegate.withType(type));
  }

  @Override
  public ICanBeFactless.CanBuildFromStoreLevelBuilder withMemberProperties(IPropertyInfo... properties){
    // Takes finished property infos; withMemberProperty below builds one step by step instead.
    return new DelegatingCanBuildFromStoreLevelBuilder(
            delegate.withMemberProperties(properties));
  }

  @Override
  public IBuildablePropertyInfoBuilder.IPropertyInfoBuilder<ICanBeFactless.CanBuildFromStoreLevelBuilder> withMemberProperty(){
    // The property builder's completion callback passes the finished info to the delegate's
    // addMemberProperty and wraps the result. Ending the property builder therefore returns to
    // this level chain with one more member property.
    return new ResultConsumerPropertyInfoBuilder<>(
            pi -> new DelegatingCanBuildFromStoreLevelBuilder(
                    delegate.addMemberProperty(pi))
    );
  }

}
