/*
 * Holds the settings of one post-processor measure (common measure settings, plugin key and plugin
 * properties) and turns them into a PostProcessorDescription for the parent cube builder. Every
 * setter returns a new builder instead of changing this one. Any method that starts something
 * else, such as another measure, a dimension or query-cube mode, first calls end, which adds this
 * post-processor to the parent, and then forwards the call to what the parent returns. So the
 * measure is registered only when the chain moves on, and a builder whose chain stops before that
 * is never added.
 */
package com.ixdaro.builders;

import com.ixdaro.collections.ImmutableMap;
import com.ixdaro.copper.ICopperContext;
import com.ixdaro.desc.build.ICanBuildCubeDescription;
import com.ixdaro.desc.build.ICanStartBuildingMeasures;
import com.ixdaro.desc.build.IHasAtLeastOneMeasure;
import com.ixdaro.desc.build.dimensions.ICanStartBuildingDimensions;
import com.ixdaro.desc.build.dimensions.IDimensionBuilder;
import com.ixdaro.desc.build.distributed.IQueryCubeDescriptionBuilder;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;
import com.syvirel.biz.pivot.definitions.IBasicAggregatedMeasureDescription;
import com.syvirel.biz.pivot.definitions.IPostProcessorDescription;
import com.syvirel.biz.pivot.definitions.impl.PostProcessorDescription;

import java.util.function.Consumer;

class SimpleBuildablePostProcessorBuilder
		implements
		ICanStartBuildingMeasures.BuildablePostProcessorBuilder {
	/**
	 * Receives the finished description through addMeasure; shared by every builder copied from
	 * this one.
	 */
	protected final SimpleCubeDescriptionBuilder<IActivePivotInstanceDescription> parent;
	protected final BaseMeasureBuilder base;
	protected final String pluginKey;
	/**
	 * Plugin properties are kept in an ImmutableMap and only converted to java.util.Properties
	 * when the description is built.
	 */
	protected final ImmutableMap<String, Object> properties;

	/**
	 * Constructor.
	 *
	 * @param parent The parent that will receive the result.
	 * @param base The common measure settings
	 * @param pluginKey The plugin key of this post-processor
	 * @param properties The plugin properties (will be passed to the plugin as properties).
	 */
	public SimpleBuildablePostProcessorBuilder(
			final SimpleCubeDescriptionBuilder<IActivePivotInstanceDescription> parent,
			final BaseMeasureBuilder base,
			final String pluginKey,
			final ImmutableMap<String, Object> properties) {
		this.base = base;
		this.parent = parent;
		this.pluginKey = pluginKey;
		this.properties = properties;
	}

	protected IPostProcessorDescription toPostProcessorDescription() {
		// The measure name comes from base.name, which SimplePostProcessorBuilder sets from the
		// name given to withPostProcessor.
		final PostProcessorDescription description =
				new PostProcessorDescription(base.name, pluginKey, properties.toProperties());
		// Common settings such as folder, formatter, visibility and measure groups are applied
		// after construction, onto the same description object.
		base.applyParametersToMeasureDescription(description);

		return description;
	}

	/**
	 * Shared helper for the setters that change common settings; the parent, plugin key and
	 * properties carry over unchanged.
	 */
	protected SimpleBuildablePostProcessorBuilder withBase(
			final BaseMeasureBuilder newBase) {
		return new SimpleBuildablePostProcessorBuilder(this.parent, newBase, this.pluginKey, this.properties);
	}

	protected IHasAtLeastOneMeasure end() {
		// Each call builds a new description and passes it to the parent, so calling two
		// continuation methods on the same builder passes this post-processor twice.
		return parent.addMeasure(toPostProcessorDescription());
	}

	@Override
	public ICanStartBuildingMeasures.BuildablePostProcessorBuilder withProperty(
			final String key,
			final Object value) {
		// The map returned by put goes into the new builder, and this builder keeps its own map
		// field.
		return new SimpleBuildablePostProcessorBuilder(this.parent, this.base, this.pluginKey,
			properties.put(key, value));
	}

	@Override
	public ICanStartBuildingMeasures.BuildablePostProcessorBuilder withinFolder(final String folder) {
		// Each common-setting setter derives a new BaseMeasureBuilder and wraps it through
		// withBase.
		return withBase(this.base.withFolder(folder));
	}

	@Override
	public ICanStartBuildingMeasures.BuildablePostProcessorBuilder withFormatter(final String formater) {
		return withBase(this.base.withFormatter(formater));
	}

	@Override
	public ICanStartBuildingMeasures.BuildablePostProcessorBuilder isVisible(final boolean visibility) {
		return withBase(this.base.withVisibility(visibility));
	}

	@Override
	public ICanStartBuildingMeasures.BuildablePostProcessorBuilder withMeasureGroups(final String... groups)
			throws IllegalArgumentException {
		return withBase(this.base.withMeasureGroups(groups));
	}

	@Override
	public IDimensionBuilder withDimension(final String name) {
		// This continuation and those below all follow the same order: end registers this
		// post-processor, then the call goes to the returned IHasAtLeastOneMeasure.
		return end().withDimension(name);
	}

	@Override
	public ICanBuildCubeDescription<IActivePivotInstanceDescription> withDimensions(
			final ICanStartBuildingDimensions.DimensionsAdder adder) {
		return end().withDimensions(adder);
	}

	@Override
	public IQueryCubeDescriptionBuilder asQueryCube() {
		return end().asQueryCube();
	}

	@Override
	public ICanStartBuildingMeasures.IPostProcessorBuilder withPostProcessor(final String name) {
		return end().withPostProcessor(name);
	}

	@Override
	public IHasAtLeastOneMeasure withPostProcessor(final IPostProcessorDescription description) {
		return end().withPostProcessor(description);
	}

	@Override
	public ICanStartBuildingMeasures.INativeMeasureBuilder withContributorsCount() {
		return end().withContributorsCount();
	}

	@Override
	public ICanStartBuildingMeasures.INativeMeasureBuilder withUpdateTimestamp() {
		return end().withUpdateTimestamp();
	}

	@Override
	public ICanStartBuildingMeasures.IPreAggregatedMeasureBuilder withAggregatedMeasure() {
		return end().withAggregatedMeasure();
	}

	@Override
	public IHasAtLeastOneMeasure withAggregatedMeasure(final IBasicAggregatedMeasureDescription description) {
		return end().withAggregatedMeasure(description);
	}

	@Override
	public IHasAtLeastOneMeasure withCalculations(final Consumer<ICopperContext> calculations) {
		return end().withCalculations(calculations);
	}
}
