/*
 * Receives a listener together with the exception it raised.
 */
package com.selsaren.store.selection;

public interface IListenersExceptionsHandler {
  void handle(IAsyncCompositeSelectionListener listener, Throwable exception);
}
