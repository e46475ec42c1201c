package com.ixdaro.health.monitor.impl;

import com.ixdaro.health.monitor.IActivePivotHealthEventHandler;
import com.selsaren.util.impl.QfsArrays;

import java.util.Set;
import java.util.logging.Level;

/**
 * Event raised when a transaction has been rolled back in an ActivePivot.
 */
public class ActivePivotTransactionRolledBackEvent extends AAuthenticatedHealthEvent
    implements
      IActivePivotHealthEventHandler.IActivePivotHealthEvent {

  /**
   * Tags
   */
  public static final Set<String> TAGS = QfsArrays.mutableSet("activepivot", "transaction");

  /**
   * Id of the rollbacked transaction.
   */
  protected final long transactionId;
  /**
   * Epoch on which the database has been reset to.
   */
  protected final long databaseRollBackEpochId;

  /**
   * Creates an ActivePivotTransactionRolledBackEvent for the given transaction.
   *
   * @param transactionId the failed transaction
   * @param databaseRollBackEpochId the epoch id to which the database has been rollback to
   */
  public ActivePivotTransactionRolledBackEvent(long transactionId, long databaseRollBackEpochId) {
    super();
    this.transactionId = transactionId;
    // This is the epoch the database went back to, not one created by the failed transaction; the
    // handler logs it as the previous epoch.
    this.databaseRollBackEpochId = databaseRollBackEpochId;
  }

  /**
   * The transaction id.
   *
   * @return this transaction's id
   */
  public long getTransactionId() {
    return this.transactionId;
  }

  /**
   * Returns the epoch id to which the database has been rollback to.
   *
   * @return the epoch to which the database has been rollback to
   */
  public long getDatabaseRollBackEpochId() {
    return this.databaseRollBackEpochId;
  }

  @Override
  public Set<String> getTags() {
    return TAGS;
  }

  @Override
  public Level getLevel() {
    // INFO even though the transaction failed, because the handler reports this event as a
    // rollback that completed successfully.
    return Level.INFO;
  }

  @Override
  public void accept(IActivePivotHealthEventHandler handler) {
    handler.onActivePivotTransactionRolledBack(this);
  }
}
