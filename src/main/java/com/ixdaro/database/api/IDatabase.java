package com.ixdaro.database.api;

import com.ixdaro.database.api.query.IQueryManager;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.internal.schema.IInternalDataStreamer;

import java.util.Map;

/** A database. */
public interface IDatabase {

  /**
   * Returns the id of this database.
   *
   * @return the database id
   */
  DatabaseId getId();

  /**
   * Returns the resolver of the entities of the current schema.
   *
   * @return the entity resolver
   */
  IDatabaseSchemaEntityResolver getEntityResolver();

  /**
   * Returns the manager building the queries on this database.
   *
   * @return the query manager
   */
  IQueryManager getQueryManager();

  /**
   * Returns the streamer of the changes of the data.
   *
   * @return the data streamer
   */
  IInternalDataStreamer getDataStreamer();

  /**
   * Returns the head of a branch.
   *
   * @param branchName the branch
   * @return the head of the branch
   */
  IDatabaseVersion getHead(String branchName);

  /**
   * Returns the heads of all the branches.
   *
   * @return the heads, by branch
   */
  Map<String, IDatabaseVersion> getHeads();
}
