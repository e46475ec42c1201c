package com.syvirel.biz.pivot.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.api.partitioning.IPartitioningSnapshot;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.context.subcube.impl.CubeFilterUtil;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.axis.DatabasePrefetchRequest;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAnalysisAggregationProcedure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.IGraphVisitor;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * This graph node represents a primitive aggregation computation of a {@link ADependencyNode} by an {@link IAnalysisAggregationProcedure}
 * on a possibly finer location (prefetchLocation), using a plan.
 * 
 */
public class PrimitiveAggregationNode extends PrimitiveNode {

    /**
     * The possibly finer location of this aggregation.
     */
    protected IScopeLocation prefetchLocation;

    /**
     * Standard location that the graph maps from prefetchLocation. It is compared by reference in
     * setPrefetchLocation to detect a change.
     */
    protected IScopeLocation underlyingScope;

    /**
     * The filter on a cube defining a scope where the locations are to be aggregated.
     */
    protected ICubeFilter underlyingFilter;

    /**
     * The measures on which the aggregation can still be done.
     */
    protected final Collection<IMeasureMember> underlyingMeasures = new HashSet<>();

    /**
     * The procedures that need to be applied at the retrieval target level.
     */
    protected final List<IAnalysisAggregationProcedure<?>> aggregationProcedures;

    /**
     * Required Databases prefetching requests per {@link IAnalysisAggregationProcedure}}.
     */
    protected final Map<IAnalysisAggregationProcedure<?>, Map<String, DatabasePrefetchRequest>> externalRequests;

    /**
     * The partitioning on which this aggregation will apply.
     */

    protected IPartitioningSnapshot partitioning;

    /**
     * A planning root node for the {@link PartitioningAwarePpNode} planning of the post-processings to be applied at the top of this node.
     * <p/>
     * This node is here because this particular primitive is the only full primitive in the graph that is in a planning context (knows all underlying dependencies
     * in a transient way). Indeed, for other primitives one does not know if additional joins are required for prefetching purposes.
     * <p/>
     * This node is linked only for a short amount of time (the PpPlan process) and is intended to be deleted afterwards.
     */
    protected AggregationPlanningNode planningRoot;

    /**
     * Constructor.
     *
     * @param planLocation the location this node will aggregate
     * @param filter the filter on the cube in whose scope this node will be computed
     * @param partitioningLevels the levels partitioning the underlying provider
     */
    public PrimitiveAggregationNode(
        final IScopeLocation planLocation,
        ICubeFilter filter,
        Collection<ILevelInfo> partitioningLevels) {

        // Partitioning levels stay empty when null is passed, because setPartitioningLevels is
        // skipped.
        super(planLocation, filter);

        if (partitioningLevels != null) {
            setPartitioningLevels(partitioningLevels);
        }
        aggregationProcedures = new ArrayList<>();
        externalRequests = new HashMap<>();
        // Starts equal to the node's own filter. Until setSubCubeFilter replaces it,
        // getRequestedMeasures answers only for that filter.
        underlyingFilter = filter;
    }

    /**
     * Return the {@link IGlobalAggregateProviderVersion} selected from the {@link ARetrievalNode} used to get the data
     * 
     * @return {@link IGlobalAggregateProviderVersion} to use
     */
    @Override
    public IGlobalAggregateProviderVersion getSelectedProvider() {
        // Delegates to the first PrimitiveNode child. With no such child, getRetrievalNode returns
        // null and this call fails with a NullPointerException.
        return this.getRetrievalNode().getSelectedProvider();
    }

    @Override
    public IPartitioningSnapshot getPartitioning() {
        // Stays null until setPartitioning is called, so asking earlier is an error rather than a
        // silent null.
        if (partitioning == null) {
            throw new IllegalStateException("Cannot get partitioning as the retrieval node is not defined yet");
        }
        return partitioning;
    }

    @Override
    public Collection<? extends IMeasureMember> getRequestedMeasures(
        final ILocation location,
        final ICubeFilter cubeFilter,
        final PlanningGraph graph) {

        // Measures are requested only for the filter this aggregation runs under. Any other filter
        // gets an empty list.
        if (underlyingFilter.equals(cubeFilter)) {
            // Union of the still-aggregatable measures, every procedure's required measures and
            // this node's own measures. The set drops duplicates across the three sources.
            final Collection<IMeasureMember> requestedMeasures = new HashSet<>();
            requestedMeasures.addAll(underlyingMeasures);
            aggregationProcedures.forEach(aggProc -> requestedMeasures.addAll(aggProc.getRequiredMeasures()));
            requestedMeasures.addAll(measures);
            return requestedMeasures;
        }

        return Collections.emptyList();
    }

    /**
     * Returns this so the call can be chained.
     */
    public PrimitiveAggregationNode setPartitioning(IPartitioningSnapshot partitioning) {
        this.partitioning = partitioning;
        return this;
    }

    @Override
    protected Map<PlanningGraph.IDependencyKey, ADependencyNode> getHoldingMap(final PlanningGraph graph) {
        // Unlike a plain PrimitiveNode, which goes to the leaf map, this node is stored among the
        // intermediate nodes.
        return graph.intermediateNodes;
    }

    /**
     * Getter on {@link #prefetchLocation}
     * 
     * @return the underlying prefetch location of the underlying provider (same granularity as the one of the input provider on which the retrieval is done)
     */
    public IScopeLocation getPrefetchLocation() {
        return prefetchLocation;
    }

    /**
     * Getter on {@link #externalRequests}
     */
    public Map<IAnalysisAggregationProcedure<?>, Map<String, DatabasePrefetchRequest>> getExternalRequests() {
        return externalRequests;
    }

    /**
     * Getter on {@link #aggregationProcedures}
     */
    public List<IAnalysisAggregationProcedure<?>> getAggregationProcedures() {
        return aggregationProcedures;
    }

    /**
     * Sets {@link #prefetchLocation}. Try to infer the new underlying location.
     * 
     * @param prefetchLocation the new prefetch location
     * @param graph the graph that contains this node
     * @return <code>true</code> if the prefetch and underlying location have changed, <code>false</code> otherwise
     */
    public boolean setPrefetchLocation(final IScopeLocation prefetchLocation, final PlanningGraph graph) {
        // Both checks compare by reference, so an equal but distinct location counts as a change.
        // Passing the current instance again is a no-op that returns false.
        if (prefetchLocation != this.prefetchLocation) {
            this.prefetchLocation = prefetchLocation;

            // The underlying scope is always recomputed from the new prefetch location, even if
            // the final answer turns out to be false.
            final IScopeLocation newUnderlyingScope = graph.mapAndGetStandardLocation(prefetchLocation);

            // check whether we find the same location than before

            if (newUnderlyingScope != underlyingScope) {
                underlyingScope = newUnderlyingScope;
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Sets the underlying filter, cleansed of the analysis hierarchies.
     * 
     * @param filter the subcube filter
     * @param graph the graph that contains this node
     * @return <code>true</code> if the cleansed filter equals the given filter, <code>false</code> otherwise
     */
    public boolean setSubCubeFilter(ICubeFilter filter, PlanningGraph graph) {

        final IHierarchicalMapping hierMapping = graph.retriever.getHierarchicalMapping();

        // Analysis hierarchies are stripped using the cube's hierarchical mapping, so the stored
        // filter never carries them.
        underlyingFilter = CubeFilterUtil.cleanseFilterOfAnalysisHierarchies(
                filter,
                hierMapping);

        // True means the filter had no analysis hierarchies to remove.
        return underlyingFilter.equals(filter);
    }

    /**
     * Moves the dependencies planned under the planning root onto this node, then drops the planning root.
     */
    public void includingPpPlan() {
        // The children are copied first because removeDependency modifies planningRoot.children
        // while the loop runs. planningRoot must be set here, otherwise this throws a
        // NullPointerException.
        final Collection<ADependencyNode> chidren =
                new ArrayList<>(this.planningRoot.children);
        for (final ADependencyNode child : chidren) {
            this.addDependency(child);
            this.planningRoot.removeDependency(child);
        }
        assert this.planningRoot.children.isEmpty();
        // The planning root is dropped after its children move here. Its own storage and visitor
        // methods all throw, so it must not remain linked.
        this.planningRoot = null;
    }

    /**
     * Getter on the underlying retrieval node used by this aggregation.
     *
     * @return the retrieval node or {@code null}
     */
    public PrimitiveNode getRetrievalNode() {
        // The first PrimitiveNode child wins. Subclasses such as PrimitiveAggregationNode also
        // match. Returns null when no child qualifies.
        for (final ADependencyNode child : children) {
            if (child instanceof PrimitiveNode) {
                return (PrimitiveNode) child;
            }
        }
        return null;
    }

    @Override
    public void
            acceptVisitor(
                final IPlanningGraphVisitor<IGraphVisitor.IVisitorContext<ADependencyNode>> visitor,
                final IGraphVisitor.IVisitorContext<ADependencyNode> ctx) {
        visitor.visitAggregationPrimitiveNode(this, ctx);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + "location=" + location + ", prefetchLocation=" + prefetchLocation
                + ", measures=" + measures + ", filter=" + filter + ", externalRequests=" + externalRequests + "}";
    }

    @Override
    public PlanningGraph.PrimitiveAggregationDependencyKey getKey() {
        // Built from the same location and filter as getUnderlyingPrimitiveKey. Only the key type
        // separates this aggregation from its underlying retrieval.
        return new PlanningGraph.PrimitiveAggregationDependencyKey(location, filter);
    }

    /**
     * Get the {@link PlanningGraph.PrimitiveDependencyKey} associated to this node, to get the data before doing
     * its aggregation {@link #measures}.
     * 
     * @return {@link PlanningGraph.PrimitiveDependencyKey} of this node
     */

    public PlanningGraph.PrimitiveDependencyKey getUnderlyingPrimitiveKey() {
        return new PlanningGraph.PrimitiveDependencyKey(location, filter);
    }

    /**
     * Temporary node needed to plan the post processings of this retrieval.
     */
    static class AggregationPlanningNode extends ADependencyNode {

        /**
         * Holds children only during post-processing planning. Every storage, key, partitioning,
         * measure or visitor call throws, so it must never be added to graph maps or visited.
         */
        @Override
        protected Map<PlanningGraph.IDependencyKey, ADependencyNode> getHoldingMap(final PlanningGraph graph) {
            throw new UnsupportedOperationException(
                    "This node is only used for transient planning. It is not stored and have no key");
        }

        @Override
        public PlanningGraph.IDependencyKey getKey() {
            throw new UnsupportedOperationException(
                    "This node is only used for transient planning. It is not stored and have no key");
        }

        @Override
        public IPartitioningSnapshot getPartitioning() {
            throw new UnsupportedOperationException(
                    "This node is only used for transient planning. It has no partitioning");
        }

        @Override
        public Collection<? extends IMeasureMember> getRequestedMeasures(
            final ILocation location,
            final ICubeFilter cubeFilter,
            final PlanningGraph graph) {
            throw new UnsupportedOperationException(
                    "This node is only used for transient planning. It cannot perform planning of retrievals.");
        }

        @Override
        public void acceptVisitor(
            IPlanningGraphVisitor<IGraphVisitor.IVisitorContext<ADependencyNode>> visitor,
            IGraphVisitor.IVisitorContext<ADependencyNode> ctx) {
            throw new UnsupportedOperationException(
                    "This node should never be visited");
        }

    }
}
