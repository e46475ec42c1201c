package com.syvirel.biz.pivot.query.aggregates.plan.graph.impl;

import com.syvirel.biz.pivot.query.aggregates.IGraphVisitor;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntSupplier;

/**
 * Graph visitor for the query planning logic.
 * <p>
 * The visit methods represent the possible types of nodes that can be found in a {@link PlanningGraph} depending on which visitor is considered.
 */
public interface IPlanningGraphVisitor<ContextT extends IGraphVisitor.IVisitorContext<ADependencyNode>> extends IGraphVisitor<ADependencyNode, ContextT, IPlanningGraphVisitor<IGraphVisitor.IVisitorContext<ADependencyNode>>> {

	/**
	 * Shared counter that hands each visitor class its own id, starting at 1. Ids are positive, so
	 * a mark of -id never collides with 0 or with a positive visit count.
	 */
	final static IntSupplier idGenerator = new AtomicInteger(1)::getAndIncrement;
	
	int getClassId();
	
	void visitRoot(final RootNode node, final ContextT ctx);
	
	void visitPrimitiveNode(final PrimitiveNode node, final ContextT ctx);

	void visitRangeSharingPrimitiveNode(final SharingPrimitiveNode node, final ContextT ctx);

	void visitCachedPrimitiveNode(final CachedPrimitiveNode node, final ContextT ctx);
	
	void visitCachedPrimitiveAggregationNode(final CachedPrimitiveAggregationNode node, final ContextT ctx);

	void visitPpNode(final PpNode node, final ContextT ctx);
	
	void visitRangeSharingPpNode(final SharingPpNode node, final ContextT ctx);
	
	void visitPartitioningAwarePpNode(final PartitioningAwarePpNode node, final ContextT ctx);

	void visitCachedPpNode(final CachedPpNode node, final ContextT ctx);

	void visitExternalNode(final ExternalNode node, final ContextT ctx);

	void visitAggregationPrimitiveNode(final PrimitiveAggregationNode node, final ContextT ctx);

	void visitEmptyNode(final EmptyNode node, final ContextT ctx);

	void visitEmptyJoinNode(final EmptyExternalNode node, final ContextT ctx);

	/**
	 * Returns true only on the call that accounts for the last child, so work depending on all
	 * children runs once. For example, with 3 children, calls 1 and 2 return false and call 3
	 * returns true.
	 */
	default boolean markVisitedFromChild(final ADependencyNode node) {
		// A negative count is a mark left by markVisited() of another visitor; restart counting
		// from 0.
		if(node.visitCount < 0) {
			// Should only be initialized the first time
			assert node.visitCount != -getClassId() : "Cannot mix markVisited() and markVisitedFromXXX()";
			node.visitCount = 0;
		}
		final int numChildren = node.children.size();
		// Could probably check somehow that we are not going back to an ancestor of this node (but that would potentially be slower)
		if(numChildren == 0) {
			// We are at a leaf node
			node.visitCount = 0;
			return true;
		}
		node.visitCount++;
		if(node.visitCount != numChildren) {
			// We have not finished visiting all our children yet
			return false;
		}
		// Reset so a later traversal counts from zero again.
		node.visitCount = 0;
		return true;
	}
	
	default boolean markVisitedFromParent(final ADependencyNode node) {
		if(node.visitCount < 0) {
			// Should only be initialized the first time
			assert node.visitCount != -getClassId() : "Cannot mix markVisited() and markVisitedFromXXX()";
			node.visitCount = 0;
		}
		// Returns true on the call matching the number of parents, then resets to 0.
		node.visitCount++;
		if(node.visitCount == node.parents.size()) {
			node.visitCount = 0;
			return true;
		} else {			
			return false;
		}
	}
	
	default boolean markVisited(final ADependencyNode node) {
		// A positive count means a markVisitedFromXXX() count is in progress.
		assert node.visitCount <= 0 : "Cannot mix markVisited() and markVisitedFromXXX(). Done for " + node;
		// The mark is not cleared afterwards, so another traversal by a visitor with the same
		// class id treats the nodes it already marked as visited.
		if(node.visitCount == -getClassId()) {
			return false;
		} else {
			node.visitCount = -getClassId();
			return true;
		}
	}	
	
	default boolean canModifyGraph() {
		return false;
	}
	
	@Override
	default boolean beforeVisitingNode(final ADependencyNode node) {
		// Also skips nodes no longer in the graph, such as nodes replaced by a visitor that
		// modifies it.
		return IGraphVisitor.super.beforeVisitingNode(node) && node.belongsToGraph();
	}
	
	
}
