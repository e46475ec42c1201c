package com.ixdaro.health.monitor.impl;

import com.ixdaro.health.monitor.IActivePivotHealthEventHandler;
import com.selsaren.util.impl.QfsArrays;
import com.syvirel.biz.pivot.transaction.impl.ActivePivotSchemaTransaction;

import java.util.Set;
import java.util.logging.Level;

/**
 * Event raised when an {@link ActivePivotSchemaTransaction} has been started.
 */
public class ActivePivotTransactionStartedEvent extends AAuthenticatedHealthEvent
    implements
      IActivePivotHealthEventHandler.IActivePivotHealthEvent {

  /**
   * This transaction id.
   */
  protected final long transactionId;
  /**
   * Id of the database transaction that would trigger this ActivePivot transaction.
   */
  protected final String databaseTransactionId;

  /**
   * The tags of this event.
   */
  public static final Set<String> TAGS = QfsArrays.mutableSet("activepivot", "transaction");

  /**
   * Constructor.
   * 
   * @param transaction ActivePivot transaction being started.
   */
  public ActivePivotTransactionStartedEvent(final ActivePivotSchemaTransaction transaction) {
    // A null transaction throws NullPointerException on the first getter call below.
    super();
    // Both ids are read once here, and the event keeps no reference to the transaction object.
    this.transactionId = transaction.getId();
    // May be null when no database transaction fired this one; the logging handler then ends its
    // message with a period.
    this.databaseTransactionId = transaction.getDatabaseTransactionId();
  }

  @Override
  public Set<String> getTags() {
    return TAGS;
  }

  @Override
  public Level getLevel() {
    return Level.INFO;
  }

  /**
   * Returns the transaction id.
   *
   * @return this transaction's id
   */
  public long getTransactionId() {
    return this.transactionId;
  }

  /**
   * If this ActivePivot transaction has been fired by a database transaction, return the database transaction's ID.
   *
   * @return the id of the database transaction that fired this ActivePivot transaction
   */
  public String getDatabaseTransactionId() {
    return this.databaseTransactionId;
  }

  @Override
  public void accept(IActivePivotHealthEventHandler handler) {
    handler.onActivePivotTransactionStarted(this);
  }
}
