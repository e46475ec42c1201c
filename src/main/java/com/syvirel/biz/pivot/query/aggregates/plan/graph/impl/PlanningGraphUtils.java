package com.syvirel.biz.pivot.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.api.partitioning.IPartitioningSnapshot;
import com.ixdaro.activepivot.core.impl.internal.partitioning.PartitioningSnapshot;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.query.aggregates.IExecutionPlan;
import com.syvirel.biz.pivot.query.aggregates.impl.ActivePivotAggregatesRetriever;
import com.syvirel.biz.pivot.query.aggregates.plan.impl.ExecutionPlan;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Value;

/**
 * Class for utility methods related to the graph.
 *
 */
public class PlanningGraphUtils {


	/**
	 * Returns all the keys of top (root) nodes in the planning graph.
	 *
	 * @param retriever The retriever
	 * @return A {@link Collection} of {@link AggregatesRetrievalKey keys} representing root nodes.
	 */
	public static Collection<AggregatesRetrievalKey> getTopNodesAsRetrievalKeys(
			final ActivePivotAggregatesRetriever retriever) {
		// A set, because equal keys can come from several roots or children.
		// AggregatesRetrievalKey compares by value across all its fields. Every root must be a
		// RootNode and every child an ARetrievalNode, or the casts throw ClassCastException.
		final Collection<AggregatesRetrievalKey> topNodeKeys = new HashSet<>();
		// one key per requested measure of each child of every root
		retriever.getPlanningGraph().getRoots().forEach(r -> r.getChildren().stream()
				.map(ARetrievalNode.class::cast).forEach(node -> ((RootNode) r)
						.getRequestedMeasures(null, null, null).forEach(measure -> topNodeKeys.add(
								createTopKeyForMeasure(measure, retriever, node)))));

		return topNodeKeys;
	}

	/**
	 * Creates a top (roots) node key, for a given measure of a given {@link ARetrievalNode node}.
	 *
	 * @param measure The measure
	 * @param retriever The retriever
	 * @param node The node
	 * @return the top node key, for the targeted measure of the provided node.
	 */
	protected static AggregatesRetrievalKey createTopKeyForMeasure(final IMeasureMember measure,
			final ActivePivotAggregatesRetriever retriever, final ARetrievalNode node) {
		// An EmptyNode starts from PartitioningSnapshot.NONE instead of its own partitioning.
		final IPartitioningSnapshot largestPartitioning = fetchLargestAvailablePartitioning(retriever,
				node instanceof EmptyNode ? PartitioningSnapshot.NONE : node.getPartitioning(), measure);
		// Force the partition ID for roots to 0
		return new AggregatesRetrievalKey(node.getLocation(), node.getFilter(), largestPartitioning,
				measure.getName(), 0);
	}

	/**
	 * Fetches the largest {@link IPartitioningSnapshot} that might be available for a measure.
	 *
	 * <p>
	 * This is found by collecting the partitionings of each {@link ExecutionPlan plan} which
	 * includes the {@link IMeasureMember measure}, starting from the base partitioning.
	 *
	 * @param retriever The retriever
	 * @param basePartitioning The partitioning of the base location
	 * @param measure The measure member
	 * @return the partitioning
	 */
	protected static IPartitioningSnapshot fetchLargestAvailablePartitioning(
			final ActivePivotAggregatesRetriever retriever,
			final IPartitioningSnapshot basePartitioning, final IMeasureMember measure) {

		// Only measure providers that declare the measure by name are considered.
		final Collection<IMeasuresProvider> measuresProviders = retriever.getTopLevelExecutionPlans()
				.keySet()
				.stream()
				.filter(mp -> mp.containsMeasure(measure.getName()))
				.collect(Collectors.toList());

		// Folds from the base partitioning. A plan's partitioning replaces the current one when
		// its algorithm is implied by the current algorithm under the identity mapping, otherwise
		// the current one stays. Providers without a top-level plan are dropped.
		return measuresProviders.stream()
				.map(measureProvider ->
						retriever.getTopLevelExecutionPlans().get(measureProvider))
				.filter(Objects::nonNull)
				.map(IExecutionPlan::getPartitioning)
				.reduce(basePartitioning, (largest, partitioning) -> partitioning.getAlgorithm()
						.isImpliedBy(largest.getAlgorithm(),
								retriever.getPartitioningFieldsIdentityMapping()) ? partitioning : largest);
	}

	/**
	 * Represents a graph node uniquely which can be used to retrieve aggregates from the retriever.
	 *
	 * <p>
	 * Concept borrowed from {@link ARetrievalNode aggregates retrieval nodes} of the
	 * {@link PlanningGraph}.
	 *
	 */
	@Value
	protected static class AggregatesRetrievalKey {

		/** The location of this retrieval */
		protected final ILocation location;
		/** The cube filter of this retrieval */
		protected final ICubeFilter cubeFilter;
		/** The name of the measure retrieved (as a String) */
		protected final String measureName;
		/** The partitioning used to retrieve this aggregate */
		protected final IPartitioningSnapshot partitioning;

		/** The identifier of the partition considered for this retrieval */
		protected final int partitionId;

		/**
		 * Creates a new retrieval key.
		 *
		 * @param location of the retrieval
		 * @param cubeFilter of the retrieval
		 * @param partitioning used for the retrieval
		 * @param measure name of the retrieved measure
		 * @param partitionId identifier of the considered partition
		 */
		public AggregatesRetrievalKey(final ILocation location, final ICubeFilter cubeFilter,
				final IPartitioningSnapshot partitioning, final String measure, final int partitionId) {
			// The parameter order (partitioning, then measure name) differs from the field order.
			// Callers pass positionally, so keep the two in step.
			this.location = location;
			this.cubeFilter = cubeFilter;
			this.partitioning = partitioning;
			this.measureName = measure;
			this.partitionId = partitionId;
		}


	}


}
