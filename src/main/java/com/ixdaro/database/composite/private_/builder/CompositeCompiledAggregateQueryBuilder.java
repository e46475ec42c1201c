/*
 * Sends aggregate queries on a composite database version to the underlying version that owns the
 * requested table, and returns that version's own builder already bound to the table, with no
 * composite wrapper.
 */
package com.ixdaro.database.composite.private_.builder;

import com.ixdaro.database.composite.internal.version.CompositeDatabaseVersion;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import lombok.RequiredArgsConstructor;

/**
 * Aggregate query builder for the {@link CompositeDatabaseVersion}.
 *
 */
@RequiredArgsConstructor
public class CompositeCompiledAggregateQueryBuilder implements IAggregateQueryBuilder {

    /** The database version. */
    private final CompositeDatabaseVersion databaseVersion;

    @Override
    public IAggregateQueryBuilderWithTable forTable(String table) {
        return this.databaseVersion
                .getUnderlyingVersion(table)
                .getQueryManager()
                .aggregateQuery()
                .forTable(table);
    }

}
