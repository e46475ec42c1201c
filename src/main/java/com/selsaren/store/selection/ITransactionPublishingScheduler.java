package com.selsaren.store.selection;

import com.selsaren.plan.ITransactionContent;

import java.util.Collection;
import java.util.concurrent.CountedCompleter;

/** Scheduler of transaction publishing. */
public interface ITransactionPublishingScheduler {

  /** @return a newly initialised scheduler taking into account the new selection. */
  ITransactionPublishingScheduler spawnForNewSchemaSelection(ICompositeSelection selection);

  /**
   * Creates the tasks that will publish the transaction content to the provided listeners.
   *
   * @param parent fork-join parent to spawn children on
   * @param updatePublisher content of the transaction to publish
   * @param listeners listeners to publish the transaction to
   * @return The sequence of tasks to run to publish all updates.
   */
  CountedCompleter<Void> createTransactionPublisher(
      CountedCompleter<?> parent,
      ITransactionContent updatePublisher,
      Collection<? extends IAsyncCompositeSelectionListener> listeners);
}
