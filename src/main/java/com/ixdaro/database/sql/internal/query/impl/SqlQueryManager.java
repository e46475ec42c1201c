/*
 * Serves as the query manager for a SQL data version: it hands out query builders and turns
 * finished queries into prepared queries. Each builder is an anonymous subclass whose compileQuery
 * calls back into this manager, so building a list, distinct or get-by-key query ends in the same
 * prepare method a caller could invoke directly. Preparing only computes a result format from the
 * query's fields and attaches it; no SQL text is produced here.
 */
package com.ixdaro.database.sql.internal.query.impl;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IDistinctQueryBuilder;
import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.api.query.IPreparedDistinctQuery;
import com.ixdaro.database.api.query.IPreparedGetByKeyQuery;
import com.ixdaro.database.api.query.IPreparedListQuery;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.commons.internal.query.AAggregateQueryBuilder;
import com.ixdaro.database.commons.internal.query.ADistinctQueryBuilder;
import com.ixdaro.database.commons.internal.query.AGetByKeyQueryCompiler;
import com.ixdaro.database.commons.internal.query.AListQueryCompiler;
import com.ixdaro.database.commons.internal.query.QueryResultFormat;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IInternalQueryManager;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.ixdaro.database.sql.internal.schema.SqlSchemaHelper;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;

public class SqlQueryManager implements IInternalQueryManager {

	private final ASqlDataVersion databaseVersion;
	private final SqlDatabaseEntityResolver entityResolver;

	@Override
	public boolean supportsCustomQueryPartitioning(final String baseTable) {
		// Answers true for every base table, without checking the name.
		return true;
	}

	/**
	 * @param databaseVersion the database version to use
	 * @param entityResolver the resolver to use
	 */
	public SqlQueryManager(
			final ASqlDataVersion databaseVersion,
			final SqlDatabaseEntityResolver entityResolver) {
		this.databaseVersion = databaseVersion;
		this.entityResolver = entityResolver;
	}

	@Override
	public IGetByKeyQueryBuilder<IGetByKeyQueryBuilder.IGetByKeyCompiler> getByKeyQuery() {
		// The compiler resolves fields with this manager's entity resolver and hands the finished
		// query back to prepare(GetByKeyQuery).
		return new AGetByKeyQueryCompiler(entityResolver) {
			@Override
			protected IPreparedGetByKeyQuery compileQuery(final GetByKeyQuery query) {
				return SqlQueryManager.this.prepare(query);
			}
		};
	}

	@Override
	public IListQueryBuilder listQuery() {
		return new AListQueryCompiler(entityResolver) {
			@Override
			protected IPreparedListQuery compileQuery(final ListQuery query) {
				return SqlQueryManager.this.prepare(query);
			}
		};
	}

	@Override
	public IDistinctQueryBuilder distinctQuery() {
		return new ADistinctQueryBuilder(entityResolver) {
			@Override
			protected IPreparedDistinctQuery compileQuery(final DistinctQuery query) {
				return SqlQueryManager.this.prepare(query);
			}
		};
	}

	@Override
	public IPreparedListQuery prepare(final ListQuery query) {
		// List and distinct queries derive their format the same way, from the selected fields on
		// the base table, using this manager's version and resolver.
		final QueryResultFormat format =
				SqlSchemaHelper.getQueryResultFormat(query.getFields(),
						query.getBaseTable(),
						databaseVersion,
						entityResolver);
		return new SqlPreparedListQuery(query, format);
	}

	@Override
	public IPreparedDistinctQuery prepare(final DistinctQuery query) {
		final QueryResultFormat format =
				SqlSchemaHelper.getQueryResultFormat(
						query.getFields(),
						query.getBaseTable(),
						databaseVersion,
						entityResolver);
		return new SqlPreparedDistinctQuery(query, format);
	}

	@Override
	public IPreparedGetByKeyQuery prepare(final GetByKeyQuery query) {
		// Unlike the other prepare methods, the format here is built with the version's own entity
		// resolver, and the key field dictionaries are resolved as well.
		return SqlPreparedGetByKeyQuery.fromQuery(query, databaseVersion);
	}

	@Override
	public IAggregateQueryBuilder aggregateQuery() {
		return new AAggregateQueryBuilder(entityResolver) {
			@Override
			protected IPreparedAggregateQuery compileQuery(final AggregateQuery query) {
				// The result format for aggregates is built from the group-by fields only; this
				// manager has no prepare overload for aggregate queries, so the prepared query is
				// built inline.
				return new SqlPreparedAggregateQuery(query, SqlSchemaHelper.getQueryResultFormat(
						query.getGroupByFields(),
						query.getBaseTable(),
						SqlQueryManager.this.databaseVersion,
						SqlQueryManager.this.entityResolver));
			}
		};
	}
}
