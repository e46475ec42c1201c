package com.syvirel.biz.pivot.query.aggregates.plan.graph.impl;

import com.syvirel.biz.pivot.query.aggregates.IGraphVisitor;

/**
 * Minimalist concrete class of {@link IGraphVisitor.IVisitorContext} for {@link IPlanningGraphVisitor}s.
 */
public class SimpleNoArgsVisitorContext extends IGraphVisitor.NoArgsVisitorContext<ADependencyNode> {
    /**
     * Constructor.
     *
     * @param visitor the visitor using this context
     */
    public SimpleNoArgsVisitorContext(IPlanningGraphVisitor<SimpleNoArgsVisitorContext> visitor) {
        // Carries no arguments and only binds the visitor that drives the traversal.
        super(visitor);
    }
}
