/*
 * Sends each kind of query (list, distinct, aggregate, get-by-key) to an abstract factory method
 * that a subclass implements, and every runner it builds shares the one data version given at
 * construction. Plain queries go straight to their factory with an empty parameter map. Prepared
 * queries are unwrapped to their underlying query and put inside an anonymous need-value runner,
 * which calls the same factory only once parameter values arrive through continueWith. Get-by-key
 * queries take another path: both overloads produce a SqlPreparedGetByKeyQuery and hand it, with
 * getGetByKeyQueryRunner, to SqlNeedValueGetByKeyQueryRunner, so their parameters arrive as a list
 * rather than a map.
 */
package com.ixdaro.database.sql.internal.query;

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
import com.ixdaro.database.commons.internal.query.ANeedValueAggregateQueryRunner;
import com.ixdaro.database.commons.internal.query.ANeedValueDistinctQueryRunner;
import com.ixdaro.database.commons.internal.query.ANeedValueListQueryRunner;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IInternalQueryRunner;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.database.sql.internal.query.impl.SqlPreparedDistinctQuery;
import com.ixdaro.database.sql.internal.query.impl.SqlPreparedGetByKeyQuery;
import com.ixdaro.database.sql.internal.query.impl.SqlPreparedListQuery;
import com.ixdaro.database.sql.internal.query.impl.SqlStatisticsQueryRunner;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;

import java.util.List;
import java.util.Map;

/**
 * SQL implementation of {@link IInternalQueryRunner}.
 */
public abstract class ASqlQueryRunner<V extends ASqlDataVersion> implements IInternalQueryRunner {

	/** Current version used to run queries. */
	protected final V version;

	protected ASqlQueryRunner(final V version) {
		this.version = version;
	}

	@Override
	public int getMaxPartitionId(final IPreparedAggregateQuery query) {
		// Returns 0 for every query; the query argument is never read.
		return 0;
	}

	@Override
	public IListQueryBuilder.INeedValues<IListQueryBuilder.IListQueryRunner> listQuery(final IPreparedListQuery query) {
		// Casting to the SQL prepared type gives access to the plain ListQuery, which is what the
		// factory method and the need-value runner work on.
		final ListQuery realQuery = IInternalQueryRunner.cast(query, SqlPreparedListQuery.class).getQuery();
		// The factory call is deferred: continueWith runs only after the caller has supplied
		// values, and it receives them as a map keyed by parameter name.
		return new ANeedValueListQueryRunner(realQuery) {
			@Override
			protected IListQueryBuilder.IListQueryRunner continueWith(ListQuery query, Map<String, Object> parameters) {
				return getListQueryRunner(query, parameters);
			}
		};
	}

	@Override
	public IListQueryBuilder.IListQueryRunner listQuery(ListQuery query) {
		// A query that is not prepared has no parameters to bind, so an immutable empty map is
		// passed; factory implementations must not try to add to it.
		return getListQueryRunner(query, Map.of());
	}

	@Override
	public IDistinctQueryBuilder.IDistinctQueryRunner distinctQuery(DistinctQuery query) {
		return getDistinctQueryRunner(query, Map.of());
	}

	@Override
	public IDistinctQueryBuilder.INeedValues<IDistinctQueryBuilder.IDistinctQueryRunner> distinctQuery(
			IPreparedDistinctQuery query) {
		final SqlPreparedDistinctQuery internalQuery =
				IInternalQueryRunner.cast(query, SqlPreparedDistinctQuery.class);
		// Follows the same deferred pattern as prepared list queries, but unwraps to a
		// DistinctQuery.
		return new ANeedValueDistinctQueryRunner(internalQuery.getQuery()) {
			@Override
			protected IDistinctQueryBuilder.IDistinctQueryRunner continueWith(
					DistinctQuery query,
					Map<String, Object> parameters) {
				return getDistinctQueryRunner(query, parameters);
			}
		};
	}

	@Override
	public IAggregateQueryBuilder.IAggregateQueryRunner aggregateQuery(AggregateQuery query) {
		return getAggregateQueryRunner(query, Map.of());
	}

	@Override
	public IAggregateQueryBuilder.INeedValues<IAggregateQueryBuilder.IAggregateQueryRunner> aggregateQuery(
			IPreparedAggregateQuery query) {
		// Unlike the list and distinct overloads, no cast is done here; the underlying
		// AggregateQuery is read directly from the prepared interface.
		return new ANeedValueAggregateQueryRunner(query.getQuery()) {
			@Override
			protected IAggregateQueryBuilder.IAggregateQueryRunner continueWith(
					AggregateQuery query,
					Map<String, Object> parameters) {
				return getAggregateQueryRunner(query, parameters);
			}
		};
	}

	@Override
	public IGetByKeyQueryBuilder.INeedDictionarizedValues getByKeyQuery(GetByKeyQuery query) {
		// The plain query is converted to its prepared SQL form against the current version, so
		// both get-by-key overloads end up in the same runner type.
		SqlPreparedGetByKeyQuery sqlPreparedQuery =
				SqlPreparedGetByKeyQuery.fromQuery(query, version);
		// The method reference lets the runner call back into the subclass factory once it has
		// collected its list of parameter values.
		return new SqlNeedValueGetByKeyQueryRunner(sqlPreparedQuery, this::getGetByKeyQueryRunner);
	}

	@Override
	public IGetByKeyQueryBuilder.INeedDictionarizedValues getByKeyQuery(IPreparedGetByKeyQuery query) {
		SqlPreparedGetByKeyQuery sqlPreparedQuery =
				IInternalQueryRunner.cast(query, SqlPreparedGetByKeyQuery.class);
		return new SqlNeedValueGetByKeyQueryRunner(sqlPreparedQuery, this::getGetByKeyQueryRunner);

	}

	@Override
	public IStatisticsQueryRunner statistics() {
		return new SqlStatisticsQueryRunner(version);
	}

	protected abstract IListQueryBuilder.IListQueryRunner getListQueryRunner(
			final ListQuery query,
			Map<String, Object> parameters);

	protected abstract IAggregateQueryBuilder.IAggregateQueryRunner getAggregateQueryRunner(
			final AggregateQuery query,
			Map<String, Object> parameters);

	protected abstract IDistinctQueryBuilder.IDistinctQueryRunner getDistinctQueryRunner(
			final DistinctQuery query,
			Map<String, Object> parameters);


	/**
	 * Get by key query runner for a SQL database.
	 *
	 * @param query The non prepared SQL by key query.
	 * @param parameters Parameters to the query.
	 * @return The query runner used to run the query.
	 */
	protected abstract IGetByKeyQueryBuilder.IGetByKeyQueryRunner getGetByKeyQueryRunner(
			final GetByKeyQuery query,
			final List<Object> parameters);
}
