package com.selsaren.store.query.impl;

import com.ixdaro.store.IDatastoreView;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.IStoreVersion;
import com.selsaren.store.query.IQueryRunner;

import java.util.concurrent.TimeUnit;

/**
 * Implementation of {@link IQueryRunner} to manage the query on a specific epoch of a specific
 * IDatastore.
 *
 */
public class QueryRunner extends AQueryRunner {

  /** The schema version on which to execute the queries. */
  protected final IDatastoreSchemaVersion schema;

  /**
   * Builds a query runner for a given version of the datastore schema.
   *
   * @param schema The schema.
   */
  public QueryRunner(IDatastoreSchemaVersion schema) {
    super(schema.getQueryMetadata());
    this.schema = schema;
  }

  @Override
  public IDatastoreView getView() {
    // The schema version itself serves as the view, so every query reads that one version.
    return schema;
  }

  @Override
  public IStoreVersion getStore(String storeName) {
    return this.schema.getStore(storeName);
  }

  /**
   * Create a query runner with same context as this one. Subclasses should override this method to
   * return the corresponding views (realtime...)
   *
   * @return equivalent query runner
   */
  @Override
  protected QueryRunner spawn() {
    // The spawned runner shares the same schema version, so it sees the same epoch and stores.
    return new QueryRunner(schema);
  }

  @Override
  public void flush() {
    // No need to flush stores on an epoch view.
  }

  @Override
  public IQueryRunner.IHasRunnableQueryWithTimeout withTimeout(long timeout, TimeUnit unit) {
    // The wrapper keeps this runner as its underlying runner and adds only the timeout.
    return new QueryRunnerWithTimeout(this, timeout, unit);
  }
}
