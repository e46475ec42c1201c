package com.ixdaro.database.api.query;

/**
 * Receives the single result of a query run asynchronously.
 *
 * @param <T> the type of the result
 */
public interface IAsyncResultAcceptor<T> {

  /**
   * Receives the result of the query.
   *
   * @param result the result
   */
  void onResult(T result);

  /** Called once the query is over and its result was given. */
  void complete();

  /**
   * Called when the query failed.
   *
   * @param ex the cause of the failure
   */
  void completeExceptionally(Throwable ex);
}
