package com.syvirel.biz.pivot.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.api.partitioning.IPartitioningSnapshot;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.query.aggregates.IGraphVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Node of a planning graph.
 * <p>
 * Concrete {@link ADependencyNode}s are expected to override {@link Object#equals(Object)} and {@link Object#hashCode()}
 * for optimization purposes. Leaves can thus use them as hash map keys, and this map should be considered when looking for
 * existing nodes to use as parent instead of iterating the graph and calling {@link #equals(Object)}.
 */
public abstract class ADependencyNode
		implements IGraphVisitor.IVisitableNode<ADependencyNode, IPlanningGraphVisitor<IGraphVisitor.IVisitorContext<ADependencyNode>>> {
	/**
	 * Parent and child links are kept symmetric, so change them only through addDependency and
	 * removeDependency. Both are HashSets and rely on the concrete nodes' equals/hashCode.
	 */
	protected final Set<ADependencyNode> parents;
	protected final Set<ADependencyNode> children;
	protected boolean isTopLevel;

	/** Number of time this node has been visited. */
	protected int visitCount = 0;

	protected ADependencyNode() {
		this.parents = new HashSet<>();
		this.children = new HashSet<>();
		this.isTopLevel = false;
	}

	/**
	 * Defines a new dependency between two nodes
	 *
	 * @param childNode
	 *            Child node (required sub-queries/measures)
	 */
	public void addDependency(ADependencyNode childNode) {
		// Adding an existing link again changes nothing, since both sides are sets.
		this.children.add(childNode);
		childNode.parents.add(this);
	}

	public Set<ADependencyNode> getParents() {
		return this.parents;
	}

	public Set<ADependencyNode> getChildren() {
		return this.children;
	}

	/**
	 * Removes an existing dependency
	 *
	 * @param childNode
	 *            Child node (required sub-queries/measures)
	 */
	public void removeDependency(ADependencyNode childNode) {
		// Both sides are unlinked. With assertions on, removing a link that was never added fails.
		boolean removed = this.children.remove(childNode);
		assert removed : "Child is not part of our children child=: " + childNode + "(node=" + this + ")";

		removed = childNode.parents.remove(this);
		assert removed : "Parent is not part of the child's parent list: child=" + childNode + "(node=" + this + ")";
	}

	/**
	 * @return <code>false</code> if no other dependency node depends on this node.
	 */
	public boolean belongsToGraph() {
		// A node with no parents counts as detached, including one that was never linked.
		return !this.parents.isEmpty();
	}

	/**
	 * Removes the current node and all of its recursive children from the planning graph. The node is removed from the graph if
	 * and only if {@link #belongsToGraph()} returns {@code false}. {@link #parents} should thus be properly updated before calling
	 * this method.
	 *
	 * @param graph
	 *            Planning graph
	 */
	public void recursivelyRemoveFromGraph(PlanningGraph graph) {
		// The holding-map entry is removed only if it still maps to a node equal to this one, so a
		// different node under the same key is kept.
		if (!belongsToGraph()) {
			// Remove node from graph
			getHoldingMap(graph).remove(getKey(), this);

			// Children are handled after the node itself, and a child still linked to another
			// parent stays in the graph.
			recursivelyRemoveChildrenFromGraph(graph);
		}
	}

	/**
	 * Removes the children of the current node from the planning graph. The children are removed from the graph if and only if
	 * {@link #belongsToGraph()} returns {@code false}. {@link #parents} should thus be properly updated before calling this method.
	 *
	 * @param graph
	 *            Planning graph
	 */
	protected void recursivelyRemoveChildrenFromGraph(PlanningGraph graph) {
		// Create a copy of the children set to avoid concurrent modification exceptions
		final Collection<? extends ADependencyNode> children = new ArrayList<>(this.children);
		// The loop runs on a copy because removeDependency changes this.children.
		for (ADependencyNode child : children) {
			// Remove the link between the current node and the child
			this.removeDependency(child);

			// Recursively remove the child node
			child.recursivelyRemoveFromGraph(graph);
		}
	}

	/**
	 * @return Dependency node holding map
	 */
	protected abstract Map<PlanningGraph.IDependencyKey, ADependencyNode> getHoldingMap(PlanningGraph graph);

	/**
	 * @return Dependency key
	 */
	public abstract PlanningGraph.IDependencyKey getKey();

	/**
	 * @return Partitioning of the node, or <code>null</code> if it is not partitioned
	 */
	public abstract IPartitioningSnapshot getPartitioning();

	/**
	 * This starts false and is only set by subclasses.
	 */
	public boolean isTopLevel() {
		return this.isTopLevel;
	}

	/**
	 * Returns the measures computed by the dependency node. A node requesting measures is expected to compute all its required
	 * measures and all the measures in the returned list.
	 *
	 * @param location
	 *            Required location
	 * @param filter
	 *            Query filter
	 * @param graph
	 *            Planning graph
	 * @return Computed measures
	 */
	public abstract Collection<? extends IMeasureMember> getRequestedMeasures(ILocation location, ICubeFilter filter, PlanningGraph graph);
}
