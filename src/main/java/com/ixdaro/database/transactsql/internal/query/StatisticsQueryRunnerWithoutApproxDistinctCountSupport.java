/*
 * Statistics query runner for Transact-SQL databases whose configuration lacks
 * APPROX_DISTINCT_COUNT. It keeps every inherited statistics query except column cardinality
 * estimation, which it refuses for any field.
 */
package com.ixdaro.database.transactsql.internal.query;

import com.ixdaro.database.api.query.IStatisticsQueryRunner;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.sql.internal.query.impl.SqlStatisticsQueryRunner;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;

/**
 * Implementation for databases without {@code APPROX_DISTINCT_COUNT} support.
 *
 */
public class StatisticsQueryRunnerWithoutApproxDistinctCountSupport extends SqlStatisticsQueryRunner {

	@SuppressWarnings("javadoc")
	public StatisticsQueryRunnerWithoutApproxDistinctCountSupport(ASqlDataVersion version) {
		super(version);
	}

	@Override
	public long estimateColumnCardinality(StoreField tableField) {
		// The exception is thrown for every field before any SQL is built, so the unsupported
		// function never reaches the server.
		throw new IStatisticsQueryRunner.CannotEstimateColumnCardinalityException(
			"SQL function APPROX_DISTINCT_COUNT is not supported"
		);
	}
}
