package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.sql.internal.query.ISqlComputedQuery;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;

import lombok.Value;

/**
 * A query computed for a JDBC database: the SQL to run, and how its result maps to the query.
 */
@Value
public class JdbcComputedQuery implements ISqlComputedQuery<JdbcExecutableQuery> {

	/** How the result of the SQL query maps to the query. */
	SqlResultModel resultModel;
	/** The SQL query to run. */
	JdbcExecutableQuery query;
}
