package com.selsaren.store;

import com.ixdaro.annotations.InternalApi;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.store.IDatastoreView;
import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.IQuery;
import com.selsaren.store.query.IQueryManager;
import com.selsaren.store.query.IQueryRunner;

/**
 * Interface for versions of the datastore.
 * <p>
 * It is a set of data structures bound together that stores the datastore.
 *
 */
@SuppressWarnings("deprecation")
@Deprecated(since = "6.0.0")
public interface IDatastoreVersion extends IDatabaseVersion, IMemoryMonitored, IDatastoreView {

  /**
   * Internal accessor to the schema version that backs this version.
   */
  @InternalApi(since = "6.0.6")
  IDatastoreSchemaVersion getSchema();

  /**
   * @deprecated Do not try to query directly into a {@link IDatastoreVersion}.
   */
  @Deprecated(since = "6.0.0", forRemoval = true)
  ICursor execute(IQuery query);

  /**
   * @deprecated Do not try to query directly into a {@link IDatastoreVersion}.
   */
  @Deprecated(since = "6.0.0", forRemoval = true)
  IQueryManager getDatastoreQueryManager();

  /**
   * @deprecated Do not try to query directly into a {@link IDatastoreVersion}.
   */
  @Deprecated(since = "6.0.0", forRemoval = true)
  IQueryRunner getDatastoreQueryRunner();

  /**
   * Mark this version before performing actions that could invalidate its data.
   * <p>
   * Each call to {@link #mark()} must be matched by a call to {@link #unmark()}.
   */
  void mark();

  /**
   * Unmark this version.
   * <p>
   * Each call to {@link #mark()} must be matched by a call to {@link #unmark()}.
   */
  void unmark();

  /**
   * Delegates to the schema version, so both report the same memory statistic.
   */
  @Override
  @InternalApi(since = "6.0.6")
  default IMemoryStatistic getMemoryStatistic() {
    return getSchema().getMemoryStatistic();
  }

}
