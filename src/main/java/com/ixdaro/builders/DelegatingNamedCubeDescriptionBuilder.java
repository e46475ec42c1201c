/*
 * Lets a cube description builder that already has a name and at least one measure keep adding
 * dimensions, measures and calculations by forwarding each call to a wrapped
 * SimpleCubeDescriptionBuilder, which holds all the state. Most methods simply return what the
 * delegate returns, so the chain continues on the delegate's own types. The exception is
 * asQueryCube, which registers a conversion on the delegate that turns the plain instance
 * description it produces into a distributed one, and wraps the result in a query-cube builder.
 */
package com.ixdaro.builders;

import com.ixdaro.builders.distributed.DelegatingQueryCubeDescriptionBuilder;
import com.ixdaro.copper.ICopperContext;
import com.ixdaro.desc.build.ICanBuildCubeDescription;
import com.ixdaro.desc.build.ICanStartBuildingMeasures;
import com.ixdaro.desc.build.IHasAtLeastOneMeasure;
import com.ixdaro.desc.build.dimensions.ICanStartBuildingDimensions;
import com.ixdaro.desc.build.dimensions.IDimensionBuilder;
import com.ixdaro.desc.build.distributed.IQueryCubeDescriptionBuilder;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;
import com.syvirel.biz.pivot.definitions.IBasicAggregatedMeasureDescription;
import com.syvirel.biz.pivot.definitions.IDistributedActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IPostProcessorDescription;
import com.syvirel.biz.pivot.definitions.impl.DistributedActivePivotDescription;
import com.syvirel.biz.pivot.definitions.impl.DistributedActivePivotInstanceDescription;
import com.syvirel.biz.pivot.distribution.IDistributedActivePivotInstanceDescription;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * When you already created a cube with a name, you can continue overriding your initial description
 * until you are done and then tell ActivePivot to build it.
 */
public class DelegatingNamedCubeDescriptionBuilder implements IHasAtLeastOneMeasure {

    /**
     * The single owner of the description being built; this class keeps no state of its own.
     */
    protected final SimpleCubeDescriptionBuilder<IActivePivotInstanceDescription> delegate;

    public DelegatingNamedCubeDescriptionBuilder(final SimpleCubeDescriptionBuilder<IActivePivotInstanceDescription> delegate) {
        this.delegate = delegate;
    }

    @Override
    public IDimensionBuilder withDimension(final String name) {
        return delegate.withDimension(name);
    }

    @Override
    public ICanBuildCubeDescription<IActivePivotInstanceDescription> withDimensions(ICanStartBuildingDimensions.DimensionsAdder adder) {
        return delegate.withDimensions(adder);
    }

    @Override
    public IQueryCubeDescriptionBuilder asQueryCube() {
        // The function receives the IActivePivotInstanceDescription produced by the delegate and
        // copies only the listed settings (aggregate provider, aggregates cache, continuous query
        // engine, epoch dimension, query and drillthrough executors, shared contexts, measures)
        // into a new DistributedActivePivotDescription; anything else on the initial description
        // is not carried over.
        Function<IActivePivotInstanceDescription, IDistributedActivePivotInstanceDescription> resultConsumer = initialInstance -> {
            final IActivePivotDescription initial = initialInstance.getActivePivotDescription();
            final IDistributedActivePivotInstanceDescription instanceDesc = new DistributedActivePivotInstanceDescription();
            final IDistributedActivePivotDescription desc = new DistributedActivePivotDescription();
            desc.setAggregateProvider(initial.getAggregateProvider());
            desc.setAggregatesCacheDescription(initial.getAggregatesCacheDescription());
            desc.setAggregatesContinuousQueryEngine(initial.getAggregatesContinuousQueryEngine());
            desc.setEpochDimensionDescription(initial.getEpochDimensionDescription());
            desc.setQueryExecutor(initial.getQueryExecutor());
            desc.setDrillthroughExecutor(initial.getDrillthroughExecutor());
            desc.setSharedContexts(initial.getSharedContexts());
            desc.setMeasuresDescription(initial.getMeasuresDescription());
            // The instance keeps the same id as the initial instance, so the cube name is
            // preserved.
            instanceDesc.setDistributedActivePivotDescription(desc);
            instanceDesc.setId(initialInstance.getId());
            return instanceDesc;
        };
        // withResultConsumer attaches the conversion to the delegate, and the returned builder is
        // wrapped so the caller continues with query-cube specific methods.
        return new DelegatingQueryCubeDescriptionBuilder(delegate.withResultConsumer(resultConsumer));
    }

    @Override
    public ICanStartBuildingMeasures.INativeMeasureBuilder withContributorsCount() {
        return delegate.withContributorsCount();
    }

    @Override
    public ICanStartBuildingMeasures.INativeMeasureBuilder withUpdateTimestamp() {
        return delegate.withUpdateTimestamp();
    }

    @Override
    public ICanStartBuildingMeasures.IPostProcessorBuilder withPostProcessor(String name) {
        return delegate.withPostProcessor(name);
    }

    @Override
    public IHasAtLeastOneMeasure withPostProcessor(final IPostProcessorDescription description) {
        // Ready-made post-processor and aggregated measure descriptions both go through the
        // delegate's addMeasure.
        return delegate.addMeasure(description);
    }

    @Override
    public ICanStartBuildingMeasures.IPreAggregatedMeasureBuilder withAggregatedMeasure() {
        // The interface's aggregated measure maps onto the delegate's pre-aggregated measure
        // builder.
        return delegate.withPreAggregatedMeasure();
    }

    @Override
    public IHasAtLeastOneMeasure withAggregatedMeasure(final IBasicAggregatedMeasureDescription description) {
        return delegate.addMeasure(description);
    }

    @Override
    public IHasAtLeastOneMeasure withCalculations(Consumer<ICopperContext> calculations) {
        return delegate.withCopperCalculations(calculations);
    }

}
