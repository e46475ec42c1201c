/*
 * Walks a planning graph from its roots and asks the graph to convert primitive,
 * primitive-aggregation and post-processing nodes into cached nodes when the aggregates cache
 * holds their results. optimizeWithCache runs one CacheVisitor, which handles each node at most
 * once because markVisited stamps visitCount with the negated visitor id. For post-processing
 * nodes, a cache hit converts the node and the walk stops on that branch, while a miss continues
 * into the children. Range-sharing nodes make the visitor throw, so this pass has to run before
 * range-sharing optimizations.
 */
package com.syvirel.biz.pivot.query.aggregates.plan.graph.impl;

import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesCache;
import com.syvirel.biz.pivot.query.aggregates.ICachedAggregates;

import java.util.HashMap;
import java.util.Map;

/**
 * This class uses a {@link PlanningGraph} to replace the nodes whose results are available in a {@link IAggregatesCache} by cached nodes.
 *
 */
public class PlanningGraphCachePlanner {

	/**
	 * Drawn once from the shared counter, so this visitor's negative stamp differs from that of
	 * any other visitor class using the same generator.
	 */
	private static final int APPLY_CACHE_ID = IPlanningGraphVisitor.idGenerator.getAsInt();

	/** Accessed to create {@link ADependencyNode nodes}, etc. */
	protected final PlanningGraph graph;
	/** Cache used to get the locations already available in the cache */
	protected final IAggregatesCache<ICachedAggregates> cache;

	public PlanningGraphCachePlanner(final PlanningGraph graph, final IAggregatesCache<ICachedAggregates> cache) {
		this.graph = graph;
		this.cache = cache;
	}

	public void optimizeWithCache() {
		graph.visitFromRoots(new CacheVisitor());
	}

	protected class CacheVisitor implements IPlanningGraphVisitor<SimpleNoArgsVisitorContext> {
		@Override
		public int getClassId() {
			return APPLY_CACHE_ID;
		}

		@Override
		public boolean canModifyGraph() {
			return true;
		}

		@Override
		public SimpleNoArgsVisitorContext createContext(Object... args) {
			assert args == null || args.length == 0;
			return new SimpleNoArgsVisitorContext(this);
		}

		@Override
		public boolean beforeVisitingNode(ADependencyNode node) {
			// The second time a node is reached, its visitCount already equals -APPLY_CACHE_ID and
			// markVisited returns false, so a node shared by several parents is processed once.
			return IPlanningGraphVisitor.super.beforeVisitingNode(node) && markVisited(node);
		}

		@Override
		public void visitRoot(final RootNode node, SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getChildren());
		}

		@Override
		public void visitPrimitiveNode(final PrimitiveNode node, final SimpleNoArgsVisitorContext ctx) {
			final IAggregatesCache<ICachedAggregates> cache = PlanningGraphCachePlanner.this.cache;
			// Every measure must be cacheable, or the node is left unchanged; with no measures the
			// loop passes but collectCachedMeasures returns null, so nothing is converted either.
			for(final IMeasureMember measure : node.getMeasures()) {
				if(!cache.shouldCacheMeasure(measure)) {
					return;
				}
			}
			final Map<IMeasureMember, ICachedAggregates> cachedAggregates = collectCachedMeasures(node);
			if(cachedAggregates != null) {
				graph.convertToCache(node, cachedAggregates);
			}
			// Primitive nodes are leaves here, so the walk ends at this node whether or not it was
			// converted.
			assert node.getChildren().isEmpty();
		}

		@Override
		public void visitAggregationPrimitiveNode(PrimitiveAggregationNode aggregationNode, SimpleNoArgsVisitorContext ctx) {
			final IAggregatesCache<ICachedAggregates> cache = PlanningGraphCachePlanner.this.cache;
			for(final IMeasureMember measure : aggregationNode.measures) {
				if(!cache.shouldCacheMeasure(measure)) {
					return;
				}
			}
			final Map<IMeasureMember, ICachedAggregates> cachedAggregates = collectCachedMeasures(aggregationNode);
			if(cachedAggregates != null) {
				graph.convertToCache(aggregationNode, cachedAggregates);
			}
			// The walk continues into the children of this node object whether or not the
			// conversion above took place.
			ctx.visitNext(aggregationNode.getChildren());
		}

		/**
		 * All-or-nothing lookup: if measures A and B are requested and only A is cached, null is
		 * returned and no partially cached node is built.
		 */
		protected Map<IMeasureMember, ICachedAggregates> collectCachedMeasures(final PrimitiveNode node) {
			final Map<IMeasureMember, ICachedAggregates> cachedAggregates = new HashMap<>();
			final PlanningGraph graph = PlanningGraphCachePlanner.this.graph;
			for(final IMeasureMember measure : node.getMeasures()) {
				final ICachedAggregates cachedAggregate = graph.getCachedAggregates(node.getLocation(), measure, node.getFilter());

				if(cachedAggregate == null) {
					// We cannot create a fully cached node
					return null;
				}

				cachedAggregates.put(measure, cachedAggregate);
			}
			// An empty map is also reported as null, so a node without measures is never
			// converted.
			return cachedAggregates.isEmpty() ? null : cachedAggregates;
		}

		@Override
		public void visitRangeSharingPrimitiveNode(SharingPrimitiveNode node, SimpleNoArgsVisitorContext ctx) {
			// Range-sharing nodes make this visitor fail immediately instead of being skipped.
			throw new UnsupportedOperationException("Cache must be applied before range-sharing optimizations. Cannot process this node " + node);
		}

		@Override
		public void visitCachedPrimitiveNode(CachedPrimitiveNode node, SimpleNoArgsVisitorContext ctx) {
			assert node.getChildren().isEmpty();
		}

		@Override
		public void visitCachedPrimitiveAggregationNode(CachedPrimitiveAggregationNode node, SimpleNoArgsVisitorContext ctx) {
			assert node.getChildren().isEmpty();
		}

		@Override
		public void visitPpNode(final PpNode node, final SimpleNoArgsVisitorContext ctx) {
			// The cache is queried with the node's first measure only; a hit replaces the node,
			// whose cached form must have no children, while a miss visits the children so that
			// primitives below can still be served from cache.
			final ICachedAggregates cachedAggregate = graph.getCachedAggregates(node.getLocation(), node.getMeasures().iterator().next(), node.getFilter());
			if(cachedAggregate != null) {
				final CachedPpNode cacheNode = graph.convertToCache(node, cachedAggregate);
				assert cacheNode.getChildren().isEmpty();
			} else {
				ctx.visitNext(node.getChildren());
			}
		}

		@Override
		public void visitRangeSharingPpNode(SharingPpNode node, SimpleNoArgsVisitorContext ctx) {
			throw new UnsupportedOperationException("Cache must be applied before range-sharing optimizations. Cannot process this node " + node);
		}

		@Override
		public void visitCachedPpNode(CachedPpNode node, SimpleNoArgsVisitorContext ctx) {
			assert node.getChildren().isEmpty();
		}

		@Override
		public void visitEmptyNode(EmptyNode node, SimpleNoArgsVisitorContext ctx) {
			assert node.getChildren().isEmpty();
		}
		
		@Override
		public void visitEmptyJoinNode(EmptyExternalNode node, SimpleNoArgsVisitorContext ctx) {
			assert node.getChildren().isEmpty();
		}

		@Override
		public void visitExternalNode(ExternalNode node, SimpleNoArgsVisitorContext ctx) {
			assert node.getChildren().isEmpty();
		}

		@Override
		public void visitPartitioningAwarePpNode(PartitioningAwarePpNode node, SimpleNoArgsVisitorContext ctx) {
			// Partition-aware nodes get the same cache lookup and conversion as plain
			// post-processing nodes.
			this.visitPpNode(node, ctx);
		}
	}
}
