/*
 * Turns the store graph and a collection of continuous selections into two ordered operation
 * lists, one for initial and one for incremental transactions. Both lists go to a
 * TransactionImpactPlanExecutor, which picks one per commit and runs its entries in list order.
 * Each list starts with partition-dropping operations, continues with per-store update-where
 * trigger work gathered by walking the graph through the shared visit organizer, and ends with a
 * single parallel publishing step. The incremental list also refreshes incoming references for
 * every visited store. A failed graph walk surfaces as IxdaRoRuntimeException.
 */
package com.ixdaro.datastore.transaction.internal;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.graph.IDirectedGraphVisitor;
import com.selsaren.graph.IDirectedMultiGraph;
import com.selsaren.graph.impl.ASequentialDirectedGraphVisitor;
import com.selsaren.graph.impl.DirectedGraphVisitOrganizer;
import com.selsaren.graph.impl.VisitException;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.plan.ITransactionOperation;
import com.selsaren.plan.impl.operations.DropEmptyPartitionsOperation;
import com.selsaren.plan.impl.operations.FlushUpdateWhereOperation;
import com.selsaren.plan.impl.operations.IncrementalSubmitUpdateWhereTriggersOperation;
import com.selsaren.plan.impl.operations.InitialSubmitUpdateWhereTriggersOperation;
import com.selsaren.plan.impl.operations.ParallelTransactionOperations;
import com.selsaren.plan.impl.operations.PublishIncrementalOperation;
import com.selsaren.plan.impl.operations.PublishInitialOperation;
import com.selsaren.plan.impl.operations.UpdateIncomingReferencesOperation;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IUpdateWhereInfo;
import com.selsaren.store.TransactionType;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.ref.IReferenceMetadata;
import com.selsaren.store.selection.IContinuousCompositeSelection;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/** * Class used to create a transaction plan from the store graph, through the "createImpactPlanExecutor" method. */
public class TransactionPlanner {

// ATTRIBUT

/** Logger */
private static final Logger LOGGER = MessagesDatastore.getLogger(TransactionPlanner.class);

/** The graph of the stores */
private final IDirectedMultiGraph<String, IMultiVersionStore, IReferenceMetadata> storeGraph;

/** The graph visitor */
final DirectedGraphVisitOrganizer visitor = new DirectedGraphVisitOrganizer();

// PLAN CREATION

/**
 * Builds a {@link TransactionImpactPlanExecutor} designed to process all the impact of a transaction.
 *
 * @param listeners The continuous selections receiving the records
 * @return The transaction plan executor
 */
public final TransactionImpactPlanExecutor createImpactPlanExecutor(
        Collection<? extends IContinuousCompositeSelection> listeners) {

    // Both plans are built eagerly, so the graph is walked twice per plan, four walks in all. A
    // bad publish configuration throws from this call when the initial plan is built, while in the
    // incremental plan it is only logged.
    return new TransactionImpactPlanExecutor(
            createInitialPlan(listeners),
            createIncrementalPlan(listeners)
    );
}

private List<ITransactionOperation> createInitialPlan(
        Collection<? extends IContinuousCompositeSelection> listeners) {

    List<ITransactionOperation> operations = new LinkedList<>();
    // Entry order is execution order, so drop operations come first, trigger work second and
    // publishing last.
    operations.addAll(createDropEmptyPartitionOperations());
    operations.addAll(createInitialUpdateWhereTriggersOperations());
    operations.addAll(createInitialTransactionSendToViewsOperations(listeners));
    return operations;
}

private List<ITransactionOperation> createIncrementalPlan(
        Collection<? extends IContinuousCompositeSelection> listeners) {

    List<ITransactionOperation> operations = new LinkedList<>();
    operations.addAll(createDropEmptyPartitionOperations());
    operations.addAll(createIncrementalUpdateWhereTriggersAndIncomingRefsOperations());
    // The publish step is appended as one ParallelTransactionOperations even when there are no
    // listeners, so this list, like the initial one, is never empty.
    operations.addAll(createContinuousSelectionSendingOperations(listeners));
    return operations;
}

/**
 * For each store reached in INDIRECT visit order, every registered commit-time trigger adds a
 * submit operation followed by an INITIAL flush of the same store. A store with two triggers gives
 * submit, flush, submit, flush, and a store with none adds nothing.
 */
private List<ITransactionOperation> createInitialUpdateWhereTriggersOperations() {

    List<ITransactionOperation> operations = new LinkedList<ITransactionOperation>();

    try {

        // The anonymous visitor appends to the enclosing list, so the list order is exactly the
        // order in which the organizer delivers stores.
        this.visitor.accept(
                this.storeGraph,
                new ASequentialDirectedGraphVisitor<String, IMultiVersionStore, Collection<IReferenceMetadata>>() {

                    @Override
                    public void visit(
                            final String key,
                            final IMultiVersionStore store) {

                        // Get the update where infos
                        for (final IUpdateWhereInfo registeredTriggerUpdateWhereInfo : store.getRegisteredTriggeredCommitTimeUpdateWhereInfos()) {

                            operations.add(new InitialSubmitUpdateWhereTriggersOperation(store, registeredTriggerUpdateWhereInfo));
                            operations.add(new FlushUpdateWhereOperation(store, TransactionType.INITIAL));
                        }
                    }
                },
                IDirectedGraphVisitor.VisitDirection.INDIRECT);
        return operations;
    } catch (final VisitException e) {

        // Any VisitException aborts the whole plan build and is rethrown with the cause attached.
        throw new IxdaRoRuntimeException("An error occurred while creating transaction plan.", e);
    }
}

/**
 * Adds one PublishInitialOperation per selection index of every view, with the record format for
 * that index and the store its selection is based on. A view with three selections gives indices
 * 0, 1 and 2. All of them are wrapped in a single parallel step named "init-publish".
 */
private List<ITransactionOperation> createInitialTransactionSendToViewsOperations(
        Collection<? extends IContinuousCompositeSelection> views) {

    Collection<ITransactionOperation> operations = new LinkedList<>();
    for (IContinuousCompositeSelection view : views) {
        for (int id = 0; id < view.getSelectionCount(); id++) {
            IMultiVersionStore baseStore = storeGraph.get(view.getSelection(id).getBaseStore());
            operations.add(new PublishInitialOperation(baseStore, view, id, view.getRecordFormat(id)));
        }
    }
    return Collections.singletonList(new ParallelTransactionOperations("init-publish", operations));
}

/**
 * Adds the same trigger pairs as the initial plan, but flushed with INCREMENTAL. Every visited
 * store, with or without triggers, then also gets an UpdateIncomingReferencesOperation. For
 * example, a store with two triggers yields five entries: submit, flush, submit, flush, reference
 * update.
 */
private List<ITransactionOperation> createIncrementalUpdateWhereTriggersAndIncomingRefsOperations() {

    List<ITransactionOperation> operations = new LinkedList<ITransactionOperation>();

    try {

        this.visitor.accept(
                this.storeGraph,
                new ASequentialDirectedGraphVisitor<String, IMultiVersionStore, Collection<IReferenceMetadata>>() {

                    @Override
                    public void visit(
                            final String key,
                            final IMultiVersionStore store) {

                        // Get the update wheres
                        for (final IUpdateWhereInfo registeredTriggerUpdateWhereInfo : store.getRegisteredTriggeredCommitTimeUpdateWhereInfos()) {

                            operations.add(new IncrementalSubmitUpdateWhereTriggersOperation(store, registeredTriggerUpdateWhereInfo));
                            operations.add(new FlushUpdateWhereOperation(store, TransactionType.INCREMENTAL));
                        }

                        // Comes after the store's own trigger pairs and receives the whole graph,
                        // not just this store.
                        operations.add(new UpdateIncomingReferencesOperation(TransactionPlanner.this.storeGraph, store));
                    }

                },
                IDirectedGraphVisitor.VisitDirection.INDIRECT);
        return operations;

    } catch (final VisitException e) {

        throw new IxdaRoRuntimeException("An error occurred while creating transaction plan.", e);
    }
}

/**
 * Walks in DIRECT order, unlike the trigger builders, and adds one DropEmptyPartitionsOperation
 * per store whose partitioning has at least one value-partitioned field.
 */
private List<ITransactionOperation> createDropEmptyPartitionOperations() {

    List<ITransactionOperation> operations = new LinkedList<>();

    try {

        this.visitor.accept(
                this.storeGraph,
                new ASequentialDirectedGraphVisitor<String, IMultiVersionStore, Collection<IReferenceMetadata>>() {

                    @Override
                    public void visit(
                            final String key,
                            final IMultiVersionStore store) {

                        if (containValuePartitioning(store.getMetadata().getPartitioning())) {

                            operations.add(new DropEmptyPartitionsOperation(store));
                        }
                    }
                },
                IDirectedGraphVisitor.VisitDirection.DIRECT);
        return operations;
    } catch (final VisitException e) {

        throw new IxdaRoRuntimeException("An error occurred while creating transaction plan.", e);
    }
}

/**
 * Stops at the first field partitioned by value; a partitioning with no fields yields false.
 */
private boolean containValuePartitioning(IPartitioning partitioning) {

    for (int field : partitioning.getPartitioningFields()) {
        if (partitioning.isPartitionedByValue(field)) {
            return true;
        }
    }
    return false;
}

/**
 * Works like the initial publish, except that an IllegalArgumentException while building one
 * index's operation, including one from getRecordFormat, is logged as a warning. Only that index
 * is skipped, and the rest still go into "incr-publish".
 */
private Collection<ITransactionOperation> createContinuousSelectionSendingOperations(
        Collection<? extends IContinuousCompositeSelection> selections) {

    Collection<ITransactionOperation> operations = new LinkedList<>();
    for (IContinuousCompositeSelection selection : selections) {
        for (int id = 0; id < selection.getSelectionCount(); id++) {
            IMultiVersionStore baseStore = storeGraph.get(selection.getSelection(id).getBaseStore());
            try {
                operations.add(new PublishIncrementalOperation(
                        baseStore,
                        selection,
                        id,
                        selection.getRecordFormat(id)));
            } catch (IllegalArgumentException e) {
                LOGGER.log(Level.WARNING, "View " + selection + " will not receive records, its configuration is incorrect", e);
            }
        }
    }
    return Collections.singletonList(new ParallelTransactionOperations("incr-publish", operations));
}

// CONSTRUCTOR

/**
 * Builds a {@link TransactionPlanner}.
 *
 * @param datastoreGraph The graph of the stores
 */
public TransactionPlanner(final IDirectedMultiGraph<String, IMultiVersionStore, IReferenceMetadata> datastoreGraph) {

    this.storeGraph = datastoreGraph;
}

}
