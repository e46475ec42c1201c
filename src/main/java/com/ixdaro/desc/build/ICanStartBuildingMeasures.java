package com.ixdaro.desc.build;

import com.ixdaro.collections.impl.Immutable;
import com.ixdaro.copper.ICopperContext;
import com.syvirel.biz.pivot.definitions.IBasicAggregatedMeasureDescription;
import com.syvirel.biz.pivot.definitions.IPostProcessorDescription;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Entry builder for aggregation measure definitions.
 */
public interface ICanStartBuildingMeasures {

	/**
	 * Allows building a native measure that corresponds to the number of contributors contributing to an aggregated
	 * record.
	 */
	INativeMeasureBuilder withContributorsCount();

	/**
	 * Allows building a native measure that corresponds to the update operation timestamp.
	 */
	INativeMeasureBuilder withUpdateTimestamp();

	/**
	 * Allows building a pre-aggregated measure, i.e. a measure stored in the fact table computed with the underlying
	 * database.
	 */
	IPreAggregatedMeasureBuilder withAggregatedMeasure();

	/**
	 * Adds an aggregated measure from an already existing aggregated measure description.
	 */
	IHasAtLeastOneMeasure withAggregatedMeasure(final IBasicAggregatedMeasureDescription measureDescription);

	/**
	 * Allows building a post-processed measure, i.e. a measure based on another measures
	 * and computed after their aggregation.
	 */
	IPostProcessorBuilder withPostProcessor(final String pluginKey);

	/**
	 * Allows building a post-processed measure from an already existing post-processor description.
	 */
	IHasAtLeastOneMeasure withPostProcessor(final IPostProcessorDescription description);

	/**
	 * Applies the passed method that builds measures.
	 *
	 * <p>
	 * This allows specifying the measures into reusable methods whose building state management is left to the current builder.
	 */
	default IHasAtLeastOneMeasure withMeasures(Function<ICanStartBuildingMeasures, IHasAtLeastOneMeasure> builder) {
		// The passed function receives this same builder, and its result becomes the chain's
		// result. A reusable method such as m -> m.withAggregatedMeasure().sum("pnl") therefore
		// plugs in without knowing the concrete builder type. The return type forces that method
		// to add at least one measure.
		return builder.apply(this);
	}

	/**
	 * Allows to define measures with the Copper API.
	 */
	IHasAtLeastOneMeasure withCalculations(final Consumer<ICopperContext> calculations);

	/**
	 * Builds native measures that read directly aggregation results.
	 */
	interface INativeMeasureBuilder extends
			ICanHide<INativeMeasureBuilder>,
			ICanHaveFolder<INativeMeasureBuilder>,
			ICanHaveMeasureGroup<INativeMeasureBuilder>,
			ICanHaveFormatter<INativeMeasureBuilder>,
			IHasAtLeastOneMeasure {

		/**
		 * Sets the measure alias.
		 */
		INativeMeasureBuilder withAlias(final String alias);
	}

	/**
	 * Builds pre-aggregated measures i.e. corresponding to values pre-aggregated into the database.
	 */
	interface IPreAggregatedMeasureBuilder {

		/**
		 * Sets the field corresponding to this pre-aggregated measure.
		 */
		IPreAggregatedMeasureBuilderWithField withField(final String field);

		/**
		 * Equivalent to {@link IPreAggregatedMeasureBuilderWithField#sum()}.
		 * Also sets the field corresponding to this pre-aggregated measure.
		 */
		default ICanBuildPreAggregatedMeasureBuilder sum(final String field) {
			// Shortcut for withField(field).sum(). The field name is handed on unchanged, so any
			// check on it happens in withField.
			return withField(field).sum();
		}

		/**
		 * Equivalent to {@link IPreAggregatedMeasureBuilderWithField#min()}.
		 * Also sets the field corresponding to this pre-aggregated measure.
		 */
		default ICanBuildPreAggregatedMeasureBuilder min(final String field) {
			// Same shape as sum(String): withField first, then the MIN aggregation.
			return withField(field).min();
		}

		/**
		 * Equivalent to {@link IPreAggregatedMeasureBuilderWithField#max()}.
		 * Also sets the field corresponding to this pre-aggregated measure.
		 */
		default ICanBuildPreAggregatedMeasureBuilder max(final String field) {
			// Same shape as sum(String), ending with the MAX aggregation.
			return withField(field).max();
		}

		/**
		 * Equivalent to {@link IPreAggregatedMeasureBuilderWithField#avg()}. Also sets the field corresponding to this
		 * pre-aggregated measure.
		 */
		default ICanBuildPreAggregatedMeasureBuilder avg(final String field) {
			// Same shape as sum(String), ending with the AVG aggregation.
			return withField(field).avg();
		}
	}

	/**
	 * Continues building pre-aggregated measures with their field specified.
	 */
	interface IPreAggregatedMeasureBuilderWithField {

		/**
		 * Sets the aggregation function of the measure.
		 */
		ICanBuildPreAggregatedMeasureBuilder withAggregationFunction(final String aggregationFunction);

		/**
		 * Equivalent to {@link #withAggregationFunction(String)} with "SUM".
		 */
		default ICanBuildPreAggregatedMeasureBuilder sum() {
			// Every shortcut below only passes a fixed aggregation key string. The key, not the
			// method name, is what gets recorded.
			return withAggregationFunction("SUM");
		}

		/**
		 * Equivalent to {@link #withAggregationFunction(String)} with "MIN".
		 */
		default ICanBuildPreAggregatedMeasureBuilder min() {
			return withAggregationFunction("MIN");
		}

		/**
		 * Equivalent to {@link #withAggregationFunction(String)} with "MAX".
		 */
		default ICanBuildPreAggregatedMeasureBuilder max() {
			return withAggregationFunction("MAX");
		}

		/**
		 * Equivalent to {@link #withAggregationFunction(String)} with "AVG".
		 */
		default ICanBuildPreAggregatedMeasureBuilder avg() {
			return withAggregationFunction("AVG");
		}

		/**
		 * Equivalent to {@link #withAggregationFunction(String)} with "LONG".
		 */
		default ICanBuildPreAggregatedMeasureBuilder longSum() {
			// The recorded key is "LONG" even though the method is named longSum. Keep the exact
			// string if the method is renamed.
			return withAggregationFunction("LONG");
		}

		/**
		 * Equivalent to {@link #withAggregationFunction(String)} with "SHORT".
		 */
		default ICanBuildPreAggregatedMeasureBuilder shortSum() {
			return withAggregationFunction("SHORT");
		}

		/**
		 * Equivalent to {@link #withAggregationFunction(String)} with "SQ_SUM".
		 */
		default ICanBuildPreAggregatedMeasureBuilder squareSum() {
			// The recorded key is "SQ_SUM", so the method name and the key differ here too.
			return withAggregationFunction("SQ_SUM");
		}

		/**
		 * Equivalent to {@link #withAggregationFunction(String)} with "GROSS_SUM".
		 */
		default ICanBuildPreAggregatedMeasureBuilder grossSum() {
			return withAggregationFunction("GROSS_SUM");
		}

	}

	/**
	 * Allows to configure remaining optional data of a pre-aggregated measure and to build it.
	 */
	interface ICanBuildPreAggregatedMeasureBuilder extends
			ICanHide<ICanBuildPreAggregatedMeasureBuilder>,
			ICanHaveFolder<ICanBuildPreAggregatedMeasureBuilder>,
			ICanHaveMeasureGroup<ICanBuildPreAggregatedMeasureBuilder>,
			ICanHaveFormatter<ICanBuildPreAggregatedMeasureBuilder>,
			ICanHaveProperty<ICanBuildPreAggregatedMeasureBuilder>,
			IHasAtLeastOneMeasure {

		/**
		 * Sets the measure name.
		 */
		ICanBuildPreAggregatedMeasureBuilder withName(final String name);
	}

	/**
	 * Entry builder for aggregation measure post-processors.
	 */
	interface IPostProcessorBuilder {

		/**
		 * Sets the post-processor plugin key.
		 */
		BuildablePostProcessorBuilder withPluginKey(final String pluginKey);
	}

	/**
	 * Sets optional post-processor properties and completes the building.
	 */
	interface BuildablePostProcessorBuilder extends
			ICanHaveFormatter<BuildablePostProcessorBuilder>,
			ICanHaveFolder<BuildablePostProcessorBuilder>,
			ICanHaveMeasureGroup<BuildablePostProcessorBuilder>,
			IHasAtLeastOneMeasure,
			ICanHide<BuildablePostProcessorBuilder> {

		/**
		 * Defines a property of the post-processor. The set of available properties is defined by each particular
		 * post-processor.
		 */
		BuildablePostProcessorBuilder withProperty(final String propertyName, final Object propertyValue);

		/**
		 * Sets the underlying measures of the post-processor measure. The given measures are joined by commas into
		 * the "underlyingMeasures" property.
		 */
		default BuildablePostProcessorBuilder withUnderlyingMeasures(final String... measures) {
			// Measures are joined in the given order into one string. For example, ("pnl", "qty")
			// sets "underlyingMeasures" to "pnl,qty".
			return this.withProperty("underlyingMeasures",
					Immutable.list(measures).join(","));
		}

		/**
		 * Specifies which handlers should receive the continuous query for the current post-processor.
		 */
		default BuildablePostProcessorBuilder withContinuousQueryHandlers(final String... handlers) {
			// Same comma joining as withUnderlyingMeasures, stored under
			// "continuousQueryHandlerKeys".
			return this.withProperty("continuousQueryHandlerKeys",
					Immutable.list(handlers).join(","));
		}

	}

}
