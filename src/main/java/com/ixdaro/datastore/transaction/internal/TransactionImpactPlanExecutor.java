package com.ixdaro.datastore.transaction.internal;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.concurrent.impl.CompleterChain;
import com.selsaren.concurrent.impl.ICompleterChain;
import com.selsaren.plan.ITransactionOperation;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.impl.MultiVersionDatastoreSchema;
import com.selsaren.store.transaction.impl.DatastoreSchemaTransactionManager;
import com.selsaren.util.timing.impl.StopWatch;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.List;

/** * A class to execute the "impact" of a transaction (that is, the association of an operation set with a nature of transaction, initial or incremental) */
public class TransactionImpactPlanExecutor {

// ATTRIBUT

/** The operation list when the transaction is initial */
private final List<ITransactionOperation> initialTransactionPlan;

/** The operation list when the transaction is incremental */
private final List<ITransactionOperation> incrementalTransactionPlan;

// TRANSACTION IMPACT

/**
 * A method to apply the impact of a transaction
 *
 * @param datastoreSchema The datastore version associated to the transaction impact
 */
public final void applyTransactionImpact(int[] committedStoreIds, MultiVersionDatastoreSchema datastoreSchema) {

    // Picks the initial or incremental plan. Either way the operations receive the schema's most
    // recent version as their previous version.
    if (DatastoreSchemaTransactionManager.isInitialTransactionPossible(datastoreSchema, committedStoreIds)) {

        this.applyImpact(this.initialTransactionPlan, new TIntHashSet(committedStoreIds), datastoreSchema.getMostRecentVersion());

    } else {

        this.applyImpact(this.incrementalTransactionPlan, new TIntHashSet(committedStoreIds), datastoreSchema.getMostRecentVersion());
    }
}

/**
 * Processes the "impact" of a transaction
 *
 * @param operations    The transaction plan as a list
 * @param commitedStore The commited stores
 */
private void applyImpact(final List<? extends ITransactionOperation> operations, final TIntSet commitedStore,
                         IDatastoreSchemaVersion previousVersion) {

    final int n = operations.size();

    // An empty plan returns before any completer chain is built or invoked.
    if (n == 0) {
        return;
    }

    CompleterChain.headless()
            .doWhile(
                    new ICompleterChain.ICompleterWhileLoop() {
                        int opIdx = 0;

                        @Override
                        public boolean runIteration(
                                CancellableCountedCompleterWithChildren<?> completer) {
                            // Each iteration first stops the timer of the operation started in the
                            // previous iteration. The loop therefore runs n + 1 times, and the
                            // last pass only stops the final timer and returns false.
                            ITransactionOperation lastOperation = opIdx > 0 ? operations.get(opIdx - 1) : null;
                            if (lastOperation != null) {
                                StopWatch.get().stop(lastOperation.getName());
                            }
                            if (opIdx < n) {
                                ITransactionOperation currentOperation = operations.get(opIdx);
                                // A null entry is skipped but still advances the index. The next
                                // pass then finds no previous operation and stops no timer.
                                if (currentOperation != null) {
                                    StopWatch.get().start(currentOperation.getName());
                                    currentOperation.performAsync(completer, commitedStore, previousVersion);
                                }
                                opIdx++;
                                return true;
                            } else {
                                return false;
                            }
                        }
                    })
            .buildChain() // Build the completer chain
            .invoke();
}

/**
 * Builds the transaction plan executor
 *
 * @param initialOperations     The operations for the transaction plan when the transaction is initial
 * @param incrementalOperations The operations for the transaction plan when the transaction is incremental
 */
public TransactionImpactPlanExecutor(
        final List<ITransactionOperation> initialOperations, final List<ITransactionOperation> incrementalOperations) {
    this.initialTransactionPlan = initialOperations;
    this.incrementalTransactionPlan = incrementalOperations;
}

}
