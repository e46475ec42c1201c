package com.ixdaro.database.composite.internal.version;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.composite.internal.CompositeDatabaseSchemaEntityResolver;
import com.ixdaro.database.composite.private_.CompositeQueryManager;
import com.ixdaro.database.composite.private_.CompositeQueryRunner;
import com.ixdaro.database.internal.query.IInternalQueryManager;
import com.ixdaro.database.internal.query.IInternalQueryRunner;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.multiversion.IEpoch;

import java.util.stream.Stream;

/**
 * A composite version combines two underlying versions, one for a local datastore, another for an external datastore
 *
 */

public class CompositeDatabaseVersion implements IInternalDatabaseVersion {
  /**
   * Epoch of this composite version, distinct from the epochs of the two underlying versions.
   */
  private final IEpoch epoch;
  private final IInternalDatabaseVersion localUnderlyingVersion;
  private final IInternalDatabaseVersion externalUnderlyingVersion;
  private final DatabaseId databaseId;

  /**
   * Returns the local underlying version
   *
   * @return the local underlying version
   */
  @Deprecated(since = "6.0.3", forRemoval = true)
  public IInternalDatabaseVersion getDatastoreVersion() {
    return this.localUnderlyingVersion;
  }

  @Override
  public CompositeDatabaseSchemaEntityResolver getEntityResolver() {
    // A new resolver is built on every call, combining the resolvers of both underlying versions;
    // callers such as getUnderlyingVersion(String) pay this cost each time.
    return new CompositeDatabaseSchemaEntityResolver(this.databaseId,
        this.localUnderlyingVersion.getEntityResolver(),
        this.externalUnderlyingVersion.getEntityResolver());
  }

  @Override
  public IInternalQueryRunner getQueryRunner() {
    // The runner receives the statistics of both underlying runners.
    return new CompositeQueryRunner(this,
        this.localUnderlyingVersion.getQueryRunner().statistics(),
        this.externalUnderlyingVersion.getQueryRunner().statistics());
  }

  @Override
  public IInternalQueryManager getQueryManager() {
    return new CompositeQueryManager(this);
  }

  @Override
  public IMemoryStatistic getMemoryStatisticsForTable(String tableName) {
    return getUnderlyingVersion(tableName).getMemoryStatisticsForTable(tableName);
  }

  /**
   * Returns the epoch of the version of the given database
   *
   * @param databaseId to identify the underlying versions
   * @return the epoch of the version of the given database
   */
  public IEpoch getUnderlyingEpoch(DatabaseId databaseId) {
    // Throws IllegalArgumentException when the id matches neither underlying version.
    return getUnderlyingVersion(databaseId).getEpoch();
  }

  /**
   * Returns the underlying version for the given table
   *
   * @param tableName name of the table
   * @return the underlying version for the given table.
   */
  public IInternalDatabaseVersion getUnderlyingVersion(String tableName) {
    // Routes the table to whichever underlying version owns it, by resolving the table's database
    // id first.
    return getUnderlyingVersion(getEntityResolver().resolveDatabaseId(tableName));
  }

  /**
   * Returns the underlying version for the given database
   *
   * @param databaseId to identify the underlying versions
   * @return the underlying version for the given database
   */
  public IInternalDatabaseVersion getUnderlyingVersion(DatabaseId databaseId) {
    // Only the two underlying versions are searched, and the composite's own id is not among them.
    // An unmatched id throws IllegalArgumentException.
    return Stream.of(localUnderlyingVersion, externalUnderlyingVersion)
        .filter(databaseVersion -> databaseVersion.getDatabaseId().equals(databaseId))
        .findAny()
        .orElseThrow(() -> new IllegalArgumentException("No database with id " + databaseId));
  }

  @Override
  public void mark() {
    // Local is marked before external. If marking local throws, external stays unmarked.
    this.localUnderlyingVersion.mark();
    this.externalUnderlyingVersion.mark();
  }

  @Override
  public void unmark() {
    // Same order as mark.
    this.localUnderlyingVersion.unmark();
    this.externalUnderlyingVersion.unmark();
  }

  /**
   * Builds a new {@link CompositeDatabaseVersion}
   *
   * @param epoch                     the epoch of this version
   * @param localUnderlyingVersion    the local underlying version
   * @param externalUnderlyingVersion the external underlying version
   * @param databaseId                the database id of this version
   */
  public CompositeDatabaseVersion(
      final IEpoch epoch,
      final IInternalDatabaseVersion localUnderlyingVersion,
      final IInternalDatabaseVersion externalUnderlyingVersion,
      final DatabaseId databaseId) {
    super();
    this.epoch = epoch;
    this.localUnderlyingVersion = localUnderlyingVersion;
    this.externalUnderlyingVersion = externalUnderlyingVersion;
    this.databaseId = databaseId;
  }

  @Override
  public IEpoch getEpoch() {
    return this.epoch;
  }

}
