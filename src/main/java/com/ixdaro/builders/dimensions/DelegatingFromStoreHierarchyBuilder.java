/*
 * Wraps a SimpleHierarchyBuilder so that hierarchy settings keep returning the factless from-store
 * builder types. Most fluent calls forward to the delegate and wrap its result in a new instance
 * of this class. Level calls switch to a DelegatingFromStoreLevelBuilder, and the
 * aggregation-procedure call returns to this type through a callback. end() passes the delegate's
 * description stub and aggregation procedure to the parent dimension. The cube-level methods all
 * go through end() first, so the hierarchy is added to its dimension before the cube-level setting
 * applies.
 */
package com.ixdaro.builders.dimensions;

import com.ixdaro.copper.HierarchyIdentifier;
import com.ixdaro.desc.build.IAggregatesCacheDescriptionCompleteBuilder;
import com.ixdaro.desc.build.IAggregationProcedureBuilder;
import com.ixdaro.desc.build.ICanBuildCubeDescription;
import com.ixdaro.desc.build.IPluginDescriptionBuilder;
import com.ixdaro.desc.build.dimensions.ICanBeFactless;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;

/**
 * Implementation of {@link ICanBeFactless.FromStoreHierarchyBuilder}
 * delegating most of its builder logic to an instance of {@link
 * SimpleHierarchyBuilder}.
 *
 */
class DelegatingFromStoreHierarchyBuilder implements ICanBeFactless.FromStoreHierarchyBuilder {

	/** The actual delegate builder holding the common building logic */
	protected final SimpleHierarchyBuilder delegate;

	/**
	 * Constructor.
	 *
	 * @param delegate the base builder
	 */
	public DelegatingFromStoreHierarchyBuilder(SimpleHierarchyBuilder delegate) {
		this.delegate = delegate;
	}

	/**
	 * Finalize the dimension this hierarchy is part of.
	 *
	 * @return the parent {@link SimpleDimensionBuilder} of this hierarchy
	 */
	protected SimpleDimensionBuilder end() {
		// Closes the hierarchy by adding the delegate's description stub to the parent dimension,
		// together with whatever aggregation procedure the delegate currently holds, and returns
		// the dimension builder for further chaining.
		return delegate.parent.addHierarchy(
				delegate.createDescriptionStub(),
				delegate.getAggregationProcedureDescription());
	};

	@Override
	public ICanBeFactless.FromStoreHierarchyBuilder isVisible(boolean visibility) {
		// Wrapping the delegate's result keeps the caller on the from-store interface rather than
		// on the generic hierarchy builder.
		return new DelegatingFromStoreHierarchyBuilder(delegate.isVisible(visibility));
	}

	@Override
	public ICanBeFactless.FromStoreHierarchyBuilder asDefaultHierarchy() {
		return new DelegatingFromStoreHierarchyBuilder(delegate.asDefaultHierarchy());
	}

	@Override
	public ICanBeFactless.FromStoreHierarchyBuilder withinFolder(String folder) {
		return new DelegatingFromStoreHierarchyBuilder(delegate.withinFolder(folder));
	}

	@Override
	public ICanBeFactless.FromStoreLevelBuilder withLevel(String name) {
		// The delegate opens the level with a null second argument, and the result is wrapped so
		// the caller must go through the from-store level steps; the wrapper's constructor asserts
		// the result is a SimpleBuildableLevelBuilder.
		return new DelegatingFromStoreLevelBuilder(delegate.withLevel(name, null));
	}

	@Override
	public ICanBeFactless.FromStoreLevelBuilder withLevelOfSameName() {
		// The level takes the hierarchy's own name, so a hierarchy named "Currency" yields a level
		// named "Currency".
		return withLevel(delegate.hierarchyName);
	}

	@Override
	public ICanBeFactless.FromStoreHierarchyBuilder withHierarchyProperty(String key, String value) {
		return new DelegatingFromStoreHierarchyBuilder(delegate.withHierarchyProperty(key, value));
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public IAggregationProcedureBuilder.IWithAggregationProcedure<ICanBeFactless.FromStoreHierarchyBuilder> withAggregationProcedure(String pluginKey) {
		// The callback receives the finished procedure description, stores it on the delegate, and
		// wraps the result, so completing the procedure chain returns the caller to this builder
		// type.
		final AnalysisAggregationProcedureBuilder<ICanBeFactless.FromStoreHierarchyBuilder> procedureBuilder = new AnalysisAggregationProcedureBuilder<>(
				origin -> new DelegatingFromStoreHierarchyBuilder(delegate.setAggregationProcedure(origin)));
		// The raw cast bridges the procedure builder's generic type to the declared return type,
		// and the procedure is scoped to this hierarchy alone by identifying it through the parent
		// dimension name and the hierarchy name.
		return (IAggregationProcedureBuilder.IWithAggregationProcedure) procedureBuilder.withAggregationProcedure(pluginKey)
				.handlingHierarchies(new HierarchyIdentifier(delegate.parent.name, delegate.hierarchyName));
	}

	/**
	 * {@link ICanBuildAggregateProviderDescription#withDrillthroughExecutor()}
	 *
	 * @see #end()
	 */
	protected IPluginDescriptionBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withDrillthroughExecutor() {
		// Like the other cube-level methods below, this one first closes the hierarchy through
		// end() and then continues on the returned dimension builder.
		return end().withDrillthroughExecutor();
	}

	/**
	 * {@link ICanBuildAggregateProviderDescription#withQueryExecutor()}
	 *
	 * @see #end()
	 */
	protected IPluginDescriptionBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withQueryExecutor() {
		return end().withQueryExecutor();
	}

	/**
	 * {@link ICanBuildAggregateProviderDescription#withAggregatesContinuousQueryEngine()}
	 *
	 * @see #end()
	 */
	protected IPluginDescriptionBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withAggregatesContinuousQueryEngine() {
		return end().withAggregatesContinuousQueryEngine();
	}

	/**
	 * {@link ICanBuildAggregateProviderDescription#withAggregatesCache()}
	 *
	 * @see #end()
	 */
	protected IAggregatesCacheDescriptionCompleteBuilder.AggregatesCacheDescriptionBuilder<IActivePivotInstanceDescription> withAggregatesCache() {
		return end().withAggregatesCache();
	}

	/**
	 * {@link ICanBuildAggregateProviderDescription#withoutAutoFactlessHierarchies()}
	 *
	 * @see #end()
	 */
	protected ICanBuildCubeDescription<IActivePivotInstanceDescription> withoutAutoFactlessHierarchies() {
		return end().withoutAutoFactlessHierarchies();
	}

	/**
	 * {@link ICanBuildCube#withSharedContextValue(IContextValue)}
	 *
	 * @see #end()
	 */
	protected ICanBuildCubeDescription<IActivePivotInstanceDescription> withSharedContextValue(IContextValue value) {
		return end().withSharedContextValue(value);
	}

	@Override
	public ICanBeFactless.FromStoreHierarchyBuilder slicing() {
		// Slicing and virtual flags are recorded on the delegate, and the result is rewrapped,
		// like the other settings.
		return new DelegatingFromStoreHierarchyBuilder(delegate.slicing());
	}

	@Override
	public ICanBeFactless.FromStoreHierarchyBuilder virtual() {
		return new DelegatingFromStoreHierarchyBuilder(delegate.virtual());
	}

}
