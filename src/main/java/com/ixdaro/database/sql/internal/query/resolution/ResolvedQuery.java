package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.sql.internal.query.model.SqlQuery;

import lombok.Value;

/**
 * A SQL query resolved from a query, with the model of its result.
 */
@Value
public class ResolvedQuery {

	/** The SQL query. */
	SqlQuery query;
	/** How the result of the SQL query maps to the query. */
	SqlResultModel resultModel;
}
