package com.selsaren.store.query.impl;

import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.selsaren.concurrent.cancellable.impl.ExceptionInterruptor;
import com.selsaren.concurrent.impl.CompletionSync;

import java.util.concurrent.CountedCompleter;

/**
 * A task completer that also completes the result acceptor when regular completion happens, or it
 * completes exceptionally the result acceptor if an exception occurs.
 *
 */
public class QueryPartitionTaskCompleter extends CompletionSync {

  /** Serial version UID. */
  private static final long serialVersionUID = 3523017421939968506L;

  /** Result acceptor. */
  protected final IPartitionedResultAcceptor resultAcceptor;

  /**
   * Constructor.
   *
   * @param resultAcceptor Result acceptor to be completed when the completion of this task occurs.
   */
  public QueryPartitionTaskCompleter(IPartitionedResultAcceptor resultAcceptor) {
    this.resultAcceptor = resultAcceptor;
  }

  /**
   * Constructor.
   *
   * @param resultAcceptor Result acceptor to be completed when the completion of this task occurs.
   * @param interruptor The exception interruptor.
   */
  public QueryPartitionTaskCompleter(
      IPartitionedResultAcceptor resultAcceptor, ExceptionInterruptor interruptor) {
    super(interruptor);
    this.resultAcceptor = resultAcceptor;
  }

  /**
   * Constructor.
   *
   * @param completer Completer to signal when this task completes.
   * @param resultAcceptor Result acceptor.
   */
  public QueryPartitionTaskCompleter(
      CountedCompleter<?> completer, IPartitionedResultAcceptor resultAcceptor) {
    super(completer);
    this.resultAcceptor = resultAcceptor;
  }

  @Override
  protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
    // The parent completion runs first; the acceptor is completed only if it returns without
    // throwing.
    super.onRegularCompletion(caller);
    this.resultAcceptor.complete();
  }

  @Override
  public boolean onExceptionalCompletion(Throwable ex, CountedCompleter<?> caller) {
    // The acceptor gets the failure directly. Returning true tells CountedCompleter to pass the
    // exception on to this task's completer, if there is one.
    this.resultAcceptor.completeExceptionally(ex);
    return true;
  }
}
