/*
 * Walks a planning graph upward from its leaves and asks the graph to merge a primitive node with
 * the primitive aggregation node built on the same underlying primitive key. The Merger visitor
 * handles each node once through markVisited and then continues to that node's parents. Only the
 * two primitive node kinds look for a partner; every other kind, the root included, just passes
 * the walk on to its parents.
 */
package com.syvirel.biz.pivot.query.aggregates.plan.graph.impl;

/**
 * This class uses a {@link PlanningGraph} to optimize the aggregation queries by merging primitive queries.
 *
 */
public class PlanningGraphPrimitiveMerger {

	/**
	 * A separate id keeps this visitor's visit stamps apart from those of other visitors such as
	 * the cache planner.
	 */
	private static final int MERGER_VISITOR_ID = IPlanningGraphVisitor.idGenerator.getAsInt();
	
	/** The graph to optimize */
	protected final PlanningGraph graph;

	public PlanningGraphPrimitiveMerger(PlanningGraph graph) {
		this.graph = graph;
	}

	public void mergePrimitives() {
		graph.visitFromLeaves(new Merger());
	}

	protected class Merger implements IPlanningGraphVisitor<SimpleNoArgsVisitorContext> {

		@Override
		public int getClassId() {
			return MERGER_VISITOR_ID;
		}
		
		@Override
		public SimpleNoArgsVisitorContext createContext(Object... args) {
			assert args == null || args.length == 0;
			return new SimpleNoArgsVisitorContext(this);
		}

		@Override
		public boolean canModifyGraph() {
			return true;
		}

		@Override
		public boolean beforeVisitingNode(ADependencyNode node) {
			// Do not visit the same node twice
			return IPlanningGraphVisitor.super.beforeVisitingNode(node) && markVisited(node);
		}

		@Override
		public void visitRoot(final RootNode node, final SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getParents());
		}

		@Override
		public void visitPrimitiveNode(final PrimitiveNode node, final SimpleNoArgsVisitorContext ctx) {
			// The aggregation key is derived from the primitive key and looked up among
			// intermediate nodes; the cast expects whatever is stored under that key to be a
			// PrimitiveAggregationNode.
			final PlanningGraph.PrimitiveDependencyKey key = PlanningGraph.PrimitiveAggregationDependencyKey.createFrom(node.getKey());
			final PrimitiveAggregationNode aggregationNode = (PrimitiveAggregationNode) graph.getIntermediateNodes().get(key);
			if (aggregationNode != null) {
				graph.mergeNodesIfNeeded(node, aggregationNode);
			}
			// Parents are visited whether or not a merge was requested.
			ctx.visitNext(node.getParents());
		}

		@Override
		public void visitAggregationPrimitiveNode(final PrimitiveAggregationNode node, final SimpleNoArgsVisitorContext ctx) {
			final PlanningGraph.PrimitiveDependencyKey primitiveKey = node.getUnderlyingPrimitiveKey();
			// This is the reverse lookup among leaf nodes, so a pair is found whichever of its two
			// nodes the walk reaches first; mergeNodesIfNeeded decides whether anything changes.
			final PrimitiveNode basicNode = (PrimitiveNode) graph.getLeafNodes().get(primitiveKey);
			if (basicNode != null) {
				graph.mergeNodesIfNeeded(basicNode, node);
			}
			ctx.visitNext(node.getParents());
		}

		@Override
		public void visitRangeSharingPrimitiveNode(final SharingPrimitiveNode node, final SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getParents());
		}

		@Override
		public void visitCachedPrimitiveNode(CachedPrimitiveNode node, SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getParents());
		}
		
		@Override
		public void visitCachedPrimitiveAggregationNode(CachedPrimitiveAggregationNode node,
				SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getParents());
		}

		@Override
		public void visitPpNode(final PpNode node, final SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getParents());
		}

		@Override
		public void visitRangeSharingPpNode(SharingPpNode node, SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getParents());
		}
		
		@Override
		public void visitCachedPpNode(final CachedPpNode node, final SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getParents());
		}

		@Override
		public void visitExternalNode(ExternalNode node, SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getParents());
		}

		@Override
		public void visitEmptyNode(EmptyNode node, SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getParents());
		}
		
		@Override
		public void visitEmptyJoinNode(EmptyExternalNode node, SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getParents());
		}

		@Override
		public void visitPartitioningAwarePpNode(final PartitioningAwarePpNode node, final SimpleNoArgsVisitorContext ctx) {
			// Partition-aware nodes take the same pass-through path as plain post-processing
			// nodes.
			this.visitPpNode(node, ctx);
		}
	}

}
