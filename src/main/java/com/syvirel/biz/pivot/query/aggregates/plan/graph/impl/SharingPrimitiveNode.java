package com.syvirel.biz.pivot.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.api.partitioning.IPartitioningSnapshot;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.query.aggregates.IGraphVisitor;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * A specialized {@link PrimitiveNode} that stores a needed primitive of this node on a
 * given subcube that is shared with other specialized {@link SharingPpNode}.
 * 
 */
public class SharingPrimitiveNode extends PrimitiveNode {

    /**
     * The partitioning that will be applied when retrieving the result of this node.
     */
    protected IPartitioningSnapshot partitioning;

    /**
     * Copies the given node's measures, provider and analysis coordinates. Levels are replaced
     * only when non-null and otherwise stay empty.
     */
    public SharingPrimitiveNode(
        final PrimitiveNode node,
        Collection<ILevelInfo> partitioningLevels) {
        super(node);

        if (partitioningLevels != null) {
            setPartitioningLevels(partitioningLevels);
        }
    }

    @Override
    public void acceptVisitor(
        IPlanningGraphVisitor<IGraphVisitor.IVisitorContext<ADependencyNode>> visitor,
        IGraphVisitor.IVisitorContext<ADependencyNode> ctx) {
        visitor.visitRangeSharingPrimitiveNode(this, ctx);
    }

    /**
     * Shared primitive has no own provider's version, this method always throws an {@link IllegalStateException}
     */
    @Override
    public IGlobalAggregateProviderVersion getSelectedProvider() {
        // Always throws, even though the copy constructor carried a provider over from the source
        // node.
        throw new IllegalStateException("One should not ask for the provider of a range-shared primitive node");
    }

    @Override
    public Collection<? extends IMeasureMember> getRequestedMeasures(
        final ILocation location,
        final ICubeFilter cubeFilter,
        final PlanningGraph graph) {
        // Shares its measures only with requests on its own filter.
        if (this.getFilter().equals(cubeFilter)) {
            return getMeasures();
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public IPartitioningSnapshot getPartitioning() {
        // Replaces the provider-based lookup. Returns null until setPartitioning is called.
        return partitioning;
    }

    /**
     * Sets the final partitioning to apply to the underlying primitive provider.
     *
     * @param partitioning The partitioning to set.
     */
    public void setPartitioning(IPartitioningSnapshot partitioning) {
        this.partitioning = partitioning;
    }

    @Override
    protected Map<PlanningGraph.IDependencyKey, ADependencyNode> getHoldingMap(final PlanningGraph graph) {
        // Unlike a plain PrimitiveNode, stored among the intermediate nodes, so it must have
        // children.
        assert !this.children.isEmpty();
        return graph.intermediateNodes;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()
                + " {location=" + location
                + ", measures=" + measures
                + ", filter=" + filter
                + ", partitioning=" + partitioning
                + "}";
    }

}
