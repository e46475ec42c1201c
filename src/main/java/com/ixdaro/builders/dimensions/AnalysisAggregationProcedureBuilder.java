/*
 * Builds an analysis aggregation procedure description step by step. Each step clones the current
 * description, changes the clone and wraps it in a new builder that shares the same consumer, so
 * the earlier builder's description object is not the one being changed. The steps set the plugin
 * key, the handled hierarchies or none, the underlying levels and join measures, and properties.
 * end passes the finished description to the consumer, whose result is the parent builder to
 * continue with.
 */
package com.ixdaro.builders.dimensions;

import com.ixdaro.copper.HierarchyIdentifier;
import com.ixdaro.copper.LevelIdentifier;
import com.ixdaro.desc.build.IAggregationProcedureBuilder.ICanHaveHandledHierarchies;
import com.ixdaro.desc.build.IAggregationProcedureBuilder.ICanHaveJoinMeasures;
import com.ixdaro.desc.build.IAggregationProcedureBuilder.ICanHaveUnderlyingLevels;
import com.ixdaro.desc.build.IAggregationProcedureBuilder.IDefaultAggregationProcedureBuilder;
import com.ixdaro.desc.build.IAggregationProcedureBuilder.IWithAggregationProcedure;
import com.ixdaro.desc.build.IAggregationProcedureBuilder.IWithCompleteAggregationProcedure;
import com.selsaren.util.impl.QfsLists;
import com.syvirel.biz.pivot.definitions.IAnalysisAggregationProcedureDescription;
import com.syvirel.biz.pivot.definitions.IJoinMeasureDescription;
import com.syvirel.biz.pivot.definitions.impl.AnalysisAggregationProcedureDescription;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/** Builder class for the {@link IAnalysisAggregationProcedureDescription} */
public class AnalysisAggregationProcedureBuilder<ParentT> implements
		IDefaultAggregationProcedureBuilder<ParentT>,
		ICanHaveHandledHierarchies<IWithAggregationProcedure<ParentT>>,
		IWithAggregationProcedure<ParentT> {

	/** Description being built */
	protected final AnalysisAggregationProcedureDescription description;
	/** Consumer used to return to the parent */
	protected final Function<IAnalysisAggregationProcedureDescription, ParentT> consumer;

	/**
	 * Constructor
	 */
	public AnalysisAggregationProcedureBuilder(final Function<IAnalysisAggregationProcedureDescription, ParentT> consumer) {
		this(new AnalysisAggregationProcedureDescription(), consumer);
	}

	/**
	 * Constructor
	 */
	protected AnalysisAggregationProcedureBuilder(
			final AnalysisAggregationProcedureDescription description,
			final Function<IAnalysisAggregationProcedureDescription, ParentT> consumer) {
		this.description = description;
		this.consumer = consumer;
	}

	@Override
	public ICanHaveHandledHierarchies<IWithAggregationProcedure<ParentT>> withAggregationProcedure(
			final String pluginKey) {
		return new AnalysisAggregationProcedureBuilder<>(
				this.description.clone().setPluginKey(pluginKey),
				this.consumer);
	}

	@Override
	public IWithAggregationProcedure<ParentT> handlingHierarchies(
			HierarchyIdentifier firstHierarchy,
			HierarchyIdentifier... otherHierarchies) {
		// Merges the first argument with the rest into one list, so at least one hierarchy is
		// always given.
		final List<HierarchyIdentifier> hierarchies = QfsLists.toList(firstHierarchy, otherHierarchies);
		return new AnalysisAggregationProcedureBuilder<>(
				this.description.clone().withHandledHierarchies(hierarchies),
				this.consumer);
	}

	@Override
	public IWithAggregationProcedure<ParentT> withoutHierarchies() {
		return new AnalysisAggregationProcedureBuilder<>(
				this.description.clone().withHandledHierarchies(Collections.emptyList()),
				this.consumer);
	}

	@Override
	public ICanHaveJoinMeasures<ParentT, IWithCompleteAggregationProcedure<ParentT>> withUnderlyingLevels(
			LevelIdentifier firstLevel,
			LevelIdentifier... otherLevels) {
		final List<LevelIdentifier> levels = QfsLists.toList(firstLevel, otherLevels);
		final AnalysisAggregationProcedureBuilder<ParentT> builder
				= new AnalysisAggregationProcedureBuilder<>(
						this.description.clone().withUnderlyingLevels(levels),
						this.consumer);
		// metaCast only retypes this same builder to the step interface being returned; no object
		// conversion takes place.
		return metaCast(builder);
	}

	@Override
	public ICanHaveUnderlyingLevels<ParentT, IWithCompleteAggregationProcedure<ParentT>> withJoinMeasures(
			IJoinMeasureDescription firstMeasure,
			IJoinMeasureDescription... joinMeasures) {
		final List<IJoinMeasureDescription> measures = QfsLists.toList(firstMeasure, joinMeasures);
		final AnalysisAggregationProcedureBuilder<ParentT> builder
				= new AnalysisAggregationProcedureBuilder<>(
						this.description.clone().setJoinMeasures(measures),
						this.consumer);
		// Like withUnderlyingLevels, it is returned through metaCast as the step that accepts the
		// other of the two settings.
		return metaCast(builder);
	}

	@Override
	public IWithAggregationProcedure<ParentT> withProperty(
			final String propertyName,
			final String propertyValue) {
		final AnalysisAggregationProcedureBuilder<ParentT> builder
				= new AnalysisAggregationProcedureBuilder<>(
						this.description.clone(),
						this.consumer);
		// The property is written on the new builder's cloned description, not on this builder's.
		builder.description.getProperties().setProperty(propertyName, propertyValue);
		return builder;
	}

	@Override
	public ParentT end() {
		// Passes the description object itself, not a clone, to the consumer.
		return this.consumer.apply(this.description);
	}

	/**
	 * Unchecked cast whose target type is inferred from the return type at each call site.
	 */
	private <T> T metaCast(final Object toCast) {
		return (T) toCast;
	}

}
