/*
 * Serves list queries over one fixed datastore version by handing compiled queries to
 * DatastoreListQueryRunner. Unprepared list queries are first compiled by this version's query
 * manager and then follow the same path as prepared ones. Each listQuery call builds a new runner
 * bound to this version, so runner options are never shared between calls. The maximum partition
 * id comes from the schema store of the aggregate query's base table.
 */
package com.ixdaro.datastore.private_.query;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IDistinctQueryBuilder;
import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.api.query.IPreparedDistinctQuery;
import com.ixdaro.database.api.query.IPreparedGetByKeyQuery;
import com.ixdaro.database.api.query.IPreparedListQuery;
import com.ixdaro.database.api.query.IStatisticsQueryRunner;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IInternalQueryRunner;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.store.impl.QueryRunnerAdapter;
import com.selsaren.fwk.services.NotImplementedException;
import com.selsaren.store.impl.DatastoreVersion;
import com.selsaren.store.query.ICompiledQuery;

import java.util.Map;

/**
 * Query runner over a {@link DatastoreVersion}.
 *
 * <p>
 * Only list queries and the max partition id are supported; the other queries should go
 * through {@link QueryRunnerAdapter}.
 *
 */
public final class DatastoreQueryRunner implements IInternalQueryRunner {

    private final DatastoreVersion datastoreVersion;

    public DatastoreQueryRunner(final DatastoreVersion datastoreVersion) {
        this.datastoreVersion = datastoreVersion;
    }

    @Override
    public IGetByKeyQueryBuilder.INeedDictionarizedValues getByKeyQuery(final GetByKeyQuery query) {
        throw createNotImplementedMethod();
    }

    @Override
    public IGetByKeyQueryBuilder.INeedDictionarizedValues getByKeyQuery(final IPreparedGetByKeyQuery query) {
        throw createNotImplementedMethod();
    }

    @Override
    public IListQueryBuilder.IListQueryRunner listQuery(final ListQuery query) {
        // Prepares and then selects withoutParameters, so the returned runner starts with no
        // dynamic parameters set.
        return listQuery(this.datastoreVersion.getQueryManager().prepare(query))
                .withoutParameters();
    }

    @Override
    public IListQueryBuilder.INeedValues<IListQueryBuilder.IListQueryRunner> listQuery(final IPreparedListQuery query) {
        // Both choices create a separate DatastoreListQueryRunner, so runners built from the same
        // prepared query do not share parameters or options.
        return new IListQueryBuilder.INeedValues<>() {

            @Override
            public IListQueryBuilder.IListQueryRunner withoutParameters() {
                return new DatastoreListQueryRunner(
                        DatastoreQueryRunner.this.datastoreVersion, castToCompiledQuery(query));
            }

            @Override
            public IListQueryBuilder.IListQueryRunner withParameters(final Map<String, Object> parameters) {
                // The parameters are stored on the new runner and passed to the query each time it
                // runs.
                return new DatastoreListQueryRunner(
                        DatastoreQueryRunner.this.datastoreVersion, castToCompiledQuery(query))
                        .withDynamicConditionParameters(parameters);
            }
        };
    }

    private static ICompiledQuery castToCompiledQuery(final IPreparedListQuery query) {
        // Prepared list queries are expected to be compiled datastore queries, and
        // IInternalQueryRunner.cast performs the conversion.
        return IInternalQueryRunner.cast(query, ICompiledQuery.class);
    }

    @Override
    public IDistinctQueryBuilder.IDistinctQueryRunner distinctQuery(final DistinctQuery query) {
        throw createNotImplementedMethod();
    }

    @Override
    public IDistinctQueryBuilder.INeedValues<IDistinctQueryBuilder.IDistinctQueryRunner> distinctQuery(
            final IPreparedDistinctQuery query) {
        throw createNotImplementedMethod();
    }

    @Override
    public IStatisticsQueryRunner statistics() {
        throw createNotImplementedMethod();
    }

    @Override
    public int getMaxPartitionId(final IPreparedAggregateQuery query) {
        // Only the base table is considered; joined tables play no part in the result.
        final String tableName = query.getQuery().getBaseTable();
        // ensureTableExists runs first, so the entity resolver sees the table name before the
        // schema store lookup does.
        ensureTableExists(this.datastoreVersion.getEntityResolver(), tableName);
        return this.datastoreVersion.getSchema().getStore(tableName).getMaxPartitionId();
    }

    @Override
    public IAggregateQueryBuilder.IAggregateQueryRunner aggregateQuery(final AggregateQuery query) {
        throw createNotImplementedMethod();
    }

    @Override
    public IAggregateQueryBuilder.INeedValues<IAggregateQueryBuilder.IAggregateQueryRunner> aggregateQuery(
            final IPreparedAggregateQuery query) {
        throw createNotImplementedMethod();
    }

    static void ensureTableExists(
            final IDatabaseSchemaEntityResolver schemaResolver, final String tableName) {
        // The return value is discarded; the call is made only for what the resolver does with the
        // given name.
        schemaResolver.getTable(tableName);
    }

    private static NotImplementedException createNotImplementedMethod() {
        // Every unsupported method uses this, so each one points callers to QueryRunnerAdapter by
        // its simple class name.
        return new NotImplementedException(
                "Not yet implemented. Should use the " + QueryRunnerAdapter.class.getSimpleName() + " instead.");
    }
}
