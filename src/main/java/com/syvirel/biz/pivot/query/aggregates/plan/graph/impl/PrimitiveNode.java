/*
 * A leaf of the planning graph that retrieves a set of measures at one location under one cube
 * filter. Callers fill the measure set, and ProviderSelectorVisitor later calls
 * setSelectedProvider. getPartitioning returns an explicitly set partitioning if there is one and
 * otherwise reads the selected provider's snapshot, so one of the two must be set before it is
 * called. The protected copy constructor lets subclasses rebuild an existing node, and the graph
 * stores these nodes in its leaf map, keyed by location and filter only.
 */
package com.syvirel.biz.pivot.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.api.partitioning.IPartitioningSnapshot;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.query.aggregates.IGraphVisitor;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

/**
 * This {@link ADependencyNode} represents a primitive aggregation computation of some measures, on a given {@link ILocation}, on a given {@link ICubeFilter}.
 * 
 */
public class PrimitiveNode extends ARetrievalNode implements IHavePartitioningLevels {

    /** The measures requested by this node */
    protected final Collection<IMeasureMember> measures = new HashSet<>();

    /**
     * Result of LocationUtil.hasAnalysisLevelCoordinates for the cleansed location. It is computed
     * once and shared unchanged by copies.
     */
    protected final LocationUtil.HasAnalysisLevelCoordinatesResult analysisCoords;

    /**
     * Provider selected to retrieve the primitive values
     */
    private IGlobalAggregateProviderVersion selectedProvider = null;

    /**
     * Partitioning explicitly set, used instead of the partitioning of the selected provider
     */
    private IPartitioningSnapshot explicitPartitioning = null;

    /**
     * Levels partitioning the underlying provider
     */
    private final Collection<ILevelInfo> partitioningLevels = new ArrayList<>();

    /**
     * Constructor.
     * 
     * 
     * @param location the location
     * @param filter the subcube filter
     */
    public PrimitiveNode(IScopeLocation location, ICubeFilter filter) {
        super(location, filter);

        // The check uses the scope location's own cleansed form and its own hierarchical mapping,
        // so it needs nothing from the graph.
        this.analysisCoords = LocationUtil.hasAnalysisLevelCoordinates(
                location.getCleansedLocation(),
                location.getHierarchicalMapping());
    }

    @Override
    public Collection<IMeasureMember> getMeasures() {
        // Returns the live set, so callers that add measures change what this node retrieves.
        // Because it is a HashSet, a duplicate measure is kept once.
        return this.measures;
    }

    /**
     * Constructor.
     *
     * @param other the {@link PrimitiveNode} to base this new object on
     */
    protected PrimitiveNode(PrimitiveNode other) {
        // Location and filter come from the other node. Partitioning levels and explicit
        // partitioning are not copied: the levels start empty and the explicit partitioning starts
        // null.
        super(other.location, other.filter);

        this.analysisCoords = other.analysisCoords;
        // The measures go into this node's own new set, so later additions to either node do not
        // show up in the other.
        this.measures.addAll(other.measures);
        // The provider reference is shared, so a copy made after selection keeps the selected
        // provider.
        this.selectedProvider = other.selectedProvider;
    }

    @Override
    public PlanningGraph.PrimitiveDependencyKey getKey() {
        // Measures are not part of the key, so two nodes with the same location and filter have
        // equal keys whatever they retrieve.
        return new PlanningGraph.PrimitiveDependencyKey(location, filter);
    }

    @Override
    protected Map<PlanningGraph.IDependencyKey, ADependencyNode> getHoldingMap(final PlanningGraph graph) {
        // A primitive is a leaf and must have no children when stored; this is checked only when
        // assertions are enabled.
        assert this.children.isEmpty();
        return graph.leafNodes;
    }

    @Override
    public IPartitioningSnapshot getPartitioning() {
        if (explicitPartitioning != null) {
            return explicitPartitioning;
        }
        // With no explicit partitioning and no selected provider yet, this dereferences null;
        // toString checks the provider for that reason.
        return selectedProvider.getPartitioningSnapshot();
    }

    @Override
    public void setPartitioningLevels(Collection<ILevelInfo> levels) {
        // Clearing first makes this a replacement, not a merge: calling it twice with the same
        // levels does not duplicate them.
        partitioningLevels.clear();
        partitioningLevels.addAll(levels);
    }

    @Override
    public Collection<? extends IMeasureMember> getRequestedMeasures(
        final ILocation location,
        final ICubeFilter cubeFilter,
        final PlanningGraph graph) {
        // A leaf asks nothing of nodes below it, whatever the location or filter.
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        // Partitioning is printed only when a provider is set. An explicit partitioning without a
        // provider therefore still shows as not computed.
        return getClass().getSimpleName()
                + " {location=" + location
                + ", measures=" + measures
                + ", filter=" + filter
                + ", provider=" + selectedProvider
                + ", partitioning=" + (selectedProvider != null ? getPartitioning() : "<not computed>")
                + "}";
    }

    @Override
    public void
            acceptVisitor(
                final IPlanningGraphVisitor<IGraphVisitor.IVisitorContext<ADependencyNode>> visitor,
                final IGraphVisitor.IVisitorContext<ADependencyNode> ctx) {
        // Double dispatch: subclasses override this to route to their own visit method instead of
        // visitPrimitiveNode.
        visitor.visitPrimitiveNode(this, ctx);
    }

    public IGlobalAggregateProviderVersion getSelectedProvider() {
        return selectedProvider;
    }

    public void setSelectedProvider(IGlobalAggregateProviderVersion selectedProvider) {
        this.selectedProvider = selectedProvider;
    }

    public void setExplicitPartitioning(IPartitioningSnapshot explicitPartitioning) {
        // A non-null value takes precedence over the provider's snapshot in getPartitioning; null
        // falls back to the provider.
        this.explicitPartitioning = explicitPartitioning;
    }

    @Override
    public Collection<ILevelInfo> getPartitioningLevels() {
        // The live list is returned: changes through it alter the levels this node reports.
        return partitioningLevels;
    }

}
