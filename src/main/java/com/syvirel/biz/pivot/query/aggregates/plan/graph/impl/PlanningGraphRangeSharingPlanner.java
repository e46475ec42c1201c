package com.syvirel.biz.pivot.query.aggregates.plan.graph.impl;

import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.cube.provider.impl.PrimitiveRangeLocationPlan;
import com.syvirel.biz.pivot.cube.provider.impl.RangeLocationPlan;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.postprocessing.ILinearPostProcessor;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.impl.ActivePivotAggregatesRetriever;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adds the ranges to the graph, based on the requirements set in the graph.
 */
public class PlanningGraphRangeSharingPlanner {


	/** ID for the {@link LocationCollectingVisitor} */
	private static final int LOCATION_COLLECTING_VISITOR_ID =
			IPlanningGraphVisitor.idGenerator.getAsInt();

	/** ID for the {@link RangeSharingVisitor} */
	private static final int RANGE_SHARING_VISITOR_ID = IPlanningGraphVisitor.idGenerator.getAsInt();

	/** The graph which will be modified */
	protected final PlanningGraph graph;

	/** The measure provider used to evaluates this graph */
	protected final IMeasuresProvider measuresProvider;


	/**
	 * Bound handed to every RangeLocationPlan this planner creates, so the primitive plan and each
	 * post-processor plan use the same limit.
	 */
	protected final int rangeSharingLimit;


	/** The hierarchical mapping of the graph */
	protected final IHierarchicalMapping hierarchicalMapping;

	/**
	 * The contributed plan used to plan the ranges for primitive measures (which means no further
	 * requirement about what range should be calculated, i.e. what information is guaranteed to be
	 * already stored into the running aggregate provider)
	 */
	protected final RangeLocationPlan primitivePlan;

	/**
	 * The contributed plans used to plan the ranges for measures of type {@link
	 * ILinearPostProcessor}. The ranges calculated using these plans depend on what information
	 * is already stored in the running aggregate provider.
	 */
	protected final Map<IPostProcessedMeasure, RangeLocationPlan> postProcessorPlans =
			new HashMap<>();

	/**
	 * Creates a new planner for the given graph, according to the retriever.
	 *
	 * @param retriever the owning aggregate provider
	 */
	public PlanningGraphRangeSharingPlanner(ActivePivotAggregatesRetriever retriever) {
		this.graph = retriever.getPlanningGraph();
		this.measuresProvider = retriever.getMeasuresProvider();
		this.rangeSharingLimit = retriever.getRangeSharingLimit();
		this.hierarchicalMapping = retriever.getHierarchicalMapping();
		// One plan is shared by all primitive nodes and built up front. Post-processor plans are
		// created per measure, and only when first needed.
		this.primitivePlan = new PrimitiveRangeLocationPlan(hierarchicalMapping, rangeSharingLimit);
	}

	/**
	 * Add the ranges to the graph.
	 *
	 * Runs two visitors in sequence to do so. The first one collects locations, the second set the
	 * ranges on corresponding nodes.
	 */
	public void planRangeSharing() {
		// The order matters: the second visitor reads the plans the first one fills. Run alone, it
		// would find no plan entries and would convert no node.
		graph.visitFromRoots(new LocationCollectingVisitor());
		graph.visitFromRoots(new RangeSharingVisitor());
	}

	/**
	 * Returns the {@link RangeLocationPlan} corresponding to this measure. Creates the plan if it
	 * did not exist.
	 *
	 * @param measure the measure of interest
	 * @return the range location plan linked to the measure
	 */
	protected RangeLocationPlan getOrCreatePostProcessorRangeLocationPlan(
			final IPostProcessedMeasure measure) {
		// A plan is keyed by the measure alone, so nodes of the same measure at different
		// locations all feed the same plan.
		return postProcessorPlans.computeIfAbsent(measure,
				m -> new RangeLocationPlan(hierarchicalMapping, rangeSharingLimit));
	}

	/**
	 * The visitor that parse the graph to find locations that will be executed and feed the
	 * contributed plans while its owning planner visits the graph a first time.
	 */
	protected class LocationCollectingVisitor
			implements
				IPlanningGraphVisitor<SimpleNoArgsVisitorContext> {

		@Override
		public int getClassId() {
			return LOCATION_COLLECTING_VISITOR_ID;
		}

		@Override
		public void visitRoot(final RootNode node, final SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getChildren());
		}

		@Override
		public SimpleNoArgsVisitorContext createContext(final Object... args) {
			assert args == null || args.length == 0;
			return new SimpleNoArgsVisitorContext(this);
		}

		@Override
		public boolean beforeVisitingNode(final ADependencyNode node) {
			// A node is visited only when both the default check and markVisitedFromParent accept
			// it. The sharing pass relies on markVisited instead.
			return IPlanningGraphVisitor.super.beforeVisitingNode(node)
					&& markVisitedFromParent(node);
		}


		@Override
		public void visitPrimitiveNode(final PrimitiveNode node,
				final SimpleNoArgsVisitorContext ctx) {
			// Nodes without measures are skipped. The plan also receives only nodes the graph
			// accepts as range sharing sources.
			if (!node.getMeasures().isEmpty() && graph.canBeRangeSharedFrom(node)) {
				primitivePlan.contribute(node.getLocation());
			}
			assert node.getChildren().isEmpty();
			// No need to visit further: primitive nodes are nodes that will query the datastore
			// Except for CachedPrimitiveNode ! But those only expect their direct parent to be
			// visited or cleared
		}

		@Override
		public void visitCachedPrimitiveNode(final CachedPrimitiveNode node,
				final SimpleNoArgsVisitorContext ctx) {
			visitPrimitiveNode(node, ctx);
		}

		@Override
		public void visitPpNode(final PpNode node, final SimpleNoArgsVisitorContext ctx) {
			final IPostProcessedMeasure measure = node.getMeasure();
			final IPostProcessor postProcessor = node.getPostProcessor();
			// Anything but a NO result, uncertain answers included, keeps the node out of the
			// plans. Only a linear post-processor with no analysis level coordinates contributes.
			if (!(postProcessor instanceof ILinearPostProcessor) || LocationUtil.hasAnalysisLevelCoordinates(
					node.location, node.location.getHierarchicalMapping())
					!= LocationUtil.HasAnalysisLevelCoordinatesResult.NO) {
				// Non-linear post-processors cannot return range aggregated contributions, nor
				// post-processors constrained on leaves. Do not plan ranges for them.
			} else {
				final RangeLocationPlan plan = getOrCreatePostProcessorRangeLocationPlan(measure);
				plan.contribute(node.getLocation());
			}
			// Children are visited even when this node contributes nothing, so dependencies below
			// it still feed the plans.
			ctx.visitNext(node.getChildren());
		}

		@Override
		public void visitCachedPpNode(final CachedPpNode node,
				final SimpleNoArgsVisitorContext ctx) {
			visitPpNode(node, ctx); // For this visitor, no particular treatment compared to PpNode
		}

		@Override
		public void visitRangeSharingPrimitiveNode(final SharingPrimitiveNode node,
				final SimpleNoArgsVisitorContext ctx) {
			// This pass expects a graph that holds no sharing nodes yet. Finding one is an illegal
			// state.
			throw new IllegalStateException("There should not be any range sharing node "
					+ "at this point");
		}

		@Override
		public void visitRangeSharingPpNode(final SharingPpNode node,
				final SimpleNoArgsVisitorContext ctx) {
			throw new IllegalStateException("There should not be any range sharing node "
					+ "at this point");
		}

		@Override
		public void visitAggregationPrimitiveNode(final PrimitiveAggregationNode node,
				final SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getChildren());
		}

		@Override
		public void visitCachedPrimitiveAggregationNode(final CachedPrimitiveAggregationNode node,
				final SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getChildren());
		}

		@Override
		public void visitEmptyNode(final EmptyNode node, final SimpleNoArgsVisitorContext ctx) {
			assert node.getChildren().isEmpty();
		}

		@Override
		public void visitEmptyJoinNode(final EmptyExternalNode node,
				final SimpleNoArgsVisitorContext ctx) {
			assert node.getChildren().isEmpty();
		}

		@Override
		public void visitExternalNode(final ExternalNode node,
				final SimpleNoArgsVisitorContext ctx) {
			assert node.getChildren().isEmpty();
		}

		@Override
		public void visitPartitioningAwarePpNode(final PartitioningAwarePpNode node,
				final SimpleNoArgsVisitorContext ctx) {
			visitPpNode(node, ctx);
		}
	}

	/**
	 * The visitor that parse the graph and applies the ranges to the nodes, using the plans
	 * contributed by the {@link LocationCollectingVisitor}.
	 */
	protected class RangeSharingVisitor
			implements
				IPlanningGraphVisitor<SimpleNoArgsVisitorContext> {

		@Override
		public int getClassId() {
			return RANGE_SHARING_VISITOR_ID;
		}

		@Override
		public SimpleNoArgsVisitorContext createContext(final Object... args) {
			assert args == null || args.length == 0;
			return new SimpleNoArgsVisitorContext(this);
		}

		@Override
		public boolean canModifyGraph() {
			// Set to true because convertToRangeSharing rewrites nodes while this pass walks the
			// graph.
			return true;
		}

		@Override
		public boolean beforeVisitingNode(final ADependencyNode node) {
			return IPlanningGraphVisitor.super.beforeVisitingNode(node) && markVisited(node);
		}

		@Override
		public void visitRoot(final RootNode node, final SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getChildren());
		}

		@Override
		public void visitPrimitiveNode(final PrimitiveNode node,
				final SimpleNoArgsVisitorContext ctx) {
			assert node.getChildren().isEmpty();
			if (node.getMeasures().isEmpty() || !graph.canUseRangeSharing(node)) {
				// Node has no measures to compute, or range sharing cannot be used for it
				return;
			}
			// The nearest covering locations are tried first. A null conversion result triggers
			// one retry with all covering locations, and a second null leaves the node unchanged.
			final RangeLocationPlan plan = primitivePlan;
			final List<? extends IScopeLocation> nearestCoveringLocs =
					plan.getNearestCoveringLocations(node.getLocation());
			// A null or empty result means no collected location covers this one, so the node is
			// kept as is.
			if (nearestCoveringLocs == null || nearestCoveringLocs.isEmpty()) {
				// there is nothing better to do
				return;
			}
			// try to range share from the nearest covering locations.
			if (graph.convertToRangeSharing(node, nearestCoveringLocs) == null) {
				// try again with all the covering locations.
				graph.convertToRangeSharing(node, plan.getCoveringLocations(node.getLocation()));
			}
			// no need to visit further: primitive nodes are nodes that will query the datastore
		}

		@Override
		public void visitRangeSharingPrimitiveNode(final SharingPrimitiveNode node,
				final SimpleNoArgsVisitorContext ctx) {
			// Ok! Nothing to do, but stop here and do not pass to dependencies
		}

		@Override
		public void visitCachedPrimitiveNode(final CachedPrimitiveNode node,
				final SimpleNoArgsVisitorContext ctx) {
			assert node.getChildren().isEmpty();
			// Do not visit further
		}

		@Override
		public void visitPpNode(final PpNode node, final SimpleNoArgsVisitorContext ctx) {
			// A successful conversion returns before the children are visited. With no plan, no
			// covering location, or two failed conversions, the children are still walked.
			if (graph.canUseRangeSharing(node)) {
				// Null for measures that never contributed in the first pass, such as non-linear
				// post-processors or nodes at analysis levels.
				final RangeLocationPlan plan = postProcessorPlans.get(node.getMeasure());
				if (plan == null) {
					// There is no plan for this measure
				} else {
					final List<? extends IScopeLocation> nearestCoveringLocs =
							plan.getNearestCoveringLocations(node.getLocation());
					if (nearestCoveringLocs == null || nearestCoveringLocs.isEmpty()) {
						// there is nothing better to do.
					} else if (graph.convertToRangeSharing(node, nearestCoveringLocs) != null
							// otherwise try with all the covering locations.
							|| graph.convertToRangeSharing(node,
									plan.getCoveringLocations(node.getLocation())) != null) {
						return; // Ok! Nothing to do, but stop here and do not pass to dependencies
					}

				}
			}
			ctx.visitNext(node.getChildren());
		}

		@Override
		public void visitRangeSharingPpNode(final SharingPpNode node,
				final SimpleNoArgsVisitorContext ctx) {
			// Ok! Nothing to do, but stop here and do not pass to dependencies
		}

		@Override
		public void visitCachedPpNode(final CachedPpNode node,
				final SimpleNoArgsVisitorContext ctx) {
			// Cached nodes have no children and are neither converted nor walked further.
			assert node.getChildren().isEmpty();
			// Do not visit further
		}

		@Override
		public void visitAggregationPrimitiveNode(final PrimitiveAggregationNode node,
				final SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getChildren());
		}

		@Override
		public void visitCachedPrimitiveAggregationNode(final CachedPrimitiveAggregationNode node,
				final SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getChildren());
		}

		@Override
		public void visitEmptyNode(final EmptyNode node, final SimpleNoArgsVisitorContext ctx) {
			assert node.getChildren().isEmpty();
			// no ancestor, nothing to do more
		}

		@Override
		public void visitEmptyJoinNode(final EmptyExternalNode node,
				final SimpleNoArgsVisitorContext ctx) {
			assert node.getChildren().isEmpty();
			// no ancestor, nothing to do more
		}

		@Override
		public void visitExternalNode(final ExternalNode node,
				final SimpleNoArgsVisitorContext ctx) {
			assert node.getChildren().isEmpty();
			// no ancestor, nothing to do more
		}

		@Override
		public void visitPartitioningAwarePpNode(final PartitioningAwarePpNode node,
				final SimpleNoArgsVisitorContext ctx) {
			visitPpNode(node, ctx);
		}
	}

}
