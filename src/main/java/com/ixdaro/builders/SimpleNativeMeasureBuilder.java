/*
 * Builds a native measure description from common measure settings plus an optional alias and
 * passes it to a caller-supplied function, which returns the next builder stage. Setters never
 * modify the instance; each returns a new builder with one value replaced. The methods that leave
 * this measure (another measure, calculations, dimensions, query cube) all call end first, so the
 * native measure is handed over before the chain continues, and only at that moment.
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
import com.syvirel.biz.pivot.definitions.IBasicAggregatedMeasureDescription;
import com.syvirel.biz.pivot.definitions.INativeMeasureDescription;
import com.syvirel.biz.pivot.definitions.IPostProcessorDescription;
import com.syvirel.biz.pivot.definitions.impl.NativeMeasureDescription;

import java.util.function.Consumer;
import java.util.function.Function;

public class SimpleNativeMeasureBuilder implements ICanStartBuildingMeasures.INativeMeasureBuilder {
	protected final String alias;
	protected final BaseMeasureBuilder base;
	/**
	 * Receives the finished description; what it returns is the stage every continuation method
	 * forwards to.
	 */
	protected final Function<INativeMeasureDescription, IHasAtLeastOneMeasure> resultConsumer;

	public SimpleNativeMeasureBuilder(
			final Function<INativeMeasureDescription, IHasAtLeastOneMeasure> resultConsumer,
			final BaseMeasureBuilder base,
			final String alias) {
		super();
		this.alias = alias;
		this.resultConsumer = resultConsumer;
		this.base = base;
	}

	/**
	 * Keeps the consumer and alias and swaps only the common settings.
	 */
	protected SimpleNativeMeasureBuilder withBase(final BaseMeasureBuilder newBase) {
		return new SimpleNativeMeasureBuilder(this.resultConsumer, newBase, this.alias);
	}

	protected INativeMeasureDescription toDescription() {
		// A fresh description is created on every call, so repeated end calls never share one
		// object.
		final NativeMeasureDescription result = new NativeMeasureDescription();

		// Common
		base.applyParametersToMeasureDescription(result);

		// Specific
		if (alias != null) {
			// A null alias is skipped, so the description keeps whatever alias its constructor
			// gave it instead of being set to null.
			result.setAlias(alias);
		}

		return result;
	}

	@Override
	public ICanStartBuildingMeasures.INativeMeasureBuilder withAlias(final String alias) {
		// Replaces the alias only; calling withAlias again overwrites the earlier value in the new
		// builder.
		return new SimpleNativeMeasureBuilder(this.resultConsumer, this.base, alias);
	}

	@Override
	public ICanStartBuildingMeasures.INativeMeasureBuilder isVisible(final boolean visibility) {
		// Visibility, folder, measure groups and formatter are stored in a derived
		// BaseMeasureBuilder through withBase.
		return withBase(this.base.withVisibility(visibility));
	}

	@Override
	public ICanStartBuildingMeasures.INativeMeasureBuilder withinFolder(final String folder) {
		return withBase(this.base.withFolder(folder));
	}

	@Override
	public ICanStartBuildingMeasures.INativeMeasureBuilder withMeasureGroups(final String... groups)
			throws IllegalArgumentException {
		return withBase(this.base.withMeasureGroups(groups));
	}

	@Override
	public ICanStartBuildingMeasures.INativeMeasureBuilder withFormatter(final String formatter) {
		return withBase(this.base.withFormatter(formatter));
	}

	protected IHasAtLeastOneMeasure end() {
		// Builds the description and returns whatever the consumer yields; every continuation
		// method below depends on this.
		return resultConsumer.apply(toDescription());
	}

	@Override
	public ICanStartBuildingMeasures.INativeMeasureBuilder withContributorsCount() {
		// Finishes this measure first, so the next native measure is started on the stage returned
		// after this one is handed over.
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
