/*
 * Feeds cubes from database streams: a single listener is registered on the database streamer for
 * all feeding views of the session, maps each database transaction start, commit and rollback onto
 * a cube transaction, and routes every record addition, update, deletion, partition drop or
 * aggregate batch to the contribution pipelines of the affected view inside the current cube
 * transaction. Record callbacks rely on transactionStarted having opened that transaction first.
 * The registration created by start is kept until stop closes it.
 */
package com.ixdaro.pivot.contribution.impl;

import com.ixdaro.copper.recast.ISchemaSelectionSessionHolder;
import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.schema.IStreamListenerRegistration;
import com.ixdaro.database.internal.schema.ITransactionInformation;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IShadowAwareViewListener;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.impl.Records;

import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Optimized {@link IDataContributor data contributor}.
 *
 * <p>It contributes all related pivots and manager in one transaction.
 */
public class CompositeDataContributor
    extends ADataContributorHandlingCubeTransaction
    implements IAsyncCompositeViewListener,
    IShadowAwareViewListener,
    IAsyncCompositeViewListener.IAsyncListViewListener,
    IAsyncCompositeViewListener.IAsyncAggregateViewListener {

  private static final Logger LOGGER = Logger.getLogger(CompositeDataContributor.class.getName());

  private final ISchemaSelectionSessionHolder sessionHolder;
  private final boolean listenBranches;
  /**
   * Holds at most one live registration: start sets it only from null, so a second start without
   * stop throws, and stop resets it so start can run again.
   */
  private final AtomicReference<IStreamListenerRegistration> registration = new AtomicReference<>(null);

  @Override
  public CompletionStage<Void> start(final boolean sendInitialView) {
    // If a registration is already stored, the newly created one is closed and an
    // IllegalStateException is thrown, leaving the existing one in place.
    final IStreamListenerRegistration createdRegistration = DatabaseRegistrationUtil.createRegistration(
        this.registration,
        () -> DatabaseRegistrationUtil.registerDatabaseSession(
            this.sessionHolder,
            this,
            sendInitialView,
            this.listenBranches
        )
    );
    return createdRegistration.getAttachmentProcess();
  }

  @Override
  public void stop() {
    // getAndSet(null) lets a repeated stop do nothing, and the registration is closed only by the
    // caller that took it out.
    final IStreamListenerRegistration existingRegistration = this.registration.getAndSet(null);
    if (existingRegistration != null) {
      existingRegistration.close();
    }
  }

  @Override
  public IAsyncListViewListener getListListener(final StreamingViewId id) {
    // One instance serves every view, because each callback receives the view id and uses it to
    // pick the pipelines.
    return this;
  }

  @Override
  public IAsyncAggregateViewListener getAggregateListener(final StreamingViewId id) {
    return this;
  }

  @Override
  public void transactionStarted(IEpoch newEpoch, ITransactionInformation info) {
    // For the initial epoch no previous database version is set; otherwise the version with the
    // epoch's id becomes the previous version.
    startCubeTransaction(newEpoch, info);
  }

  @Override
  public void transactionCommitted(IEpoch epoch) {
    commitCubeTransaction(epoch);
  }

  @Override
  public void transactionRolledBack() {
    // Clears the previous database version before rolling back; if the rollback fails, it logs and
    // throws instead of logging recovery.
    rollBackCubeTransaction();

  }

  @Override
  public Exception onSelfFailure(final Throwable throwable) {
    if (LOGGER.isLoggable(Level.INFO)) {
      LOGGER.info(
          "An error occurred in ActivePivot schema "
              + this.schema.getId()
              + ".");
    }
    // The exception is returned rather than thrown, and its message says the schema transaction
    // must be rolled back.
    return new IxdaRoRuntimeException(
        "Cannot deal with exception from ActivePivot schema "
            + this.schema.getId()
            + ". Rollback is mandatory",
        throwable);
  }

  @Override
  public int getPriority() {
    return ActivePivotFeedingPolicies.VIEW_LISTENER_PRIOTITY;
  }

  @Override
  public boolean isShadowAware() {
    // Mirrors the flag that made the registration listen to all branches rather than only the
    // master branch.
    return this.listenBranches;
  }

  @Override
  public void recordsAddedAsync(
      final StreamingViewId viewId,
      final int partitionId,
      final IRecordBlock<? extends IRecordReader> addedRecords,
      final CountedCompleter<?> onCommit) {
    // Additions go in as new records with an empty removed block and no drop conditions; every
    // pipeline gets the same transaction timestamp and the same onCommit completer.
    operateOnPipelines(viewId, (pipeline, transaction) -> pipeline.performContributions(
        partitionId,
        addedRecords,
        Records.EMPTY_RECORD_BLOCK,
        List.of(),
        transaction.getTimestamp(),
        onCommit
    ));
  }

  @Override
  public void recordsUpdatedAsync(
      final StreamingViewId viewId,
      final int partitionId,
      final IRecordBlock<? extends IRecordReader> oldValues,
      final IRecordBlock<? extends IRecordReader> newValues,
      final CountedCompleter<?> onCommit) {
    // New values fill the added slot and old values the removed slot, so each pipeline retracts
    // the old row and contributes the new one.
    operateOnPipelines(viewId, (pipeline, transaction) -> pipeline.performContributions(
        partitionId,
        newValues,
        oldValues,
        List.of(),
        transaction.getTimestamp(),
        onCommit
    ));
  }

  @Override
  public void recordsDeletedAsync(
      final StreamingViewId viewId,
      final int partitionId,
      final IRecordBlock<? extends IRecordReader> deletedRecords,
      final CountedCompleter<?> onCommit) {
    // Deletions mirror additions: empty added block, deleted records in the removed slot.
    operateOnPipelines(viewId, (pipeline, transaction) -> pipeline.performContributions(
        partitionId,
        Records.EMPTY_RECORD_BLOCK,
        deletedRecords,
        List.of(),
        transaction.getTimestamp(),
        onCommit
    ));
  }

  @Override
  public void partitionDroppedAsync(
      final StreamingViewId viewId,
      final int partitionId,
      final List<int[]> dropConditionsFields,
      final IRecordBlock<? extends IRecordReader> deletedRecords,
      final CountedCompleter<?> onCommit) {
    // Like a deletion, but the drop condition fields are passed on to the pipelines as well.
    operateOnPipelines(viewId, (pipeline, transaction) -> pipeline.performContributions(
        partitionId,
        Records.EMPTY_RECORD_BLOCK,
        deletedRecords,
        dropConditionsFields,
        transaction.getTimestamp(),
        onCommit
    ));
  }

  @Override
  public void aggregatesAddedAsync(
      final StreamingViewId viewId,
      final int partitionId,
      final IAggregateQueryResult entries,
      final CountedCompleter<?> onCommit) {
    // Aggregate batches take the pre-aggregated path instead of record contributions.
    operateOnPipelines(viewId, (pipeline, transaction) -> pipeline.performPreAggregatedContributions(
        partitionId,
        entries,
        transaction.getTimestamp(),
        onCommit
    ));
  }

  @Override
  public void reset() {
    // Applies to the ongoing transaction; throws IllegalStateException if it cannot be accessed.
    getCurrentTransaction().reset();
  }

  /**
   * Constructor from session and whether to consider branches.
   *
   * @param sessionHolder the session
   * @param listenBranches whether to consider branches
   */
  public CompositeDataContributor(ISchemaSelectionSessionHolder sessionHolder, boolean listenBranches) {
    this.sessionHolder = sessionHolder;
    this.listenBranches = listenBranches;
  }
}
