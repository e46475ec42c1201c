/*
 * Turns a query's store tree into a query plan by walking the tree with a graph visit organizer
 * and a visitor that builds one operation per visited node. A null tree gives a plan with no
 * operations. Otherwise the visitor collects operations in the order the organizer visits nodes,
 * and the plan wraps that list. Visit failures are rethrown unchecked. The organizer is held by
 * the shared singleton, while each call creates its own visitor and operation list.
 */
package com.selsaren.store.query.plan.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.graph.IDirectedGraphVisitor;
import com.selsaren.graph.impl.DirectedGraphVisitOrganizer;
import com.selsaren.graph.impl.VisitException;
import com.selsaren.store.query.IQuery;
import com.selsaren.store.query.plan.IOperation;
import com.selsaren.store.query.plan.IQueriedStore;
import com.selsaren.store.query.plan.IQueryPlan;
import com.selsaren.store.query.plan.IQueryPlanner;
import com.selsaren.store.query.plan.IQueryStoreTree;
import com.selsaren.store.query.plan.ITreeStoreNode;
import com.selsaren.store.ref.IReferenceMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Simple QueryPlanner
 */
public class SimpleQueryPlanner implements IQueryPlanner {

    /** Singleton instance **/
    static public final SimpleQueryPlanner INSTANCE = new SimpleQueryPlanner();

    /**
     * Constructor
     */
    protected SimpleQueryPlanner() {// singleton
    }

    /** Graph searcher **/
    protected final DirectedGraphVisitOrganizer organizer = new DirectedGraphVisitOrganizer();


    @Override
    public IQueryPlan getPlan(IQuery query, IQueryStoreTree queryTree) {
        try {
            // A missing tree is treated as nothing to plan rather than as an error.
            if (null == queryTree) {
                return new QueryPlan(Collections.emptyList());
            } else {
                final PlannerVisitor visitor = new PlannerVisitor(queryTree);
                // The organizer calls the visitor's visit for each node in the order it picks for
                // the INDIRECT direction, so that order becomes the order of operations in the
                // plan.
                organizer.accept(queryTree, visitor, IDirectedGraphVisitor.VisitDirection.INDIRECT);
                return new QueryPlan(visitor.getOperations());
            }
        } catch (final VisitException ex) {
            // VisitException is checked, so wrapping it keeps getPlan free of a throws clause.
            throw new IxdaRoRuntimeException(ex);
        }
    }


    /**
     *
     * Intermediate visitor implementation.
     *
     */
    protected static class PlannerVisitor implements
            IDirectedGraphVisitor<ITreeStoreNode, IQueriedStore, IReferenceMetadata> {

        /** Store tree defining the query **/
        protected final IQueryStoreTree queryTree;

        /** List of store operations during the visit **/
        protected final List<IOperation> operations;

        /**
         * Constructor.
         *
         * @param queryTree Store tree defining the query
         */
        public PlannerVisitor(final IQueryStoreTree queryTree) {
            this.queryTree = queryTree;
            this.operations = new ArrayList<>();
        }

        @Override
        public void visit(final ITreeStoreNode node,
                final IQueriedStore queriedStore) throws VisitException {
            // The store's search builder receives the node's children in the query tree as an
            // array; a node with no children passes an empty array.
            final IOperation storeOperation =
                    queriedStore.getStoreSearchBuilder().build(
                            queryTree.getChildren(node).toArray(new ITreeStoreNode[0]));
            operations.add(storeOperation);
        }

        /**
         * @return the stored list of operations
         */
        public List<IOperation> getOperations() {
            // Returns the internal list itself rather than a copy, so the plan is built on exactly
            // what the visit accumulated.
            return this.operations;
        }

    }

}
