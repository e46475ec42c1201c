package com.selsaren.store.query;

import com.ixdaro.store.IDatastoreView;
import com.selsaren.store.IStore;

/**
 * Common API for all types of query runners.
 *
 * @see IQueryManager
 * @see IQueryRunner
 */
public interface IBaseQueryRunner {
  /**
   * Returns the current view on the datastore. Try to maintain reference on it as long as possible
   * to speed up queries.
   *
   * @return view on the datastore on which this query runner works
   */
  IDatastoreView getView();

  /**
   * Make pending modifications on all the stores to be ready to read.
   * <p>
   * It must be used with caution in order to avoid unintended side-effects depending on the
   * behavior of the stores.
   * </p>
   */
  void flush();

  /**
   * Returns the given store if it exist.
   *
   * @param storeName the name of the store to looks for
   * @return the found store, or {@code null} if there is no store with such name
   */
  IStore<?> getStore(String storeName);
}
