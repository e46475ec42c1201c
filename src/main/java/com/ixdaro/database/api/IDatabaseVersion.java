package com.ixdaro.database.api;

import com.ixdaro.database.api.query.IQueryManager;
import com.ixdaro.database.api.query.IQueryRunner;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.selsaren.multiversion.IVersion;

/** A version of a database, on which queries are run. */
public interface IDatabaseVersion extends IVersion {

  /**
   * Returns the resolver of the entities of the schema of this version.
   *
   * @return the entity resolver
   */
  IDatabaseSchemaEntityResolver getEntityResolver();

  /**
   * Returns the runner of the queries on this version.
   *
   * @return the query runner
   */
  IQueryRunner getQueryRunner();

  /**
   * Returns the manager building the queries on this version.
   *
   * @return the query manager
   */
  IQueryManager getQueryManager();

  /**
   * Returns the id of the database of this version.
   *
   * @return the database id
   */
  default DatabaseId getDatabaseId() {
    return getEntityResolver().getSchema().getDatabaseId();
  }
}
