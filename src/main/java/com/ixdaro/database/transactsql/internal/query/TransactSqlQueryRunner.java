/*
 * Supplies the Transact-SQL runner for each kind of query the base SQL runner handles. List,
 * aggregate, distinct and get-by-key queries each get a new runner, bound to this runner's data
 * version and to the query and parameters of that call. The statistics runner is chosen on each
 * call from the configuration's supported features. Without APPROX_DISTINCT_COUNT, it falls back
 * to a runner that cannot estimate cardinality.
 */
package com.ixdaro.database.transactsql.internal.query;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IDistinctQueryBuilder;
import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.api.query.IStatisticsQueryRunner;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.sql.internal.query.ASqlQueryRunner;
import com.ixdaro.database.transactsql.internal.version.ATransactSqlDataVersion;
import com.ixdaro.database.transactsql.private_.query.TransactSqlAggregateQueryRunner;
import com.ixdaro.database.transactsql.private_.query.TransactSqlDistinctQueryRunner;
import com.ixdaro.database.transactsql.private_.query.TransactSqlGetByKeyQueryRunner;
import com.ixdaro.database.transactsql.private_.query.TransactSqlListQueryRunner;

import java.util.List;
import java.util.Map;

/**
 * Class gathering all the query runners for TransactSql.
 * 
 *
 */
public class TransactSqlQueryRunner extends ASqlQueryRunner<ATransactSqlDataVersion> {

	/**
	 * Constructor.
	 * 
	 * @param version the version
	 */
	public TransactSqlQueryRunner(final ATransactSqlDataVersion version) {
		super(version);
	}

	@Override
	protected IListQueryBuilder.IListQueryRunner getListQueryRunner(final ListQuery query, final Map<String, Object> parameters) {
		// A new runner is built on every call, so concurrent queries share nothing but the
		// version.
		return new TransactSqlListQueryRunner(this.version, query, parameters);
	}

	@Override
	protected IAggregateQueryBuilder.IAggregateQueryRunner getAggregateQueryRunner(
			final AggregateQuery query,
			final Map<String, Object> parameters
	) {
		return new TransactSqlAggregateQueryRunner(this.version, query, parameters);
	}

	@Override
	protected IDistinctQueryBuilder.IDistinctQueryRunner getDistinctQueryRunner(final DistinctQuery query, final Map<String, Object> parameters) {
		return new TransactSqlDistinctQueryRunner(this.version, query, parameters);
	}

	@Override
	protected IGetByKeyQueryBuilder.IGetByKeyQueryRunner getGetByKeyQueryRunner(final GetByKeyQuery query, final List<Object> key) {
		// Get-by-key takes the key values as a positional list, not as a named parameter map.
		return new TransactSqlGetByKeyQueryRunner(this.version, query, key);
	}

	@Override
	public IStatisticsQueryRunner statistics() {
		// The feature flag is read on every call rather than cached in this runner.
		if (this.version.getConfiguration().getSupportedFeatures().supportsApproxDistinctCount()) {
			// Supported: the inherited statistics runner is returned unchanged.
			return super.statistics();
		} else {
			// Unsupported: this runner's cardinality estimate always throws, while its other
			// statistics behaviour stays inherited.
			return new StatisticsQueryRunnerWithoutApproxDistinctCountSupport(version);
		}
	}
}
