package com.ixdaro.database.sql.internal.query.impl;

import com.ixdaro.database.api.query.IQueryResultFormat;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;

import java.util.List;

import lombok.Data;

/**
 * Prepared aggregate query for a SQL database.
 *
 */
@Data
public class SqlPreparedAggregateQuery implements IPreparedAggregateQuery {

	/**
	 * {@link AggregateQuery} corresponding to this query.
	 */
	private final AggregateQuery query;

	/**
	 * The result format of the query.
	 */
	private final IQueryResultFormat queryResultFormat;

	@Override
	public List<String> getParameterNames() {
		throw new UnsupportedOperationException("TODO");
	}

}
