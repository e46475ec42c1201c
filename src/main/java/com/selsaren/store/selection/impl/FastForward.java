/*
 * Replays the content of one datastore version to a single listener as one transaction that starts
 * from the initial epoch. The constructor builds one fast-forward transaction content per entry of
 * the flattening instructions. Each content pairs that selection's base store in the target
 * version with an optional compiled query built from the selection's condition. computeSafely
 * opens the transaction, asks the scheduler for one publisher task per content with this task as
 * parent, raises the pending count by their number, then forks or submits them.
 * onRegularCompletion commits at the target version's epoch, and a failure goes to
 * onExceptionalCompletion instead.
 */
package com.selsaren.store.selection.impl;

import com.ixdaro.database.commons.internal.transaction.TransactionInformation;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.condition.ICondition;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.plan.ITransactionContent;
import com.selsaren.plan.impl.FastForwardTransactionContent;
import com.selsaren.pool.impl.QFSPools;
import com.selsaren.store.IInternalDatastoreSchemaVersion;
import com.selsaren.store.IStoreVersion;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.condition.impl.RecordQuery;
import com.selsaren.store.query.impl.QueryManager;
import com.selsaren.store.selection.IAsyncCompositeSelectionListener;
import com.selsaren.store.selection.ISelectionMetadata;
import com.selsaren.store.selection.ITransactionPublishingScheduler;
import com.selsaren.util.impl.QfsConcurrency;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link CountedCompleter Task} publishing the content of a datastore version to a listener, as a
 * single transaction starting from the initial epoch.
 *
 */
public class FastForward extends CancellableCountedCompleter<Void> {

  /** Logger */
  private final Logger logger = Logger.getLogger(FastForward.class.getSimpleName());

  /** The version to fast forward to */
  protected final IInternalDatastoreSchemaVersion toVersion;

  /** The listener to notify during the fast forward. */
  protected final IAsyncCompositeSelectionListener targetListener;

  /** Scheduler to use to publish the transactions. */
  protected final ITransactionPublishingScheduler scheduler;

  /** All the transaction contents to publish. */
  protected final List<ITransactionContent> transactionContents;

  /**
   * Selection ids used as keys of the flattening instructions are also positions in
   * selectionsMetadata, so each must be a valid index there. A selection with no entry in the
   * instructions map gets no content and is not published, even if it has a condition.
   */
  public FastForward(
      Map<Integer, ICondition> conditionsBySelectionId,
      Map<Integer, int[]> flatteningInstructionsBySelectionId,
      List<ISelectionMetadata> selectionsMetadata,
      IInternalDatastoreSchemaVersion toVersion,
      IAsyncCompositeSelectionListener targetListener,
      ITransactionPublishingScheduler scheduler,
      CountedCompleter<?> parent) {
    super(parent);
    this.toVersion = toVersion;
    this.targetListener = targetListener;
    this.scheduler = scheduler;
    // Sized for exactly one content per instructions entry.
    this.transactionContents = new ArrayList<>(flatteningInstructionsBySelectionId.size());
    flatteningInstructionsBySelectionId.forEach(
        (selId, instructions) -> {
          final ISelectionMetadata metaData = selectionsMetadata.get(selId);
          final IStoreVersion storeToScan = toVersion.getStore(metaData.getBaseStoreId());
          // Null when the conditions map is null or holds nothing for this selection id.
          final ICompiledQuery conditionQuery =
              createConditionQuery(toVersion, metaData.getBaseStoreId(), selId, conditionsBySelectionId);
          this.transactionContents.add(
              new FastForwardTransactionContent(
                  toVersion,
                  selId,
                  metaData.getRecordFormat(),
                  storeToScan,
                  conditionQuery,
                  instructions));
        });
  }

  @Override
  protected void computeSafely() {
    final IEpoch toEpoch = this.toVersion.getEpoch();

    // Notify the listener that a new transaction has started.
    this.logger.log(
        Level.FINE,
        "Starting to fast forward to epoch "
            + toEpoch.getId()
            + ". Listener = "
            + this.targetListener);
    // The transaction is opened from the initial epoch, while its branch and shadow flag come from
    // the target epoch, so the listener receives the whole version as one change.
    this.targetListener.transactionStarted(
        Epoch.INITIAL_EPOCH, new TransactionInformation(toEpoch.getBranch(), toEpoch.isShadow()));

    // fork and join
    final Collection<IAsyncCompositeSelectionListener> listeners = Collections.singletonList(this.targetListener);
    List<CountedCompleter<?>> executors = new ArrayList<>(this.transactionContents.size());
    for (ITransactionContent transactionContent : this.transactionContents) {
      executors.add(
              scheduler.createTransactionPublisher(
                      this, transactionContent, listeners));
    }
    // The pending count is raised for all publishers before any is started, so a publisher that
    // finishes early cannot drop the count to zero while its siblings are still unstarted.
    addToPendingCount(executors.size());
    // Inside a fork-join pool the publishers are forked from the current worker. Outside one, each
    // is submitted to QFSPools.commonPool() instead.
    if (ForkJoinTask.inForkJoinPool()) {
      QfsConcurrency.smartForkAll(executors);
    } else {
      for (final CountedCompleter<?> planExecutor : executors) {
        QFSPools.commonPool().submit(planExecutor);
      }
    }

  }

  @Override
  protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
    this.logger.log(
        Level.FINE,
        "Finish to fast forward to epoch "
            + this.toVersion.getEpochId()
            + ". Listener="
            + this.targetListener);
    // Commits at the target version's epoch, closing the transaction opened from the initial epoch
    // in computeSafely.
    this.targetListener.transactionCommitted(this.toVersion.getEpoch());
    super.onRegularCompletion(caller);
  }

  @Override
  public boolean onExceptionalCompletion(Throwable ex, CountedCompleter<?> caller) {
    // The listener rates its own failure. A non-null result rolls back the open transaction and
    // logs that returned error as severe. A null result only logs the original error as a warning,
    // and no rollback is sent.
    final Exception listenerError = this.targetListener.onSelfFailure(ex);
    if (listenerError != null) {
      this.targetListener.transactionRolledBack();
      this.logger.log(
          Level.SEVERE,
          "Critical error while fast-forwarding the datastore state to listener "
              + this.targetListener,
          listenerError);
    } else {
      this.logger.log(
          Level.WARNING,
          "Error while fast-forwarding the datastore state to listener " + this.targetListener,
          ex);
    }
    // Returning false keeps the exception from being propagated to this task's completer,
    // following the CountedCompleter contract.
    return false;
  }

  /**
   * Builds a record query on the base store's name with the selection's condition and an empty
   * field list, then compiles it against the given schema version. Returns null when conditions is
   * null or holds no entry for the selection id.
   */
  protected ICompiledQuery createConditionQuery(
      IInternalDatastoreSchemaVersion schemaVersion,
      int baseStoreId,
      int selectionId,
      Map<Integer, ICondition> conditions) {
    if (conditions != null) {
      final ICondition cond = conditions.get(selectionId);
      if (cond != null) {
        final RecordQuery q =
            new RecordQuery(
                schemaVersion.getMetadata().getStoreMetadata(baseStoreId).getName(),
                cond,
                List.of());
        return new QueryManager(schemaVersion).compile(q);
      }
    }
    return null;
  }
}
