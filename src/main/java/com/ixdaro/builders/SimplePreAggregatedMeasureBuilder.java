/*
 * Builds an aggregated measure description from common measure settings, a field name, an
 * aggregation function plugin key and optional properties, then passes it to a caller-supplied
 * function. One class implements the three staged interfaces, so the same type is returned by
 * withField, withAggregationFunction and the setters, and the interfaces' return types set the
 * order of calls. Each setter returns a new builder with one value replaced. Calls that move on to
 * another measure, calculations, dimensions or query-cube mode first call end, which hands this
 * measure to the consumer.
 */
package com.ixdaro.builders;

import com.ixdaro.copper.ICopperContext;
import com.ixdaro.desc.build.ICanBuildCubeDescription;
import com.ixdaro.desc.build.ICanStartBuildingMeasures;
import com.ixdaro.desc.build.IHasAtLeastOneMeasure;
import com.ixdaro.desc.build.dimensions.ICanStartBuildingDimensions;
import com.ixdaro.desc.build.dimensions.IDimensionBuilder;
import com.ixdaro.desc.build.distributed.IQueryCubeDescriptionBuilder;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;
import com.syvirel.biz.pivot.definitions.IAggregatedMeasureDescription;
import com.syvirel.biz.pivot.definitions.IBasicAggregatedMeasureDescription;
import com.syvirel.biz.pivot.definitions.IPostProcessorDescription;
import com.syvirel.biz.pivot.definitions.impl.AggregatedMeasureDescription;

import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Function;

public class SimplePreAggregatedMeasureBuilder
		implements
		ICanStartBuildingMeasures.IPreAggregatedMeasureBuilder,
		ICanStartBuildingMeasures.IPreAggregatedMeasureBuilderWithField,
		ICanStartBuildingMeasures.ICanBuildPreAggregatedMeasureBuilder {
	/**
	 * Receives the finished aggregated description and returns the stage used by all continuation
	 * methods.
	 */
	protected final Function<IAggregatedMeasureDescription, IHasAtLeastOneMeasure> resultConsumer;
	protected final BaseMeasureBuilder base;
	protected final String field;
	protected final String aggregationFunction;
	/**
	 * Stays null until withProperty is first called; builders never change the Properties object
	 * they hold.
	 */
	protected final Properties properties;

	public SimplePreAggregatedMeasureBuilder(
			final Function<IAggregatedMeasureDescription, IHasAtLeastOneMeasure> resultConsumer) {
		// Every value starts null, including the measure name in the base, so a measure built
		// without withName gets a null name from base.
		this(resultConsumer, new BaseMeasureBuilder(null), null, null, null);
	}

	public SimplePreAggregatedMeasureBuilder(
			final Function<IAggregatedMeasureDescription, IHasAtLeastOneMeasure> resultConsumer,
			final BaseMeasureBuilder base,
			final String field,
			final String aggregationFunction,
			final Properties properties) {
		super();
		this.resultConsumer = resultConsumer;
		this.base = base;
		this.field = field;
		this.aggregationFunction = aggregationFunction;
		this.properties = properties;
	}

	protected SimplePreAggregatedMeasureBuilder withBase(final BaseMeasureBuilder newBase) {
		// Carries field, aggregation function and the same Properties reference into a builder
		// with new common settings.
		return new SimplePreAggregatedMeasureBuilder(this.resultConsumer, newBase, this.field,
			this.aggregationFunction, this.properties);
	}

	protected IAggregatedMeasureDescription toDescription() {
		// A fresh description is created each time, so earlier end calls are not affected.
		final AggregatedMeasureDescription result = new AggregatedMeasureDescription();

		// Common
		base.applyParametersToMeasureDescription(result);

		// Specific
		result.setFieldName(field);
		// The aggregation function plugin key is stored as the pre-processed aggregation; it is
		// null if withAggregationFunction was never called.
		result.setPreProcessedAggregation(aggregationFunction);
		// Passes null when no property was ever set, otherwise this builder's Properties instance.
		result.setProperties(properties);

		return result;
	}

	@Override
	public ICanStartBuildingMeasures.IPreAggregatedMeasureBuilderWithField withField(final String field) {
		// Replaces only the field; all other settings are carried over.
		return new SimplePreAggregatedMeasureBuilder(this.resultConsumer, this.base, field, this.aggregationFunction,
			this.properties);
	}

	@Override
	public ICanStartBuildingMeasures.ICanBuildPreAggregatedMeasureBuilder withAggregationFunction(
			final String aggregationFunctionPluginKey) {
		return new SimplePreAggregatedMeasureBuilder(this.resultConsumer, this.base, this.field,
			aggregationFunctionPluginKey, this.properties);
	}

	@Override
	public ICanStartBuildingMeasures.ICanBuildPreAggregatedMeasureBuilder withProperty(final String key,
			final String value) {
		// A new Properties per call keeps earlier builders' property sets unchanged when a branch
		// adds a key.
		final Properties props = new Properties();
		if (properties != null) {
			// Copies the existing entries so the new builder keeps all previous pairs; with no
			// earlier call there is nothing to copy.
			props.putAll(properties);
		}
		// A repeated key overwrites the copied value; Properties rejects a null key or value with
		// NullPointerException.
		props.setProperty(key, value);

		// Field, function and base carry over; only the properties reference is new.
		return new SimplePreAggregatedMeasureBuilder(this.resultConsumer, this.base, this.field,
			this.aggregationFunction, props);
	}

	@Override
	public ICanStartBuildingMeasures.ICanBuildPreAggregatedMeasureBuilder isVisible(final boolean visibility) {
		return withBase(this.base.withVisibility(visibility));
	}

	@Override
	public ICanStartBuildingMeasures.ICanBuildPreAggregatedMeasureBuilder withinFolder(final String folder) {
		return withBase(this.base.withFolder(folder));
	}

	@Override
	public ICanStartBuildingMeasures.ICanBuildPreAggregatedMeasureBuilder withMeasureGroups(final String... groups)
			throws IllegalArgumentException {
		return withBase(this.base.withMeasureGroups(groups));
	}

	@Override
	public ICanStartBuildingMeasures.ICanBuildPreAggregatedMeasureBuilder withFormatter(final String formatter) {
		return withBase(this.base.withFormatter(formatter));
	}

	@Override
	public ICanStartBuildingMeasures.ICanBuildPreAggregatedMeasureBuilder withName(final String name) {
		// The name lives in the base settings, unlike field and function, which are held directly
		// here.
		return withBase(this.base.withName(name));
	}

	protected IHasAtLeastOneMeasure end() {
		// Builds the description and returns whatever the consumer yields; every continuation
		// below depends on this.
		return resultConsumer.apply(toDescription());
	}

	@Override
	public ICanStartBuildingMeasures.INativeMeasureBuilder withContributorsCount() {
		// Ends this measure first, then forwards the call to the returned stage; the methods below
		// do the same.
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
	public ICanStartBuildingMeasures.IPostProcessorBuilder withPostProcessor(final String name) {
		return end().withPostProcessor(name);
	}

	@Override
	public IHasAtLeastOneMeasure withPostProcessor(final IPostProcessorDescription description) {
		return end().withPostProcessor(description);
	}

	@Override
	public IHasAtLeastOneMeasure withCalculations(final Consumer<ICopperContext> calculations) {
		return end().withCalculations(calculations);
	}

	@Override
	public IDimensionBuilder withDimension(final String name) {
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
}
