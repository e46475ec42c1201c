/*
 * Wraps one schema version and its version history so that the object serves both as a datastore
 * version and as an internal database version. The constructor derives an entity resolver from the
 * schema's query metadata and builds two query managers. A legacy QueryManager over the schema
 * backs the datastore query runner, the datastore query manager and execute. An adapter over the
 * resolver and the metadata backs the database-side query manager. Partition and epoch reads go to
 * the schema version, while mark and unmark pin and release this version's epoch id in the
 * history.
 */
package com.selsaren.store.impl;

import com.ixdaro.database.api.schema.DatabaseEntityResolver;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.internal.query.IInternalQueryManager;
import com.ixdaro.database.internal.query.IInternalQueryRunner;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.store.impl.QueryManagerAdapter;
import com.ixdaro.store.impl.QueryRunnerAdapter;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IVersionHistory;
import com.selsaren.store.IDatastoreSchemaQueryMetadata;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.IInternalDatastoreSchemaVersion;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.IQuery;
import com.selsaren.store.query.IQueryManager;
import com.selsaren.store.query.IQueryRunner;
import com.selsaren.store.query.impl.QueryManager;

import java.util.List;

/**
 * A {@link IDatastoreVersion datastore version} that is meant to be used at the datastore level.
 *
 */
public class DatastoreVersion implements IDatastoreVersion, IInternalDatabaseVersion {

	/** The schema version */
	protected final IInternalDatastoreSchemaVersion schema;

	/** The version history */
	protected final IVersionHistory<? extends IDatastoreSchemaVersion> versionHistory;

	/**
	 * Built from the schema's query metadata viewed as a database schema. The same instance is
	 * shared by the query manager adapter and by every query runner this version creates.
	 */
	private final IDatabaseSchemaEntityResolver entityResolver;

	private final IInternalQueryManager queryManager;

	/** Query manager. */
	protected final IQueryManager legacyQueryManager;

	/**
	 * Constructor.
	 *
	 * @param schema The schema version
	 * @param versionHistory The versionHistory
	 */
	public DatastoreVersion(IInternalDatastoreSchemaVersion schema, IVersionHistory<? extends IDatastoreSchemaVersion> versionHistory) {
		this.schema = schema;
		this.versionHistory = versionHistory;

		// getSchema() returns the schema field, so that field must be assigned before this call or
		// the metadata lookup would run on null.
		final IDatastoreSchemaQueryMetadata queryMetadata = getSchema().getQueryMetadata();
		this.entityResolver = new DatabaseEntityResolver<>(queryMetadata.getMetadata().asDatabaseSchema());
		// One QueryManager instance is returned by both getDatastoreQueryRunner and
		// getDatastoreQueryManager.
		this.legacyQueryManager = new QueryManager(schema);
		this.queryManager = new QueryManagerAdapter(entityResolver, queryMetadata);
	}

	@Override
	public IInternalQueryRunner getQueryRunner() {
		// A new adapter is created on each call, bound to this version and to the shared entity
		// resolver.
		return new QueryRunnerAdapter(entityResolver, this);
	}

	@Override
	public IDatabaseSchemaEntityResolver getEntityResolver() {
		return entityResolver;
	}

	@Override
	public IInternalQueryManager getQueryManager() {
		return queryManager;
	}

	@Override
	public IInternalDatastoreSchemaVersion getSchema() {
		return this.schema;
	}

	@Override
	public IQueryRunner getDatastoreQueryRunner() {
		return this.legacyQueryManager;
	}

	@Override
	public IQueryManager getDatastoreQueryManager() {
		return this.legacyQueryManager;
	}

	@Override
	public IEpoch getEpoch() {
		return this.schema.getEpoch();
	}

	@Override
	public IStorePartitionView getPartition(final String storeName, int partitionId) {
		return this.schema.getPartition(storeName, partitionId);
	}

	@Override
	public List<? extends IStorePartitionView> getPartitions(final String storeName) {
		return this.schema.getPartitions(storeName);
	}

	@Override
	public ICursor execute(final IQuery query) {
		// Builds a runner for the query through the legacy query manager, runs it at once and
		// returns the resulting cursor.
		return getDatastoreQueryRunner().forQuery(query).run();
	}

	@Override
	public void mark() {
		// Marking is keyed by the schema version's epoch id. unmark uses the same id, so the two
		// calls act on the same entry in the history.
		this.versionHistory.markEpoch(this.schema.getEpochId());
	}

	@Override
	public void unmark() {
		this.versionHistory.unmarkEpoch(this.schema.getEpochId());
	}

	@Override
	public String toString() {
		// Produces the simple class name followed by the epoch's human-readable form in brackets,
		// for example DatastoreVersion[...].
		return getClass().getSimpleName() + "[" + getEpoch().toHumanString() + "]";
	}

	@Override
	public IMemoryStatistic getMemoryStatisticsForTable(String tableName) {
		// The table name is used directly as a store name in this schema version.
		return getSchema().getStore(tableName).getMemoryStatistic();
	}
}
