package com.ixdaro.database.sql.internal.query.impl;

import com.ixdaro.database.api.query.IPreparedListQuery;
import com.ixdaro.database.api.query.IQueryResultFormat;
import com.ixdaro.database.api.query.ListQuery;
import com.selsaren.store.part.INumaNodeSelector;
import com.selsaren.store.part.IPartitioning;

import java.util.List;

import lombok.Data;

/**
 * Prepared list query for a SQL database.
 *
 */
@Data
public class SqlPreparedListQuery implements IPreparedListQuery {

	/**
	 * The corresponding {@link ListQuery query}.
	 */
	private final ListQuery query;

	/**
	 * The result format of the query.
	 */
	private final IQueryResultFormat queryResultFormat;

	@Override
	public List<String> getParameterNames() {
		throw new UnsupportedOperationException("TODO");
	}

	/**
	 * Partitioning is taken unchanged from the wrapped query. SqlQueryManager reports custom
	 * partitioning as supported for every table.
	 */
	@Override
	public IPartitioning getPartitioning() {
		return this.query.getPartitioning();
	}

	@Override
	public INumaNodeSelector getNumaNodeSelector() {
		return this.query.getNumaNodeSelector();
	}
}
