/*
 * Compiles get-by-key queries against a composite database version by handing each query to the
 * underlying version that owns its base table. The inherited compiler path calls compileQuery,
 * which forwards to the static compile. compile looks up that version, has its query manager
 * prepare the query, and wraps the result with the underlying database id.
 */
package com.ixdaro.database.composite.private_.builder;

import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IPreparedGetByKeyQuery;
import com.ixdaro.database.api.query.IQueryResultFormat;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.commons.internal.query.AGetByKeyQueryCompiler;
import com.ixdaro.database.composite.internal.version.CompositeDatabaseVersion;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import lombok.Data;

import java.util.List;

/**
 * {@link GetByKeyQuery} builder for the {@link CompositeDatabaseVersion}.
 *
 */
public class CompositeCompiledGetByKeyQueryBuilder extends AGetByKeyQueryCompiler {

    /** The database version. */
    private final CompositeDatabaseVersion version;

    /**
     * Constructor.
     *
     * @param version The database version
     */
    public CompositeCompiledGetByKeyQueryBuilder(CompositeDatabaseVersion version) {
        // The base compiler is given the composite's entity resolver, not the resolver of any one
        // underlying version.
        super(version.getEntityResolver());
        this.version = version;
    }

    @Override
    protected IPreparedGetByKeyQuery compileQuery(GetByKeyQuery query) {
        return compile(this.version, query);
    }

    /**
     * Compiles a query for a given {@link CompositeDatabaseVersion}.
     *
     * @param version The database version
     * @param query The query
     * @return The compiled query
     */
    public static IPreparedGetByKeyQuery compile(CompositeDatabaseVersion version, GetByKeyQuery query) {
        // Only the base table decides which underlying version prepares the whole query.
        final IInternalDatabaseVersion underlyingVersion = version.getUnderlyingVersion(query.getBaseTable());
        return new CompositePreparedGetByKeyQuery(
                underlyingVersion.getDatabaseId(),
                underlyingVersion.getQueryManager().prepare(query)
        );
    }

    @Data
    public static class CompositePreparedGetByKeyQuery implements IPreparedGetByKeyQuery {

        private final DatabaseId underlyingDatabaseId;
        private final IPreparedGetByKeyQuery underlyingQuery;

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
