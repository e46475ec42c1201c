package com.syvirel.biz.pivot.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.api.partitioning.IPartitioningSnapshot;
import com.ixdaro.activepivot.core.impl.internal.partitioning.PartitioningSnapshot;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.query.aggregates.IGraphVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * The root node of the graph
 */
public class RootNode extends ADependencyNode {

    /** The measures at the root */
    protected final Collection<IMeasureMember> measures;

    /** Constructor. */
    private RootNode(final Collection<IMeasureMember> measures) {
        // Private constructor. Roots are built only through superRoot and rootFor.
        this.measures = measures;
    }

    /**
     * Returns a super root (no measures).
     *
     * @return a root without any associated measures
     */
    public static RootNode superRoot() {
        // The super root holds an immutable empty list, which toString reports as "SuperRoot".
        return new RootNode(Collections.emptyList());
    }

    /**
     * Returns a root holding some measures.
     * 
     * @param measures the measures to retrieve, neither null nor empty
     * @return a root holding a copy of the measures
     */
    public static RootNode rootFor(final Collection<? extends IMeasureMember> measures) {
        // Null or empty input is rejected, so an empty measure list always identifies the super
        // root.
        if (measures != null && !measures.isEmpty()) {
            // Take a list copy to avoid outside modifications
            return new RootNode(new ArrayList<>(measures));
        } else {
            throw new IllegalStateException("Empty list of measures to retrieve");
        }
    }

    @Override
    public boolean belongsToGraph() {
        // Root node is always involved in the graph
        return true;
    }

    @Override
    public PlanningGraph.IDependencyKey getKey() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    protected Map<PlanningGraph.IDependencyKey, ADependencyNode> getHoldingMap(final PlanningGraph graph) {
        // a root node is not stored in any map
        throw new UnsupportedOperationException("Root node is not stored into any map");
    }

    @Override
    public void
            acceptVisitor(
                final IPlanningGraphVisitor<IGraphVisitor.IVisitorContext<ADependencyNode>> visitor,
                final IGraphVisitor.IVisitorContext<ADependencyNode> ctx) {
        visitor.visitRoot(this, ctx);
    }

    /**
     * A root has no provider, so it reports PartitioningSnapshot.NONE rather than throwing.
     */
    @Override
    public IPartitioningSnapshot getPartitioning() {
        // Not defined (no provider underlying)
        return PartitioningSnapshot.NONE;
    }

    @Override
    public Collection<? extends IMeasureMember> getRequestedMeasures(
        final ILocation location,
        final ICubeFilter cubeFilter,
        final PlanningGraph graph) {
        // The same measures are returned for any location, filter or graph.
        return measures;
    }

    @Override
    public String toString() {
        if (measures.isEmpty()) {
            return "SuperRoot";
        } else {
            return "Root for " + measures;
        }
    }

    @Override
    public void addDependency(ADependencyNode childNode) {
        super.addDependency(childNode);
        // Any direct child of a root is flagged top level. Removing it from the root clears the
        // flag.
        childNode.isTopLevel = true;
    }

    @Override
    public void removeDependency(ADependencyNode childNode) {
        super.removeDependency(childNode);
        childNode.isTopLevel = false;
    }
}
