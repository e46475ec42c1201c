/*
 * Builds an epoch dimension description for a cube with an immutable, chaining builder: every
 * setter returns a fresh builder that copies all fields and swaps one value. Branch and epoch
 * levels are edited through a nested level builder. Its end() passes the finished level back
 * through a function that rebuilds the outer builder with it. The outer end() turns the collected
 * fields into an EpochDimensionDescription and registers it on the parent cube builder. Every
 * cube-level method here calls end() first and then forwards to that parent, so moving on to any
 * cube setting closes the epoch dimension.
 */
package com.ixdaro.builders.dimensions;

import com.ixdaro.builders.SimpleCubeDescriptionBuilder;
import com.ixdaro.desc.build.IAggregatesCacheDescriptionCompleteBuilder;
import com.ixdaro.desc.build.IBuildableAggregateProviderDescriptionBuilder;
import com.ixdaro.desc.build.ICanBuildCommonCubeDescription;
import com.ixdaro.desc.build.ICanBuildCubeDescription;
import com.ixdaro.desc.build.IPluginDescriptionBuilder;
import com.ixdaro.desc.build.dimensions.IEpochDimensionBuilder;
import com.ixdaro.desc.build.distributed.IDataCubeDescriptionBuilder;
import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.context.ICanStartBuildingMdxContext;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.drillthrough.ICanStartBuildingDrillthroughProperties;
import com.syvirel.biz.pivot.context.subcube.ICanStartBuildingSubCubeProperties;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;
import com.syvirel.biz.pivot.definitions.IAggregateProviderDefinition;
import com.syvirel.biz.pivot.definitions.IComparatorDescription;
import com.syvirel.biz.pivot.definitions.IEpochDimensionDescription;
import com.syvirel.biz.pivot.definitions.impl.EpochDimensionDescription;
import com.syvirel.fwk.filtering.ICondition;

import java.util.function.Function;

/**
 * Simple builder creating an {@link IEpochDimensionDescription} and injecting it inside the {@link
 * SimpleCubeDescriptionBuilder} that created this builder.
 *
 * @see IEpochDimensionBuilder
 */
public class SimpleEpochDimensionBuilder<DescriptionT> implements IEpochDimensionBuilder<DescriptionT> {

	/** Parent builder, to continue chaining methods after this builder concludes. */
	protected final SimpleCubeDescriptionBuilder<DescriptionT> parent;

	/** See {@link #withinFolder(String)} */
	protected final String folder;
	/** See {@link #withMeasureGroups(String...)} */
	protected final String measureGroups;
	/** See {@link #isVisible(boolean)} */
	protected final boolean visible;
	/** See {@link #withBranchLevel()} */
	protected final EpochLevelDescription branchLevel;
	/** See {@link #withEpochLevel()} */
	protected final EpochLevelDescription epochLevel;

	/**
	 * Starts from the parent's default folder and measure groups and is visible. The branch level
	 * has a null formatter and a comparator that lists the master branch name first. There is no
	 * epoch level, so end() builds a description with the epoch level turned off.
	 */
	public SimpleEpochDimensionBuilder(SimpleCubeDescriptionBuilder<DescriptionT> parent) {
		this(
				parent,
				SimpleCubeDescriptionBuilder.DEFAULT_FOLDER,
				SimpleCubeDescriptionBuilder.DEFAULT_MEASURE_GROUPS,
				true,
				// by default the master branch comes first
				new EpochLevelDescription(null, new AllAlternativesComparatorBuilder()
						.withFirstObjects(IEpoch.MASTER_BRANCH_NAME).toDescription()),
				null
		);
	}

	/**
	 * Full constructor used by every copy-on-change method. branchLevel and epochLevel may be
	 * null, and end() skips the matching setters when they are.
	 */
	public SimpleEpochDimensionBuilder(
			SimpleCubeDescriptionBuilder<DescriptionT> parent,
			String folder,
			String measureGroups,
			boolean visible,
			EpochLevelDescription branchLevel,
			EpochLevelDescription epochLevel
	) {
		this.parent = parent;
		this.folder = folder;
		this.measureGroups = measureGroups;
		this.visible = visible;
		this.branchLevel = branchLevel;
		this.epochLevel = epochLevel;
	}

	protected SimpleCubeDescriptionBuilder<DescriptionT> end() {
		// The second flag follows whether an epoch level was set. The default constructor leaves
		// epochLevel null, so the flag stays false until withEpochLevel() followed by its end()
		// has been called.
		final IEpochDimensionDescription description = new EpochDimensionDescription(
				true,
				epochLevel != null,
				visible
		);

		description.setFolder(folder);
		description.setMeasureGroups(measureGroups);

		// A null branch level leaves the description's branch formatter and comparator unset.
		if (branchLevel != null) {
			description.setBranchLevelFormatter(branchLevel.formatter);
			description.setBranchLevelComparator(branchLevel.comparator);
		}

		if (epochLevel != null) {
			description.setEpochLevelFormatter(epochLevel.formatter);
			description.setEpochLevelComparator(epochLevel.comparator);
		}

		// Hands the finished description to the parent and returns the result, so the caller goes
		// on chaining on the cube builder.
		return parent.withEpochDimension(description);
	}

	@Override
	public IEpochDimensionBuilder<DescriptionT> withinFolder(String folder) {
		// Returns a copy and leaves this builder unchanged, so an earlier reference still holds
		// the old folder.
		return new SimpleEpochDimensionBuilder<>(parent, folder, measureGroups, visible, branchLevel, epochLevel);
	}

	@Override
	public IEpochDimensionBuilder<DescriptionT> withMeasureGroups(String... measureGroupNames) throws IllegalArgumentException {
		// The parent's helper joins the names into one string and is declared to throw
		// IllegalArgumentException. The builder stores only the joined form.
		return new SimpleEpochDimensionBuilder<>(
				parent,
				folder,
				SimpleCubeDescriptionBuilder.joinMeasureGroups(measureGroupNames),
				visible,
				branchLevel,
				epochLevel
		);
	}

	@Override
	public IEpochDimensionBuilder<DescriptionT> isVisible(boolean visible) {
		return new SimpleEpochDimensionBuilder<>(parent, folder, measureGroups, visible, branchLevel, epochLevel);
	}

	@Override
	public IEpochDimensionBuilder.EpochLevelBuilder<DescriptionT> withBranchLevel() {
		// The lambda captures this builder's other fields and installs the finished level as
		// branchLevel. The level builder starts from the default formatter and a new comparator
		// builder, not from the current branch level. The master-first ordering set by the default
		// constructor is therefore dropped unless withFirstObjects adds it again.
		return new ResultConsumerEpochLevelBuilder<>(
				eld -> new SimpleEpochDimensionBuilder<>(parent, folder, measureGroups, visible, eld, epochLevel),
				SimpleCubeDescriptionBuilder.DEFAULT_LEVEL_FORMATTER, new AllAlternativesComparatorBuilder()
		);
	}

	@Override
	public IEpochDimensionBuilder.EpochLevelBuilder<DescriptionT> withEpochLevel() {
		// Same as withBranchLevel, but the result replaces epochLevel. Once the level builder's
		// end() runs, epochLevel is non-null and the dimension's end() turns the epoch level on.
		return new ResultConsumerEpochLevelBuilder<>(
				eld -> new SimpleEpochDimensionBuilder<>(parent, folder, measureGroups, visible, branchLevel, eld),
				SimpleCubeDescriptionBuilder.DEFAULT_LEVEL_FORMATTER, new AllAlternativesComparatorBuilder()
		);
	}

	@Override
	public ICanBuildCommonCubeDescription<DescriptionT> withAggregationProcedures(
			Function<ICanBuildCommonCubeDescription.IAggregationProceduresBuilder, ICanBuildCommonCubeDescription.IAggregationProceduresBuilder> builderConsumer
	) {
		// Like every forwarding method below, this ends the epoch dimension first. Each call
		// registers the dimension on the parent before applying the cube setting.
		return end().withAggregationProcedures(builderConsumer);
	}

	@Override
	public IBuildableAggregateProviderDescriptionBuilder.AggregateProviderBuilder<DescriptionT> withAggregateProvider() {
		return end().withAggregateProvider();
	}

	@Override
	public ICanBuildCubeDescription<DescriptionT> withAggregateProvider(IAggregateProviderDefinition provider) {
		return end().withAggregateProvider(provider);
	}

	@Override
	public IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withDrillthroughExecutor() {
		return end().withDrillthroughExecutor();
	}

	@Override
	public IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withQueryExecutor() {
		return end().withQueryExecutor();
	}

	@Override
	public IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withAggregatesContinuousQueryEngine() {
		return end().withAggregatesContinuousQueryEngine();
	}

	@Override
	public IAggregatesCacheDescriptionCompleteBuilder.AggregatesCacheDescriptionBuilder<DescriptionT> withAggregatesCache() {
		return end().withAggregatesCache();
	}

	@Override
	public ICanBuildCubeDescription<DescriptionT> withoutAutoFactlessHierarchies() {
		return end().withoutAutoFactlessHierarchies();
	}

	@Override
	public ICanBuildCubeDescription<DescriptionT> withDefaultMeasures(String... measureNames) {
		return end().withDefaultMeasures(measureNames);
	}

	@Override
	public IDataCubeDescriptionBuilder asDataCube() {
		return end().asDataCube();
	}

	@Override
	public DescriptionT build() {
		// Registers the epoch dimension and builds the whole cube description in one step.
		return end().build();
	}

	@Override
	public ICanBuildCubeDescription<DescriptionT> withSharedContextValue(IContextValue contextValue) {
		return end().withSharedContextValue(contextValue);
	}

	@Override
	public ICanBuildCubeDescription<DescriptionT> withSharedContextValues(IContextValue... contextValues) {
		return end().withSharedContextValues(contextValues);
	}

	@Override
	public ICanStartBuildingMdxContext.IMdxContextBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedMdxContext() {
		return end().withSharedMdxContext();
	}

	@Override
	public ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedDrillthroughProperties() {
		return end().withSharedDrillthroughProperties();
	}

	@Override
	public ICanStartBuildingSubCubeProperties.IEmptyBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedSubCubeProperties() {
		return end().withSharedSubCubeProperties();
	}

	@Override
	public ICanBuildCubeDescription<IActivePivotInstanceDescription> withFilter(ICondition filter) {
		return end().withFilter(filter);
	}

	/** Simple POJO holding on to information passed to the {@link IEpochDimensionBuilder.EpochLevelBuilder} instance. */
	protected static class EpochLevelDescription {
		/**
		 * Formatter name for the level; it is null in the default branch level created by the
		 * first constructor.
		 */
		public final String formatter;
		/**
		 * Comparator description applied to the level's members when end() copies it onto the
		 * dimension description.
		 */
		public final IComparatorDescription comparator;

		public EpochLevelDescription(String formatter, IComparatorDescription comparator) {
			this.formatter = formatter;
			this.comparator = comparator;
		}
	}

	/** Simple implementation of {@link IEpochDimensionBuilder.EpochLevelBuilder} completing the builder when {@link #end()} is called. */
	protected static class ResultConsumerEpochLevelBuilder<DescriptionT>
			implements IEpochDimensionBuilder.EpochLevelBuilder<DescriptionT> {

		/**
		 * Continuation that receives the finished level and returns the outer builder rebuilt with
		 * it. It is supplied by withBranchLevel or withEpochLevel and fixes which of the two
		 * levels gets replaced.
		 */
		protected final Function<EpochLevelDescription, IEpochDimensionBuilder<DescriptionT>> resultConsumer;

		protected final String formatter;
		/**
		 * Collects comparator settings. Each setter below stores the builder returned by its call,
		 * and end() turns it into a description.
		 */
		protected final AllAlternativesComparatorBuilder comparator;

		public ResultConsumerEpochLevelBuilder(
				Function<EpochLevelDescription, IEpochDimensionBuilder<DescriptionT>> resultConsumer,
				String formatter,
				AllAlternativesComparatorBuilder comparator
		) {
			this.resultConsumer = resultConsumer;
			this.formatter = formatter;
			this.comparator = comparator;
		}

		@Override
		public IEpochDimensionBuilder.EpochLevelBuilder<DescriptionT> withFormatter(String formatter) {
			// Only the formatter changes; the consumer and the comparator carry over to the copy.
			return new ResultConsumerEpochLevelBuilder<>(resultConsumer, formatter, comparator);
		}

		@Override
		public IEpochDimensionBuilder.EpochLevelBuilder<DescriptionT> withComparator(IComparatorDescription comparator) {
			// Uses this.comparator because the parameter of the same name hides the field.
			return new ResultConsumerEpochLevelBuilder<>(
					resultConsumer,
					formatter,
					this.comparator.withComparator(comparator)
			);
		}

		@Override
		public IEpochDimensionBuilder.EpochLevelBuilder<DescriptionT> withComparator(String name) {
			// Selects a comparator by name; the formatter and the consumer are kept.
			return new ResultConsumerEpochLevelBuilder<>(resultConsumer, formatter, comparator.withComparator(name));
		}

		@Override
		public IEpochDimensionBuilder.EpochLevelBuilder<DescriptionT> withFirstObjects(Object... firstObjects) {
			// Objects given here are ordered first by the level comparator, as the default
			// constructor does with the master branch name.
			return new ResultConsumerEpochLevelBuilder<>(
					resultConsumer,
					formatter,
					comparator.withFirstObjects(firstObjects)
			);
		}

		@Override
		public IEpochDimensionBuilder.EpochLevelBuilder<DescriptionT> withLastObjects(Object... lastObjects) {
			return new ResultConsumerEpochLevelBuilder<>(
					resultConsumer,
					formatter,
					comparator.withLastObjects(lastObjects)
			);
		}

		@Override
		public IEpochDimensionBuilder.EpochLevelBuilder<DescriptionT> withComparatorOrder(String name, Object... order) throws IllegalArgumentException {
			// Declared to throw IllegalArgumentException; nothing here catches it, so it reaches
			// the caller before any copy is made.
			return new ResultConsumerEpochLevelBuilder<>(
					resultConsumer,
					formatter,
					comparator.withComparatorOrder(name, order)
			);
		}

		@Override
		public IEpochDimensionBuilder<DescriptionT> end() {
			// The comparator builder becomes a description only here. The outer builder then keeps
			// just the formatter string and that description, never the comparator builder itself.
			final EpochLevelDescription result = new EpochLevelDescription(formatter, comparator.toDescription());
			return resultConsumer.apply(result);
		}
	}

	@Override
	public IEpochDimensionBuilder<DescriptionT> withEpochDimension() {
		// Already inside an epoch dimension, so the current builder is returned as it is rather
		// than a new one.
		return this;
	}
}
