package com.selsaren.store.query.impl;

import com.ixdaro.store.IDatastoreView;
import com.selsaren.store.IStoreVersion;

import java.util.concurrent.TimeUnit;

/**
 * {@link com.selsaren.store.query.IQueryRunner} with timeout implementation.
 *
 */
public class QueryRunnerWithTimeout extends AQueryRunnerWithTimeout {

  /**
   * Constructor.
   *
   * @param underlying The underlying {@link QueryRunner}.
   * @param timeout The timeout.
   * @param timeoutUnit The timeout unit.
   */
  public QueryRunnerWithTimeout(
      final QueryRunner underlying, final long timeout, final TimeUnit timeoutUnit) {
    super(underlying, timeout, timeoutUnit);
  }

  private QueryRunner getUnderlying() {
    // The constructor only accepts a QueryRunner, so the cast holds for the value it received.
    return (QueryRunner) this.underlying;
  }

  @Override
  public IDatastoreView getView() {
    // View and store lookups go to the wrapped runner, so both always reflect its schema version.
    return getUnderlying().getView();
  }

  @Override
  public IStoreVersion getStore(String storeName) {
    return getUnderlying().getStore(storeName);
  }

  @Override
  public void flush() {
    // Do nothing.
  }
}
