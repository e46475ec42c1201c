/*
 * Builds and compiles list, distinct, get-by-key and aggregate queries against a datastore. Each
 * builder for the first three is an anonymous subclass of a shared compiler base whose
 * compileQuery step calls back into this class's prepare overloads. List and distinct queries are
 * converted to record queries and compiled against the datastore query metadata; get-by-key
 * queries are compiled by CompiledGetByKey. Aggregate queries get their own compiler, and custom
 * query partitioning is reported unsupported for every table.
 */
package com.ixdaro.store.impl;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IDistinctQueryBuilder;
import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.api.query.IPreparedDistinctQuery;
import com.ixdaro.database.api.query.IPreparedGetByKeyQuery;
import com.ixdaro.database.api.query.IPreparedListQuery;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.commons.internal.DatabaseUtils;
import com.ixdaro.database.commons.internal.query.ADistinctQueryBuilder;
import com.ixdaro.database.commons.internal.query.AGetByKeyQueryCompiler;
import com.ixdaro.database.commons.internal.query.AListQueryCompiler;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IInternalQueryManager;
import com.selsaren.store.IDatastoreSchemaQueryMetadata;
import com.selsaren.store.query.IOuterReferencePolicy;
import com.selsaren.store.query.IRecordQuery;
import com.selsaren.store.query.condition.impl.RecordQuery;
import com.selsaren.store.query.impl.AQueryRunner;
import com.selsaren.store.query.impl.CompiledGetByKey;

/**
 * Datastore implementation of {@link IInternalQueryManager}.
 */
public class QueryManagerAdapter implements IInternalQueryManager {

    /**
     * The policy used by default.
     */
    public static final IOuterReferencePolicy DEFAULT_POLICY = new RecordQuery.AutoDetectOuterReference();

    /**
     * Schema resolver passed to each builder and used to check distinct queries.
     */
    private final IDatabaseSchemaEntityResolver database;
    /**
     * Datastore query metadata that every prepare overload and the aggregate compiler compile
     * against.
     */
    private final IDatastoreSchemaQueryMetadata metadata;

    @Override
    public IGetByKeyQueryBuilder<IGetByKeyQueryBuilder.IGetByKeyCompiler> getByKeyQuery() {
        // A new builder per call; when the caller compiles, the built query goes to
        // prepare(GetByKeyQuery).
        return new AGetByKeyQueryCompiler(this.database) {
            @Override
            protected IPreparedGetByKeyQuery compileQuery(final GetByKeyQuery query) {
                return QueryManagerAdapter.this.prepare(query);
            }
        };
    }

    @Override
    public IListQueryBuilder listQuery() {
        return new AListQueryCompiler(this.database) {
            @Override
            protected IPreparedListQuery compileQuery(final ListQuery query) {
                return QueryManagerAdapter.this.prepare(query);
            }
        };
    }

    @Override
    public IDistinctQueryBuilder distinctQuery() {
        return new ADistinctQueryBuilder(this.database) {
            @Override
            protected IPreparedDistinctQuery compileQuery(final DistinctQuery query) {
                return QueryManagerAdapter.this.prepare(query);
            }
        };
    }

    @Override
    public IPreparedListQuery prepare(final ListQuery query) {
        // The list query becomes a record query, then compiled; unlike the distinct path, this
        // overload does not run checkQuery first.
        final IRecordQuery recordQuery = DatastoreListQueryRunner.toRecordQuery(query);

        return AQueryRunner.compile(this.metadata, recordQuery);
    }

    @Override
    public IPreparedDistinctQuery prepare(final DistinctQuery query) {
        // The distinct query is checked against the schema resolver before it is converted and
        // compiled.
        DatabaseUtils.checkQuery(query, this.database);
        final IRecordQuery recordQuery = DatastoreDistinctQueryRunner.toRecordQuery(query);

        return AQueryRunner.compile(this.metadata, recordQuery);
    }

    @Override
    public IPreparedGetByKeyQuery prepare(final GetByKeyQuery query) {
        return CompiledGetByKey
                .compileGetByKeyQuery(this.metadata, query);
    }

    @Override
    public IAggregateQueryBuilder aggregateQuery() {
        // Each call makes a new compiler over the same resolver and metadata.
        return new DatastoreAggregateQueryCompiler(database, metadata);
    }

    @Override
    public boolean supportsCustomQueryPartitioning(String baseTable) {
        // Returns false for any table name, including null.
        return false;
    }

    /**
     * Constructor.
     *
     * @param database the database
     * @param metadata The datastore metadata
     */
    public QueryManagerAdapter(final IDatabaseSchemaEntityResolver database,
            final IDatastoreSchemaQueryMetadata metadata) {
        this.database = database;
        this.metadata = metadata;
    }

}
