package com.ixdaro.database.api.query;

/**
 * Presents a partitioned acceptor as an acceptor of a single result: the result is given to the
 * wrapped acceptor as the one of partition 0.
 *
 * @param <T> the type of the result
 */
public class ResultAcceptorWithoutPartitioningWrapper<T> implements IAsyncResultAcceptor<T> {

  /** The wrapped acceptor. */
  private final IPartitionedGenericResultAcceptor<T> acceptor;

  /**
   * Constructor.
   *
   * @param acceptor the wrapped partitioned acceptor
   */
  public ResultAcceptorWithoutPartitioningWrapper(final IPartitionedGenericResultAcceptor<T> acceptor) {
    this.acceptor = acceptor;
  }

  @Override
  public void onResult(final T result) {
    this.acceptor.onResult(0, result);
  }

  @Override
  public void complete() {
    this.acceptor.complete();
  }

  @Override
  public void completeExceptionally(final Throwable ex) {
    this.acceptor.completeExceptionally(ex);
  }
}
