package com.ixdaro.health.monitor.impl;

import com.ixdaro.health.monitor.IActivePivotHealthEventHandler;
import com.selsaren.util.impl.QfsArrays;

import java.util.Set;
import java.util.logging.Level;

/**
 * Event raised when a {@link com.syvirel.biz.pivot.transaction.ITransaction
 * transaction} has been committed in an {@link com.syvirel.biz.pivot.IActivePivot ActivePivot}.
 */
public class ActivePivotTransactionCommittedEvent extends AAuthenticatedHealthEvent
    implements
      IActivePivotHealthEventHandler.IActivePivotHealthEvent {

  /**
   * Tags
   */
  public static final Set<String> TAGS = QfsArrays.mutableSet("activepivot", "transaction");

  /**
   * id of the apivot transaction.
   */
  protected final long transactionId;
  /**
   * Epoch in which the transaction was committed.
   */
  protected final long epochId;

  /**
   * Creates an ActivePivotTransactionCommittedEvent for the given transaction.
   *
   * @param transactionId the id of the committed transaction
   * @param epochId the epoch in which the transaction was committed
   */
  public ActivePivotTransactionCommittedEvent(final long transactionId, final long epochId) {
    // Takes plain ids rather than the transaction object, so the event holds no reference to the
    // transaction after commit.
    this.transactionId = transactionId;
    // This is the epoch the logging handler reports as the commit point, as "committed on epoch
    // N".
    this.epochId = epochId;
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
   * Returns epoch in which the transaction was committed.
   *
   * @return commit epoch
   */
  public long getEpochId() {
    return this.epochId;
  }

  @Override
  public Set<String> getTags() {
    return TAGS;
  }

  @Override
  public Level getLevel() {
    // Always INFO, and rollback uses the same level, so filtering by level cannot tell a commit
    // from a rollback.
    return Level.INFO;
  }

  @Override
  public void accept(IActivePivotHealthEventHandler handler) {
    handler.onActivePivotTransactionCommitted(this);
  }

}
