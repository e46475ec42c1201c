package com.selsaren.store.selection;

import com.ixdaro.database.api.query.IPartitionedResultAcceptor;

/**
 * Extension of {@link IPartitionedResultAcceptor} for queries evaluating listeners.
 */
public interface IListenerPartitionedResultAcceptor extends IPartitionedResultAcceptor {

  /**
   * The listener whose query results this acceptor receives.
   */
  IAsyncCompositeSelectionListener getListener();
}
