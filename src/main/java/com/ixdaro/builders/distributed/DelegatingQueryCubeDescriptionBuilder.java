/*
 * Wraps the cube builder for a distributed query cube, adding the cluster definition and cube
 * properties on top of the generic steps. Both additions register a result consumer on the
 * delegate and return a new wrapper around the resulting builder; the consumer edits the
 * description when build runs. withClusterDefinition() starts a
 * DelegatingQueryClusterDescriptionBuilder whose end() calls back into the protected
 * withClusterDefinition overload. All other methods forward to the delegate and return its
 * results, so a chain that takes one of them continues on the delegate's builder, not on this
 * wrapper.
 */
package com.ixdaro.builders.distributed;

import com.ixdaro.builders.SimpleCubeDescriptionBuilder;
import com.ixdaro.collections.impl.Empty;
import com.ixdaro.desc.build.IAggregatesCacheDescriptionCompleteBuilder;
import com.ixdaro.desc.build.ICanBuildCommonCubeDescription;
import com.ixdaro.desc.build.ICanBuildCubeDescription;
import com.ixdaro.desc.build.IPluginDescriptionBuilder;
import com.ixdaro.desc.build.dimensions.IEpochDimensionBuilder;
import com.ixdaro.desc.build.distributed.ICanBuildQueryCubeDescription;
import com.ixdaro.desc.build.distributed.IClusterDefinitionBuilder;
import com.ixdaro.desc.build.distributed.IQueryCubeDescriptionBuilder;
import com.syvirel.biz.pivot.context.ICanStartBuildingMdxContext;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.drillthrough.ICanStartBuildingDrillthroughProperties;
import com.syvirel.biz.pivot.context.subcube.ICanStartBuildingSubCubeProperties;
import com.syvirel.biz.pivot.definitions.IQueryClusterDefinition;
import com.syvirel.biz.pivot.distribution.IDistributedActivePivotInstanceDescription;

import java.util.Properties;
import java.util.function.Function;

public class DelegatingQueryCubeDescriptionBuilder implements IQueryCubeDescriptionBuilder, ICanBuildQueryCubeDescription {

	protected final SimpleCubeDescriptionBuilder<IDistributedActivePivotInstanceDescription> delegate;

	public DelegatingQueryCubeDescriptionBuilder(final SimpleCubeDescriptionBuilder<IDistributedActivePivotInstanceDescription> delegate) {
		this.delegate = delegate;
	}

	/**
	 * Unlike the data cube path, the consumer sets the cluster definition directly on the
	 * description it receives, with no clone; the same definition object is used each time the
	 * consumer runs.
	 */
	protected DelegatingQueryCubeDescriptionBuilder withClusterDefinition(final IQueryClusterDefinition newQueryClusterDefinition) {
		return new DelegatingQueryCubeDescriptionBuilder(
		  delegate.withResultConsumer(d -> {
			  d.setClusterDefinition(newQueryClusterDefinition);
			  return d;
		  })
		);
	}

	@Override
	public IClusterDefinitionBuilder.IQueryClusterDescriptionBuilder withClusterDefinition() {
		// Starts the cluster chain with empty id, messenger and properties and no applications.
		return new DelegatingQueryClusterDescriptionBuilder(this, new BaseClusterDescriptionBuilder(), Empty.list());
	}

	@Override
	public IQueryCubeDescriptionBuilder withProperty(final String key, final String value) {
		// The consumer creates a Properties object only when the description has none, then sets
		// the entry; calling this twice with the same key leaves the value from the later
		// consumer, provided the delegate applies consumers in order.
		return new DelegatingQueryCubeDescriptionBuilder(delegate
		  .withResultConsumer(d -> {
			  Properties properties = d.getProperties();
			  if (properties == null) {
				  properties = new Properties();
				  d.setProperties(properties);
			  }
			  properties.setProperty(key, value);
			  return d;
		  }));
	}

	/**
	 * This and every method below forward unchanged; the returned builders are the delegate's, so
	 * withProperty and withClusterDefinition are only reachable before one of these is called.
	 */
	@Override
	public ICanBuildCommonCubeDescription<IDistributedActivePivotInstanceDescription> withAggregationProcedures(
	  Function<ICanBuildCommonCubeDescription.IAggregationProceduresBuilder, ICanBuildCommonCubeDescription.IAggregationProceduresBuilder> builderConsumer) {
		return delegate.withAggregationProcedures(builderConsumer);
	}

	@Override
	public IEpochDimensionBuilder<IDistributedActivePivotInstanceDescription> withEpochDimension() {
		return delegate.withEpochDimension();
	}

	@Override
	public ICanBuildCubeDescription<IDistributedActivePivotInstanceDescription> withSharedContextValue(IContextValue value) {
		return delegate.withSharedContextValue(value);
	}

	@Override
	public ICanBuildCubeDescription<IDistributedActivePivotInstanceDescription> withSharedContextValues(IContextValue... values) {
		return delegate.withSharedContextValues(values);
	}

	@Override
	public ICanStartBuildingMdxContext.IMdxContextBuilder<ICanBuildCubeDescription<IDistributedActivePivotInstanceDescription>> withSharedMdxContext() {
		return delegate.withSharedMdxContext();
	}

	@Override
	public ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ICanBuildCubeDescription<IDistributedActivePivotInstanceDescription>> withSharedDrillthroughProperties() {
		return delegate.withSharedDrillthroughProperties();
	}

	@Override
	public ICanStartBuildingSubCubeProperties.IEmptyBuilder<ICanBuildCubeDescription<IDistributedActivePivotInstanceDescription>> withSharedSubCubeProperties() {
		return delegate.withSharedSubCubeProperties();
	}

	@Override
	public IPluginDescriptionBuilder<ICanBuildCubeDescription<IDistributedActivePivotInstanceDescription>> withDrillthroughExecutor() {
		return delegate.withDrillthroughExecutor();
	}

	@Override
	public IPluginDescriptionBuilder<ICanBuildCubeDescription<IDistributedActivePivotInstanceDescription>> withQueryExecutor() {
		return delegate.withQueryExecutor();
	}

	@Override
	public IPluginDescriptionBuilder<ICanBuildCubeDescription<IDistributedActivePivotInstanceDescription>> withAggregatesContinuousQueryEngine() {
		return delegate.withAggregatesContinuousQueryEngine();
	}

	@Override
	public IAggregatesCacheDescriptionCompleteBuilder.AggregatesCacheDescriptionBuilder<IDistributedActivePivotInstanceDescription> withAggregatesCache() {
		return delegate.withAggregatesCache();
	}

	@Override
	public ICanBuildCubeDescription<IDistributedActivePivotInstanceDescription> withDefaultMeasures(String... measures) {
		return delegate.withDefaultMeasures(measures);
	}

	@Override
	public IDistributedActivePivotInstanceDescription build() {
		// Building goes through the delegate, which runs the registered result consumers.
		return delegate.build();
	}
}
