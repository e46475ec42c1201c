/*
 * Compiles list queries against a composite database version by routing each query to the
 * underlying version that owns its base table. Instances come from create, because the constructor
 * is private. The inherited compile path calls compileQuery, which forwards to the static compile.
 * The prepared query it returns pairs the underlying database id with that version's prepared
 * query. It answers partitioning, NUMA node selection, parameter names and result format by asking
 * the wrapped query.
 */
package com.ixdaro.database.composite.private_.builder;

import com.ixdaro.database.api.query.IPreparedListQuery;
import com.ixdaro.database.api.query.IQueryResultFormat;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.commons.internal.query.AListQueryCompiler;
import com.ixdaro.database.composite.internal.version.CompositeDatabaseVersion;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.selsaren.store.part.INumaNodeSelector;
import com.selsaren.store.part.IPartitioning;
import lombok.Data;

import java.util.List;

/**
 * {@link ListQuery} builder for the {@link CompositeDatabaseVersion}.
 *
 */
public class CompositeCompiledListQueryBuilder extends AListQueryCompiler {

    /** The database version. */
    private final CompositeDatabaseVersion databaseVersion;

    /**
     * Constructor.
     *
     * @param databaseVersion The database version
     */
    private CompositeCompiledListQueryBuilder(CompositeDatabaseVersion databaseVersion) {
        // The base compiler gets the composite's entity resolver rather than one from an
        // underlying version.
        super(databaseVersion.getEntityResolver());
        this.databaseVersion = databaseVersion;
    }

    /**
     * Creates a new instance of {@link CompositeCompiledListQueryBuilder}.
     *
     * @param databaseVersion The database version
     * @return The instance
     */
    public static CompositeCompiledListQueryBuilder create(CompositeDatabaseVersion databaseVersion) {
        // create is the only way to build an instance from outside this class.
        return new CompositeCompiledListQueryBuilder(databaseVersion);
    }

    @Override
    protected IPreparedListQuery compileQuery(ListQuery query) {
        return compile(this.databaseVersion, query);
    }

    /**
     * Compiles a list query for a given {@link CompositeDatabaseVersion}.
     *
     * @param databaseVersion The database version
     * @param query The query
     * @return The compiled query
     */
    public static IPreparedListQuery compile(CompositeDatabaseVersion databaseVersion, ListQuery query) {
        // Only the base table picks the underlying version, so the whole list query is prepared by
        // a single underlying database, whose id is kept next to the result.
        final IInternalDatabaseVersion underlyingVersion = databaseVersion.getUnderlyingVersion(query.getBaseTable());
        return new CompositePreparedListQuery(
                underlyingVersion.getDatabaseId(),
                underlyingVersion.getQueryManager().prepare(query)
        );
    }

    @Data
    public static class CompositePreparedListQuery implements IPreparedListQuery {

        private final DatabaseId underlyingDatabaseId;
        private final IPreparedListQuery underlyingQuery;

        /**
         * Partitioning and the NUMA node selector are returned unchanged from the wrapped query;
         * the wrapper never alters them.
         */
        @Override
        public IPartitioning getPartitioning() {
            return getUnderlyingQuery().getPartitioning();
        }

        @Override
        public INumaNodeSelector getNumaNodeSelector() {
            return getUnderlyingQuery().getNumaNodeSelector();
        }

        @Override
        public List<String> getParameterNames() {
            return getUnderlyingQuery().getParameterNames();
        }

        @Override
        public IQueryResultFormat getQueryResultFormat() {
            return getUnderlyingQuery().getQueryResultFormat();
        }

    }

}
