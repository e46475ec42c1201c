package com.syvirel.biz.pivot.query.aggregates.plan.graph.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.query.aggregates.IGraphVisitor;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * A specialized {@link PpNode} that signals that this node needs a post-processing causing a range sharing between multiple subcubes.
 * <p/>
 * Such node not only deals with the augmented measure they provide, but also matters for the sharing process.
 * 
 */
public class SharingPpNode extends PpNode {

    /**
     * Constructor.
     * 
     * @param node {@link PpNode} to encapsulate as a {@link SharingPpNode}
     */
    public SharingPpNode(final PpNode node) {
        super(node);
    }

    @Override
    protected Map<PlanningGraph.IDependencyKey, ADependencyNode> getHoldingMap(final PlanningGraph graph) {
        // Stored among the intermediate nodes, so it must already have children.
        assert !this.children.isEmpty();
        return graph.intermediateNodes;
    }

    @Override
    public void acceptVisitor(
        IPlanningGraphVisitor<IGraphVisitor.IVisitorContext<ADependencyNode>> visitor,
        IGraphVisitor.IVisitorContext<ADependencyNode> ctx) {
        visitor.visitRangeSharingPpNode(this, ctx);
    }

    @Override
    public Collection<? extends IMeasureMember> getRequestedMeasures(
        final ILocation location,
        final ICubeFilter cubeFilter,
        final PlanningGraph graph) {
        // Requests only its single measure, and only for its own filter. Any other filter gets an
        // empty list.
        if (this.getFilter().equals(cubeFilter)) {
            return Collections.singletonList(measure);
        } else {
            return Collections.emptyList();
        }
    }
}
