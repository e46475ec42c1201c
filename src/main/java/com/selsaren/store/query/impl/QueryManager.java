package com.selsaren.store.query.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.IQueryManager;
import com.selsaren.store.query.IRecordQuery;
import com.selsaren.store.query.plan.IQueryPlanner;
import com.selsaren.store.record.impl.IDictionaryProvider;

/**
 * Implementation of {@link IQueryManager} to manage the query on a specific epoch of a specific
 * IDatastore.
 *
 */
public class QueryManager extends QueryRunner implements IQueryManager {

  /**
   * Builds a query manager for a given version of the datastore schema.
   *
   * @param schema The schema.
   */
  public QueryManager(IDatastoreSchemaVersion schema) {
    super(schema);
  }

  @Override
  public IEpoch getEpoch() {
    // The epoch is the one the schema version was built on, so it stays the same for the life of
    // this manager.
    return schema.getEpoch();
  }

  @Override
  public IDictionaryProvider getResultDictionaries(IRecordQuery query) {
    return new QueryDictionaryProvider(query, schema.getQueryMetadata());
  }

  /*
    EXECUTION METHODS BELOW
  */

  @Override
  public ICursor execute(ICompiledQuery query) {
    // Compiled queries run here with no parameters bound.
    return forQuery(query).withoutParameters().run();
  }

  @Override
  public IQueryManager withQueryPlanner(IQueryPlanner queryPlanner) {
    // Returns this rather than the parent's result, so chained calls keep the IQueryManager type.
    super.withQueryPlanner(queryPlanner);
    return this;
  }
}
