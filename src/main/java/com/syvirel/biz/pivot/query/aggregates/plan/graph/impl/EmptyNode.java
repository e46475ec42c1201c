/*
 * Retrieval node for a location and filter that hold no data. It collects measures in a set and is
 * kept among the graph's leaf nodes. It requests no dependencies, throws if asked for its
 * partitioning and sends visitors to their empty-node callback.
 */
package com.syvirel.biz.pivot.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.api.partitioning.IPartitioningSnapshot;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.query.aggregates.IGraphVisitor;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

/**
 * Node in the {@link PlanningGraph} that represents an empty node (node that represents no data).
 */
public class EmptyNode extends ARetrievalNode {
	
	/**
	 * Duplicates collapse, and getMeasures hands out this live set, so callers add measures
	 * through it.
	 */
	protected final Collection<IMeasureMember> measures = new HashSet<>();
	
	/**
	 * Constructor.
	 *
	 * @param aLocation scope location of the node
	 * @param aFilter filter of the node
	 */
	public EmptyNode(final IScopeLocation aLocation, final ICubeFilter aFilter) {
		super(aLocation, aFilter);
	}

	@Override
	public Collection<IMeasureMember> getMeasures() {
		return measures;
	}

	@Override
	public PlanningGraph.DependencyKey getKey() {
		// Keyed by location and filter alone, with a new key built on each call; the measures play
		// no part in it.
		return new PlanningGraph.DependencyKey(location, filter);
	}

	@Override
	protected Map<PlanningGraph.IDependencyKey, ADependencyNode> getHoldingMap(PlanningGraph planningGraphRoot) {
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
		// The arguments are ignored and no measures are requested.
		return Collections.emptyList();
	}

	@Override
	public void acceptVisitor(
			IPlanningGraphVisitor<IGraphVisitor.IVisitorContext<ADependencyNode>> visitor,
			IGraphVisitor.IVisitorContext<ADependencyNode> ctx) {
		visitor.visitEmptyNode(this, ctx);
	}

	@Override
	public String toString() {
		// Prints only location and filter, not the measures.
		return getClass().getSimpleName() + "{location=" + location
				+ ", filter=" + filter + "}";
	}

}
