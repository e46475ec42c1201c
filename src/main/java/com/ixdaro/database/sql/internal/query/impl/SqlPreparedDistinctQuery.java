package com.ixdaro.database.sql.internal.query.impl;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.IPreparedDistinctQuery;
import com.ixdaro.database.api.query.IQueryResultFormat;

import java.util.List;

import lombok.Data;

/**
 * Prepared distinct query for a SQL database.
 *
 */
@Data
public class SqlPreparedDistinctQuery implements IPreparedDistinctQuery {
	/**
	 * The corresponding {@link DistinctQuery distinct query}.
	 */
	private final DistinctQuery query;

	/**
	 * The result format of the query.
	 */
	private final IQueryResultFormat queryResultFormat;

	@Override
	public List<String> getParameterNames() {
		throw new UnsupportedOperationException("TODO");
	}
}
