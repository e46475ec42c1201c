/*
 * Assigns each plain PrimitiveNode the aggregate provider it will read from. It asks the
 * retriever's partial-provider selector using the node's location, filter, measures, subcube
 * properties and the cube's hierarchies, and falls back to the retriever's full provider when no
 * partial provider is returned. Every other node kind gets no provider and only passes the walk on
 * to its parents. The root ends the walk. This pass has to run before a primitive's partitioning
 * is read, unless an explicit partitioning was set on it.
 */
package com.syvirel.biz.pivot.query.aggregates.plan.graph.impl;

import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.multi.IPartialProviderSelector;
import com.selsaren.pivot.cube.provider.multi.impl.PartialAggregateProviderVersion;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.query.aggregates.impl.ActivePivotAggregatesRetriever;

/**
 * A visitor that select a partial aggregate provider to use to retrieve the values needed in the {@link PlanningGraph}.
 */
class ProviderSelectorVisitor implements IPlanningGraphVisitor<SimpleNoArgsVisitorContext> {

    /** The service used to select the most optimal partial providers per partition for a retrieval. */
    protected final IPartialProviderSelector selector;
    /** The retriever */
    protected final ActivePivotAggregatesRetriever retriever;

    /**
     * Constructor.
     * 
     * @param retriever the retriever for which we select the providers
     */
    public ProviderSelectorVisitor(ActivePivotAggregatesRetriever retriever) {
        super();
        this.retriever = retriever;
        // The selector is fetched once, so every node visited by this instance uses the same
        // selector.
        selector = retriever.getPartialProviderSelector();
    }

    @Override
    public SimpleNoArgsVisitorContext createContext(Object... args) {
        // Any arguments are ignored; the context carries only this visitor.
        return new SimpleNoArgsVisitorContext(this);
    }

    @Override
    public int getClassId() {
        return PlanningGraphPartitioningPicker.PROVIDER_SELECTOR_ID;
    }

    /**
     * The root has nothing above it, so doing nothing here ends the upward walk on that path.
     */
    @Override
    public void visitRoot(RootNode node, SimpleNoArgsVisitorContext ctx) {
        /* NOOP */
    }

    /**
     * Only nodes whose acceptVisitor dispatches to visitPrimitiveNode get a provider here.
     * Subclasses that dispatch elsewhere, such as SharingPrimitiveNode and
     * PrimitiveAggregationNode, do not.
     */
    @Override
    public void visitPrimitiveNode(PrimitiveNode node, SimpleNoArgsVisitorContext ctx) {
        // select the most appropriate provider
        PartialAggregateProviderVersion selectedPartialProvider =
                (PartialAggregateProviderVersion) selector.select(
                        retriever.getPartialProviders().values(),
                        node.getLocation(),
                        node.getFilter(),
                        retriever.getContextValues().get(ISubCubeProperties.class),
                        node.getMeasures(),
                        retriever.getActivePivot().getHierarchies());
        // use full provider if no partial provider is best
        final IGlobalAggregateProviderVersion provider = selectedPartialProvider != null ? selectedPartialProvider
                : retriever.getFullProvider();
        // From now on the node's getPartitioning can read this provider's snapshot, unless an
        // explicit partitioning overrides it.
        node.setSelectedProvider(provider);

        // The walk goes upward, so a node with several parents is passed on to each of them.
        ctx.visitNext(node.getParents());
    }

    @Override
    public void visitRangeSharingPrimitiveNode(SharingPrimitiveNode node, SimpleNoArgsVisitorContext ctx) {
        // No provider is set: a range-shared primitive throws when asked for one.
        ctx.visitNext(node.getParents());
    }

    @Override
    public void visitCachedPrimitiveNode(CachedPrimitiveNode node, SimpleNoArgsVisitorContext ctx) {
        ctx.visitNext(node.getParents());
    }

    @Override
    public void visitCachedPrimitiveAggregationNode(CachedPrimitiveAggregationNode node, SimpleNoArgsVisitorContext ctx) {
        ctx.visitNext(node.getParents());
    }

    @Override
    public void visitPpNode(PpNode node, SimpleNoArgsVisitorContext ctx) {
        ctx.visitNext(node.getParents());
    }

    @Override
    public void visitRangeSharingPpNode(SharingPpNode node, SimpleNoArgsVisitorContext ctx) {
        ctx.visitNext(node.getParents());
    }

    @Override
    public void visitCachedPpNode(CachedPpNode node, SimpleNoArgsVisitorContext ctx) {
        ctx.visitNext(node.getParents());
    }

    @Override
    public void visitExternalNode(ExternalNode node, SimpleNoArgsVisitorContext ctx) {
        ctx.visitNext(node.getParents());
    }

    @Override
    public void visitAggregationPrimitiveNode(PrimitiveAggregationNode node, SimpleNoArgsVisitorContext ctx) {
        // No selection here: the aggregation node's getSelectedProvider delegates to its first
        // PrimitiveNode child, which gets its provider in visitPrimitiveNode.
        ctx.visitNext(node.getParents());
    }

    @Override
    public void visitEmptyNode(EmptyNode node, SimpleNoArgsVisitorContext ctx) {
        ctx.visitNext(node.getParents());
    }

    @Override
    public void visitEmptyJoinNode(EmptyExternalNode node, SimpleNoArgsVisitorContext ctx) {
        ctx.visitNext(node.getParents());
    }

    @Override
    public void visitPartitioningAwarePpNode(PartitioningAwarePpNode node, SimpleNoArgsVisitorContext ctx) {
        // Handled like a plain PpNode
        visitPpNode(node, ctx);
    }

}
