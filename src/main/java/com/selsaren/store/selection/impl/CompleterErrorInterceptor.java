package com.selsaren.store.selection.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.ExceptionInterruptor;
import com.selsaren.store.selection.IAsyncCompositeSelectionListener;
import com.selsaren.store.selection.IListenersExceptionsHandler;

import java.util.concurrent.CountedCompleter;

/**
 * Special {@link CountedCompleter} used to intercept errors raised during the execution of a
 * completer and forwarded up the hierarchy.
 *
 */
class CompleterErrorInterceptor<T> extends CancellableCountedCompleter<T> {

  /** Generated serial UID */
  private static final long serialVersionUID = 56L;

  /** The listener to notify when an error occurs */
  protected final transient IAsyncCompositeSelectionListener listener;

  /** Handler called when the {@link #listener} fails. */
  protected final IListenersExceptionsHandler listenersExceptionsHandler;

  /**
   * Constructor.
   *
   * @param parent The parent of the completer.
   */
  public CompleterErrorInterceptor(
      CountedCompleter<?> parent,
      IAsyncCompositeSelectionListener listener,
      IListenersExceptionsHandler listenersExceptionsHandler) {
    // Only the listener and the handler are stored; the parent and interruptor go to the
    // superclass.
    super(parent, new ExceptionInterruptor());
    this.listenersExceptionsHandler = listenersExceptionsHandler;
    this.listener = listener;
  }

  /**
   * This completer does no work of its own; it exists to catch failures raised beneath it.
   */
  @Override
  protected void computeSafely() throws Throwable {
    // Nothing to do
  }

  @Override
  public boolean onExceptionalCompletion(Throwable ex, CountedCompleter<?> caller) {
    try {
      // A non-null result means the listener asks for the running task to be cancelled with that
      // exception.
      final Exception canceling = this.listener.onSelfFailure(ex);
      if (canceling != null) {
        // Propagate the exception up the event forwarding tree so that it cancels the
        // current task
        propagateError(canceling);
        // treating as load-shedding
        return true;
      }

      // Returning false stops the failure here: it is reported to the handler and not passed to
      // the parent.
      this.listenersExceptionsHandler.handle(this.listener, ex);
      return false;
    } catch (Throwable handlerError) {
      // If the listener or the handler throws, that error cancels the parent instead.
      propagateError(handlerError);
      // treating as load-shedding
      return true;
    }
  }

  /**
   * Safe way to propagate an exception in the tree so that underlying threads are cancelled.
   *
   * @param error The error to complete with.
   */
  protected void propagateError(Throwable error) {
    // A cancellable parent is cancelled so that sibling tasks stop too; any other parent just
    // completes exceptionally.
    if (getCompleter() instanceof CancellableCountedCompleter) {
      ((CancellableCountedCompleter<?>) getCompleter()).cancel(error);
    } else {
      getCompleter().completeExceptionally(error);
    }
  }
}
