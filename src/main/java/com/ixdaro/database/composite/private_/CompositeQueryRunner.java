/*
 * Runs queries on the composite database by handing each one to the query runner of the underlying
 * database that serves it. Raw queries are routed by their base table name. Prepared get-by-key,
 * list and distinct queries are first cast to the composite prepared types built by the composite
 * builders, then routed by the underlying database id they carry, and the wrapped underlying query
 * is passed on. Statistics go through a single CompositeStatisticsQueryRunner built in the
 * constructor from the same version.
 */
package com.ixdaro.database.composite.private_;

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
import com.ixdaro.database.composite.internal.version.CompositeDatabaseVersion;
import com.ixdaro.database.composite.private_.builder.CompositeCompiledGetByKeyQueryBuilder;
import com.ixdaro.database.composite.private_.builder.CompositeCompiledListQueryBuilder;
import com.ixdaro.database.composite.private_.builder.CompositeDistinctQueryBuilder;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IInternalQueryRunner;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;

/**
 * Implementation of {@link IInternalQueryRunner} based on {@link CompositeDatabaseVersion}.
 *
 */
public class CompositeQueryRunner implements IInternalQueryRunner {

	/** Database version to use for the queries. */
	private final CompositeDatabaseVersion databaseVersion;
	/** Statistics query runner to use for the local distributed and the external database. */
	private final CompositeStatisticsQueryRunner statisticsQueryRunner;

	@Override
	public IGetByKeyQueryBuilder.INeedDictionarizedValues getByKeyQuery(GetByKeyQuery query) {
		// The base table alone chooses the target database, so a raw query must name a table that
		// the composite version can resolve.
		final IInternalDatabaseVersion underlyingDatabaseVersion =
				this.databaseVersion.getUnderlyingVersion(query.getBaseTable());
		return underlyingDatabaseVersion.getQueryRunner().getByKeyQuery(query);
	}

	@Override
	public IGetByKeyQueryBuilder.INeedDictionarizedValues getByKeyQuery(IPreparedGetByKeyQuery query) {
		// The prepared query must be the composite type built by
		// CompositeCompiledGetByKeyQueryBuilder, because only that type carries the underlying
		// database id and query used below.
		final CompositeCompiledGetByKeyQueryBuilder.CompositePreparedGetByKeyQuery internalQuery =
				IInternalQueryRunner.cast(query, CompositeCompiledGetByKeyQueryBuilder.CompositePreparedGetByKeyQuery.class);
		// Routing uses the stored database id rather than a table name, and the unwrapped
		// underlying query is passed on, since the underlying runner expects its own prepared type
		// and not the composite wrapper.
		return this.databaseVersion.getUnderlyingVersion(
						internalQuery.getUnderlyingDatabaseId())
				.getQueryRunner()
				.getByKeyQuery(internalQuery.getUnderlyingQuery());
	}

	@Override
	public IListQueryBuilder.IListQueryRunner listQuery(ListQuery query) {
		final IInternalDatabaseVersion underlyingDatabaseVersion =
				this.databaseVersion.getUnderlyingVersion(query.getBaseTable());
		return underlyingDatabaseVersion.getQueryRunner().listQuery(query);
	}

	@Override
	public IListQueryBuilder.INeedValues<IListQueryBuilder.IListQueryRunner> listQuery(IPreparedListQuery query) {
		// Same unwrap-and-route pattern as the prepared get-by-key case, here for list queries
		// built by CompositeCompiledListQueryBuilder.
		final CompositeCompiledListQueryBuilder.CompositePreparedListQuery internalQuery =
				IInternalQueryRunner.cast(query, CompositeCompiledListQueryBuilder.CompositePreparedListQuery.class);
		final IInternalDatabaseVersion underlyingDatabaseVersion =
				this.databaseVersion.getUnderlyingVersion(internalQuery.getUnderlyingDatabaseId());
		return underlyingDatabaseVersion.getQueryRunner().listQuery(internalQuery.getUnderlyingQuery());
	}

	@Override
	public IDistinctQueryBuilder.IDistinctQueryRunner distinctQuery(DistinctQuery query) {
		final IInternalDatabaseVersion underlyingDatabaseVersion =
				this.databaseVersion.getUnderlyingVersion(query.getBaseTable());
		return underlyingDatabaseVersion.getQueryRunner().distinctQuery(query);
	}

	@Override
	public IDistinctQueryBuilder.INeedValues<IDistinctQueryBuilder.IDistinctQueryRunner> distinctQuery(IPreparedDistinctQuery query) {
		// Same unwrap-and-route pattern, here for distinct queries built by
		// CompositeDistinctQueryBuilder.
		final CompositeDistinctQueryBuilder.CompositePreparedDistinctQuery internalQuery =
				IInternalQueryRunner.cast(query, CompositeDistinctQueryBuilder.CompositePreparedDistinctQuery.class);
		final IInternalDatabaseVersion underlyingDatabaseVersion =
				this.databaseVersion.getUnderlyingVersion(internalQuery.getUnderlyingDatabaseId());
		return underlyingDatabaseVersion.getQueryRunner().distinctQuery(internalQuery.getUnderlyingQuery());
	}

	@Override
	public int getMaxPartitionId(IPreparedAggregateQuery query) {
		// The prepared aggregate is not unwrapped; its inner query's base table picks the
		// database, and the same prepared object is passed on unchanged.
		final String tableName = query.getQuery().getBaseTable();
		return this.databaseVersion.getUnderlyingVersion(tableName).getQueryRunner().getMaxPartitionId(query);
	}

	@Override
	public IAggregateQueryBuilder.IAggregateQueryRunner aggregateQuery(AggregateQuery query) {
		final IInternalDatabaseVersion underlyingDatabaseVersion =
				this.databaseVersion.getUnderlyingVersion(query.getBaseTable());
		return underlyingDatabaseVersion.getQueryRunner().aggregateQuery(query);
	}

	@Override
	public IAggregateQueryBuilder.INeedValues<IAggregateQueryBuilder.IAggregateQueryRunner> aggregateQuery(
			IPreparedAggregateQuery query) {
		// Unlike the other prepared overloads, no cast to a composite type is made; routing is by
		// the base table of the wrapped AggregateQuery, and the prepared query is forwarded as is.
		final IInternalDatabaseVersion underlyingDatabaseVersion =
				this.databaseVersion.getUnderlyingVersion(query.getQuery().getBaseTable());
		return underlyingDatabaseVersion.getQueryRunner().aggregateQuery(query);
	}

	@Override
	public IStatisticsQueryRunner statistics() {
		// The same runner instance, created once in the constructor, is returned on every call.
		return this.statisticsQueryRunner;
	}

	/**
	 * Constructor for the {@link CompositeQueryRunner}.
	 *
	 * @param databaseVersion               version of the database to use in the queries.
	 * @param localStatisticsQueryRunner    statistics query runner to use for the local store.
	 * @param externalStatisticsQueryRunner statistics query runner to use for the external store.
	 */
	public CompositeQueryRunner(
			CompositeDatabaseVersion databaseVersion,
			IStatisticsQueryRunner localStatisticsQueryRunner,
			IStatisticsQueryRunner externalStatisticsQueryRunner) {

		// The field must be set before the next step, because the statistics runner is built from
		// this.databaseVersion; swapping the two lines would pass null.
		this.databaseVersion = databaseVersion;
		// The local and external runners are used only by this wrapper, which merges their table
		// statistics and routes per-table statistics through the version.
		this.statisticsQueryRunner = new CompositeStatisticsQueryRunner(
				this.databaseVersion,
				localStatisticsQueryRunner,
				externalStatisticsQueryRunner);
	}
}
