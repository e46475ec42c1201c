package com.ixdaro.pivot.contribution.impl;

import com.ixdaro.activepivot.core.intf.internal.contribution.IDataContributor;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.internal.schema.ITransactionInformation;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;
import com.syvirel.biz.pivot.IActivePivotSchema;
import com.syvirel.biz.pivot.contribution.IContributionPipeline;
import com.syvirel.biz.pivot.impl.ActivePivotSchema;
import com.syvirel.biz.pivot.transaction.ActivePivotTransactionException;
import com.syvirel.biz.pivot.transaction.impl.ActivePivotSchemaTransaction;
import com.syvirel.biz.pivot.transaction.impl.ActivePivotSchemaTransactionManager;

import java.util.Collection;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Optional base class for {@link IDataContributor data contributors} relying on the {@link
 * ActivePivotSchemaTransactionManager transaction manager}.
 *
 * <p>It provides methods for transaction mapping on behalf of subclasses.
 */
public abstract class ADataContributorHandlingCubeTransaction implements IDataContributor {

  /**
   * Every transaction helper reads the schema's transaction manager, so setSchema must be called
   * before any of them.
   */
  private static final Logger logger =
      Logger.getLogger(ADataContributorHandlingCubeTransaction.class.getName());
  /** ActivePivot schema that was set in {@link #setSchema(IActivePivotSchema)}. */
  protected IActivePivotSchema schema;

  /**
   * Starts a transaction on the {@link #schema}.
   *
   * @param epoch the starting database version
   * @param info information about what triggers the transaction
   */
  protected void startCubeTransaction(IEpoch epoch, ITransactionInformation info) {
    // The version is looked up before startTransaction. If the lookup throws, no cube transaction
    // has been opened yet.
    final ActivePivotSchemaTransactionManager transactionManager = getTransactionManager();
    // The initial epoch has no earlier database version, so the previous version is null. Any
    // other epoch is resolved by its id through the schema's database.
    final IInternalDatabaseVersion version =
        (epoch == Epoch.INITIAL_EPOCH)
            ? null
            : schema
                .getSchemaSelectionSession()
                .getInternalDatabase()
                .getVersionAccessor()
                .getVersion(epoch.getId());
    try {
      transactionManager.startTransaction(
          ActivePivotSchemaTransactionManager.toProperties(info));
      // This runs after startTransaction, so the previous version belongs to the transaction that
      // was just opened.
      transactionManager.setPreviousDatabaseVersion(version);
    } catch (ActivePivotTransactionException e) {
      // The checked transaction exception is rethrown unchecked. The message names the triggering
      // information.
      throw new IxdaRoRuntimeException("Cannot start transaction from " + info, e);
    }
  }

  /**
   * Commits the current ActivePivot transaction with the database version given as a parameter.
   *
   * @param newEpoch the exact epoch committed by the database
   */
  protected void commitCubeTransaction(IEpoch newEpoch) {
    // The epoch handed to the manager comes from the schema, which may return an existing epoch
    // for newEpoch instead of a new one. This cast requires the schema to be an ActivePivotSchema.
    final IEpoch epoch = ((ActivePivotSchema) this.schema).reuseOrCreateEpochForCommit(newEpoch);
    try {
      getTransactionManager().commit(epoch);
    } catch (ActivePivotTransactionException e) {
      // The message reports the database epoch, not the one actually committed.
      throw new IllegalStateException("Cannot commit transaction from version " + newEpoch, e);
    }
  }

  /** Recovers from a failure to process a batch of updates. */
  protected void rollBackCubeTransaction() {
    final ActivePivotSchemaTransactionManager transactionManager = getTransactionManager();
    try {
      // The previous database version is cleared before the rollback. A later start then sets it
      // again.
      transactionManager.setPreviousDatabaseVersion(null);
      transactionManager.rollback();
    } catch (ActivePivotTransactionException ex) {
      ex.printStackTrace();
      logger.warning(
          "Failed to rollback transaction to recover from a transaction failure in ActivePivot schema "
              + this.schema.getId());
      // The rollback failure is logged and still propagated, so the caller never sees a silent
      // recovery.
      throw new IxdaRoRuntimeException(ex);
    }

    // The success message is only built when INFO is enabled.
    if (logger.isLoggable(Level.INFO)) {
      logger.info(
          "ActivePivot schema "
              + this.schema.getId()
              + " recovered from transaction failure. Resuming read-write mode.");
    }
  }

  /**
   * Returns the ongoing ActivePivot schema transaction.
   *
   * @return the ongoing transaction
   * @throws IllegalStateException if the transaction cannot be accessed
   */
  protected ActivePivotSchemaTransaction getCurrentTransaction() {
    try {
      return getTransactionManager().getCurrentTransaction();
    } catch (ActivePivotTransactionException e) {
      throw new IllegalStateException("Cannot access transaction", e);
    }
  }

  /**
   * This cast requires the schema's manager to be an ActivePivotSchemaTransactionManager.
   */
  private ActivePivotSchemaTransactionManager getTransactionManager() {
    return (ActivePivotSchemaTransactionManager) this.schema.getTransactionManager();
  }

  /**
   * Applies an action to each {@link IContributionPipeline pipeline} feeding from the stream with
   * {@code streamId}, giving it access to the current transaction (which can be retrieved using
   * {@link #getCurrentTransaction()}).
   *
   * @param streamId the {@link StreamingViewId} of the base stream
   * @param action the action to apply for each {@link IContributionPipeline pipeline} with the
   *     {@link ActivePivotSchemaTransaction transaction}
   */
  protected final void operateOnPipelines(
      final StreamingViewId streamId,
      final BiConsumer<? super IContributionPipeline, ? super ActivePivotSchemaTransaction> action) {
    final ActivePivotSchemaTransaction transaction = getCurrentTransaction();
    // The pipelines come from the current transaction and are keyed by the stream id. The raw cast
    // narrows the stored value to a collection of pipelines.
    final Collection<IContributionPipeline> pipelines =
        (Collection) transaction.getPipelines().get(streamId);
    // Every pipeline receives the same transaction, and the whole loop runs inside
    // withinTransaction.
    transaction.withinTransaction(() -> pipelines.forEach(pipeline -> action.accept(pipeline, transaction)));
  }

  /** @return the {@link #schema} */
  public IActivePivotSchema getSchema() {
    return this.schema;
  }

  @Override
  public void setSchema(final IActivePivotSchema schema) {
    this.schema = schema;
  }
}
