package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.sql.internal.query.ISqlComputedQuery;

/**
 * Creates an {@link AJdbcResultGenerator} implementation that may be used to parse external
 * database query results.
 *
 */
public interface IJdbcResultGeneratorFactory<R> {

	/**
	 * Builds a new {@link AJdbcResultGenerator}.
	 *
	 * @param computedQuery The computed query to get the result of.
	 * @return the result generator
	 */
	AJdbcResultGenerator<R> build(ISqlComputedQuery<JdbcExecutableQuery>computedQuery);

}
