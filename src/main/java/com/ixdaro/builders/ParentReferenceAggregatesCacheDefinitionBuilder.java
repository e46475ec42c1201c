/*
 * Implements the aggregates cache step of the cube description chain for
 * SimpleCubeDescriptionBuilder. withSize starts a nested, mutable builder that records the cache
 * size, whether the listed measures are included or excluded, and an optional list of branches.
 * Every other method of that nested builder first calls endSelectingAllMeasures, which hands an
 * AggregatesCacheDescription made from the recorded values to the parent, and then forwards the
 * same call to the builder the parent returns. The cache settings therefore reach the parent only
 * when the chain moves on to some later step.
 */
package com.ixdaro.builders;

import com.ixdaro.desc.build.IAggregatesCacheDescriptionCompleteBuilder;
import com.ixdaro.desc.build.IBuildableAggregateProviderDescriptionBuilder;
import com.ixdaro.desc.build.ICanBuildCommonCubeDescription;
import com.ixdaro.desc.build.ICanBuildCubeDescription;
import com.ixdaro.desc.build.IPluginDescriptionBuilder;
import com.ixdaro.desc.build.dimensions.IEpochDimensionBuilder;
import com.ixdaro.desc.build.distributed.IDataCubeDescriptionBuilder;
import com.syvirel.biz.pivot.context.ICanStartBuildingMdxContext;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.drillthrough.ICanStartBuildingDrillthroughProperties;
import com.syvirel.biz.pivot.context.subcube.ICanStartBuildingSubCubeProperties;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;
import com.syvirel.biz.pivot.definitions.IAggregateProviderDefinition;
import com.syvirel.biz.pivot.definitions.impl.AggregatesCacheDescription;
import com.syvirel.fwk.filtering.ICondition;

import java.util.function.Function;

/**
 * See {@link SimpleCubeDescriptionBuilder}.
 */
public class ParentReferenceAggregatesCacheDefinitionBuilder<DescriptionT> implements IAggregatesCacheDescriptionCompleteBuilder.AggregatesCacheDescriptionBuilder<DescriptionT> {

    /**
     * The cube builder that receives the finished cache description.
     */
    protected final SimpleCubeDescriptionBuilder<DescriptionT> parent;

    public ParentReferenceAggregatesCacheDefinitionBuilder(SimpleCubeDescriptionBuilder<DescriptionT> parent) {
        this.parent = parent;
    }

    /**
     * The size is fixed here; measure and branch selection happen on the returned builder, which
     * refers back to the same parent.
     */
    @Override
    public IAggregatesCacheDescriptionCompleteBuilder<DescriptionT> withSize(int size) {
        return new SizedAggregatesCacheDescriptionCompleteBuilder<DescriptionT>(parent, size);
    }

    /**
     * Holds the pending cache settings until a non-cache method is called; its fields are mutable
     * and nothing is sent to the parent before then.
     */
    protected static class SizedAggregatesCacheDescriptionCompleteBuilder<DescriptionT> implements IAggregatesCacheDescriptionCompleteBuilder<DescriptionT> {
        protected final SimpleCubeDescriptionBuilder<DescriptionT> parent;
        protected final int size;
        /**
         * If neither caching method is called, include stays true and selectedMeasures stays null,
         * and both are passed as they are to AggregatesCacheDescription.
         */
        protected boolean include = true;
        protected String[] selectedMeasures;
        protected String[] branches;
        public SizedAggregatesCacheDescriptionCompleteBuilder(SimpleCubeDescriptionBuilder<DescriptionT> parent, int size) {
            this.parent = parent;
            this.size = size;
        }
        /**
         * cachingOnlyMeasures and cachingAllMeasuresBut both write include and selectedMeasures,
         * so whichever is called last decides the selection.
         */
        @Override
        public SizedAggregatesCacheDescriptionCompleteBuilder<DescriptionT> cachingOnlyMeasures(String... cachedMeasures) {
            include = true;
            selectedMeasures = cachedMeasures;
            return this;
        }
        @Override
        public SizedAggregatesCacheDescriptionCompleteBuilder<DescriptionT> cachingAllMeasuresBut(String... measuresToNotCache) {
            include = false;
            selectedMeasures = measuresToNotCache;
            return this;
        }
        /**
         * Independent of the measure selection; it stays null unless this is called.
         */
        @Override
        public SizedAggregatesCacheDescriptionCompleteBuilder<DescriptionT> cachingOnlyBranches(String... branches) {
            this.branches = branches;
            return this;
        }
        /**
         * Builds the cache description from the current field values and registers it on the
         * parent; each call registers again, so calling two forwarding methods on the same
         * instance calls parent.withAggregatesCache twice.
         */
        protected ICanBuildCubeDescription<DescriptionT> endSelectingAllMeasures() {
            return parent.withAggregatesCache(new AggregatesCacheDescription(size, include, selectedMeasures, branches));
        }
        @Override
        public ICanBuildCommonCubeDescription<DescriptionT> withAggregationProcedures(Function<ICanBuildCommonCubeDescription.IAggregationProceduresBuilder, ICanBuildCommonCubeDescription.IAggregationProceduresBuilder> builderConsumer) {
            // Like every forwarding method below, commits the cache first so the parent holds it
            // before the next step runs.
            return endSelectingAllMeasures().withAggregationProcedures(builderConsumer);
        }
        @Override
        public IBuildableAggregateProviderDescriptionBuilder.AggregateProviderBuilder<DescriptionT> withAggregateProvider() {
            return endSelectingAllMeasures().withAggregateProvider();
        }
        @Override
        public ICanBuildCubeDescription<DescriptionT> withAggregateProvider(IAggregateProviderDefinition definition) {
            return endSelectingAllMeasures().withAggregateProvider(definition);
        }
        @Override
        public IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withDrillthroughExecutor() {
            return endSelectingAllMeasures().withDrillthroughExecutor();
        }
        @Override
        public IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withQueryExecutor() {
            return endSelectingAllMeasures().withQueryExecutor();
        }
        @Override
        public IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withAggregatesContinuousQueryEngine() {
            return endSelectingAllMeasures().withAggregatesContinuousQueryEngine();
        }
        @Override
        public ICanBuildCubeDescription<DescriptionT> withoutAutoFactlessHierarchies() {
            return endSelectingAllMeasures().withoutAutoFactlessHierarchies();
        }
        @Override
        public ICanBuildCommonCubeDescription<DescriptionT> withDefaultMeasures(String... measures) {
            return endSelectingAllMeasures().withDefaultMeasures(measures);
        }
        @Override
        public IDataCubeDescriptionBuilder asDataCube() {
            return endSelectingAllMeasures().asDataCube();
        }
        /**
         * Building the cube also commits the pending cache settings.
         */
        @Override
        public DescriptionT build() {
            return endSelectingAllMeasures().build();
        }
        /**
         * Goes straight to the parent without calling endSelectingAllMeasures, so the size and
         * selections recorded here are not passed to the parent and a new cache builder starts
         * from scratch.
         */
        @Override
        public IAggregatesCacheDescriptionCompleteBuilder.AggregatesCacheDescriptionBuilder<DescriptionT> withAggregatesCache() {
            return parent.withAggregatesCache();
        }
        @Override
        public ICanBuildCubeDescription<DescriptionT> withSharedContextValue(IContextValue value) {
            return endSelectingAllMeasures().withSharedContextValue(value);
        }
        @Override
        public ICanBuildCubeDescription<DescriptionT> withSharedContextValues(IContextValue... values) {
            return endSelectingAllMeasures().withSharedContextValues(values);
        }
        @Override
        public ICanStartBuildingMdxContext.IMdxContextBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedMdxContext() {
            return endSelectingAllMeasures().withSharedMdxContext();
        }
        @Override
        public ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedDrillthroughProperties() {
            return endSelectingAllMeasures().withSharedDrillthroughProperties();
        }
        @Override
        public ICanStartBuildingSubCubeProperties.IEmptyBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedSubCubeProperties() {
            return endSelectingAllMeasures().withSharedSubCubeProperties();
        }
        /**
         * The return type is fixed to IActivePivotInstanceDescription by the interface, not
         * DescriptionT, and it comes from the parent's withFilter after the cache is committed.
         */
        @Override
        public ICanBuildCubeDescription<IActivePivotInstanceDescription> withFilter(ICondition condition) {
            return endSelectingAllMeasures().withFilter(condition);
        }
        @Override
        public IEpochDimensionBuilder<DescriptionT> withEpochDimension() {
            return endSelectingAllMeasures().withEpochDimension();
        }
    }
}
