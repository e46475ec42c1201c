package com.ixdaro.database.composite.private_.builder;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.IPreparedDistinctQuery;
import com.ixdaro.database.api.query.IQueryResultFormat;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.commons.internal.query.ADistinctQueryBuilder;
import com.ixdaro.database.composite.internal.version.CompositeDatabaseVersion;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import lombok.Data;

import java.util.List;

/**
 * {@link DistinctQuery} builder for the {@link CompositeDatabaseVersion}.
 *
 */
public class CompositeDistinctQueryBuilder extends ADistinctQueryBuilder {

    /** The database version. */
    private final CompositeDatabaseVersion databaseVersion;

    /**
     * Constructor.
     *
     * @param databaseVersion The database version
     */
    private CompositeDistinctQueryBuilder(CompositeDatabaseVersion databaseVersion) {
        // The base builder gets the composite's entity resolver, not that of one underlying
        // database.
        super(databaseVersion.getEntityResolver());
        this.databaseVersion = databaseVersion;
    }

    /**
     * Instantiates and returns a new {@link CompositeDistinctQueryBuilder} for a given {@link
     * CompositeDatabaseVersion}.
     *
     * @param databaseVersion The database version
     * @return The instance
     */
    public static CompositeDistinctQueryBuilder create(CompositeDatabaseVersion databaseVersion) {
        // The constructor is private, so instances only come from this factory.
        return new CompositeDistinctQueryBuilder(databaseVersion);
    }

    @Override
    protected IPreparedDistinctQuery compileQuery(DistinctQuery query) {
        return compile(this.databaseVersion, query);
    }

    /**
     * Compiles a distinct query for a given {@link CompositeDatabaseVersion}.
     *
     * @param databaseVersion The database version
     * @param query The query
     * @return The compiled query
     */
    public static IPreparedDistinctQuery compile(CompositeDatabaseVersion databaseVersion, DistinctQuery query) {
        // Only the base table picks the underlying database. Its query manager prepares the whole
        // distinct query, and the composite adds nothing to it.
        final IInternalDatabaseVersion underlyingVersion = databaseVersion.getUnderlyingVersion(query.getBaseTable());
        return new CompositePreparedDistinctQuery(
                underlyingVersion.getDatabaseId(),
                underlyingVersion.getQueryManager().prepare(query)
        );
    }

    @Data
    public static class CompositePreparedDistinctQuery implements IPreparedDistinctQuery {

        private final DatabaseId underlyingDatabaseId;
        private final IPreparedDistinctQuery underlyingQuery;

        /**
         * Parameter names and result format are those of the wrapped query, passed through
         * unchanged.
         */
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
