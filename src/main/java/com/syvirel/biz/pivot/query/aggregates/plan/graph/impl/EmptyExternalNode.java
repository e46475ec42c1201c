/*
 * Placeholder leaf for database measures that need no retrieval. It gathers the measures in a set,
 * asks for no dependencies, refuses to report a partitioning and sends visitors to their
 * empty-join callback.
 */
package com.syvirel.biz.pivot.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.api.partitioning.IPartitioningSnapshot;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.query.aggregates.IGraphVisitor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

/**
 * Node in the {@link PlanningGraph} that represents an external node (e.g. database) that does not require a retrieval.
 */
public class EmptyExternalNode extends ADependencyNode {
	
	/**
	 * Duplicates collapse, and the getter returns this live set, so measures are added through it.
	 */
	protected final Collection<IMeasureMember> measures = new HashSet<>();

	/**
	 * Every instance returns this one key, so a map keyed by getKey can hold at most one such
	 * node.
	 */
	protected static final PlanningGraph.EmptyExternalDependencyKey KEY_INSTANCE = new PlanningGraph.EmptyExternalDependencyKey();

	public Collection<IMeasureMember> getMeasures() {
		return measures;
	}

	@Override
	public PlanningGraph.EmptyExternalDependencyKey getKey() {
		return KEY_INSTANCE;
	}

	@Override
	protected Map<PlanningGraph.IDependencyKey, ADependencyNode> getHoldingMap(PlanningGraph planningGraphRoot) {
		// Stored with the graph's other leaf nodes.
		return planningGraphRoot.leafNodes;
	}

	@Override
	public IPartitioningSnapshot getPartitioning() {
		throw new UnsupportedOperationException("Should not ask for the partitioning of an empty node");
	}

	@Override
	public Collection<? extends IMeasureMember> getRequestedMeasures(
			ILocation location,
			ICubeFilter cubeFilter,
			PlanningGraph planningGraph
	) {
		// No measures are requested, so the planner adds no dependencies beneath this node.
		return Collections.emptyList();
	}

	@Override
	public void acceptVisitor(
			IPlanningGraphVisitor<IGraphVisitor.IVisitorContext<ADependencyNode>> visitor,
			IGraphVisitor.IVisitorContext<ADependencyNode> ctx) {
		visitor.visitEmptyJoinNode(this, ctx);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{ NOOP External Retrievals for measures : " + 
		        measures + "}";
	}
}
