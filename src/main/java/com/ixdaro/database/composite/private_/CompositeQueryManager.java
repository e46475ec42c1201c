/*
 * Hands out query builders and compiled queries for the composite database, all bound to the one
 * CompositeDatabaseVersion given at construction. Building and compiling are handed to the
 * composite builder classes, which receive that version. Only the partitioning check is answered
 * directly by the underlying database that owns the base table.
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
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.composite.internal.version.CompositeDatabaseVersion;
import com.ixdaro.database.composite.private_.builder.CompositeCompiledAggregateQueryBuilder;
import com.ixdaro.database.composite.private_.builder.CompositeCompiledGetByKeyQueryBuilder;
import com.ixdaro.database.composite.private_.builder.CompositeCompiledListQueryBuilder;
import com.ixdaro.database.composite.private_.builder.CompositeDistinctQueryBuilder;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IInternalQueryManager;

/**
 * Implementation of {@link IInternalQueryManager} based on {@link CompositeDatabaseVersion}.
 */
public class CompositeQueryManager implements IInternalQueryManager {

	/** Database version to use for the queries. */
	private final CompositeDatabaseVersion databaseVersion;

	@Override
	public IGetByKeyQueryBuilder<IGetByKeyQueryBuilder.IGetByKeyCompiler> getByKeyQuery() {
		// A new builder is created on each call, so no builder state is shared between queries.
		return new CompositeCompiledGetByKeyQueryBuilder(this.databaseVersion);
	}

	@Override
	public IListQueryBuilder listQuery() {
		return CompositeCompiledListQueryBuilder.create(this.databaseVersion);
	}

	@Override
	public IDistinctQueryBuilder distinctQuery() {
		return CompositeDistinctQueryBuilder.create(this.databaseVersion);
	}

	/**
	 * The prepare overloads return the composite prepared types that CompositeQueryRunner later
	 * casts and unwraps to find the underlying database and query.
	 */
	@Override
	public IPreparedListQuery prepare(ListQuery query) {
		return CompositeCompiledListQueryBuilder.compile(this.databaseVersion, query);
	}

	@Override
	public IPreparedDistinctQuery prepare(DistinctQuery query) {
		return CompositeDistinctQueryBuilder.compile(this.databaseVersion, query);
	}

	@Override
	public IPreparedGetByKeyQuery prepare(GetByKeyQuery query) {
		return CompositeCompiledGetByKeyQueryBuilder.compile(this.databaseVersion, query);
	}

	/**
	 * Aggregate queries are built through a builder only; this class has no prepare overload for
	 * AggregateQuery.
	 */
	@Override
	public IAggregateQueryBuilder aggregateQuery() {
		return new CompositeCompiledAggregateQueryBuilder(this.databaseVersion);
	}

	/**
	 * The answer comes from the underlying database that serves the base table, so local and
	 * external tables can give different results.
	 */
	@Override
	public boolean supportsCustomQueryPartitioning(String baseTable) {
		return this.databaseVersion.getUnderlyingVersion(baseTable)
				.getQueryManager().supportsCustomQueryPartitioning(baseTable);
	}

	/**
	 * Constructor.
	 *
	 * @param databaseVersion version of the database to use in the queries
	 */
	public CompositeQueryManager(CompositeDatabaseVersion databaseVersion) {
		// No null check is made here; a null version only fails later, when a method uses it.
		this.databaseVersion = databaseVersion;
	}
}
