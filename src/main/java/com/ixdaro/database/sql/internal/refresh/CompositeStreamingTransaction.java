package com.ixdaro.database.sql.internal.refresh;

import com.ixdaro.database.internal.schema.ITransactionInformation;
import com.ixdaro.database.internal.schema.impl.SqlTransactionInfo;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.selsaren.multiversion.IEpoch;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Notifies several view listeners of the events of one refresh transaction, in the order of their
 * priority.
 */
public class CompositeStreamingTransaction {

  /** The listeners, by increasing priority value. */
  private final List<IAsyncCompositeViewListener> listeners;

  /**
   * @param listeners the listeners of the refreshed views
   */
  public CompositeStreamingTransaction(final Collection<IAsyncCompositeViewListener> listeners) {
    this.listeners = listeners.stream()
        .sorted(Comparator.comparingInt(IAsyncCompositeViewListener::getPriority))
        .collect(Collectors.toUnmodifiableList());
  }

  /**
   * Tells the listeners that a transaction starts.
   *
   * @param epoch the epoch the transaction starts from
   */
  public void transactionStarted(final IEpoch epoch) {
    final ITransactionInformation transactionInfo = SqlTransactionInfo.createNewTransactionInfo(epoch.getBranch());
    this.listeners.forEach(l -> l.transactionStarted(epoch, transactionInfo));
  }

  /**
   * Tells the listeners to drop their content, which the transaction rebuilds from scratch.
   */
  public void transactionReset() {
    this.listeners.forEach(IAsyncCompositeViewListener::reset);
  }

  /**
   * Tells the listeners that the transaction is committed.
   *
   * @param epoch the epoch of the committed transaction
   */
  public void transactionCommitted(final IEpoch epoch) {
    this.listeners.forEach(l -> l.transactionCommitted(epoch));
  }

  /**
   * Tells the listeners that the transaction is rolled back.
   */
  public void transactionRolledBack() {
    this.listeners.forEach(IAsyncCompositeViewListener::transactionRolledBack);
  }
}
