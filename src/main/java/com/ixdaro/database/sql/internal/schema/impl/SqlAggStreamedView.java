package com.ixdaro.database.sql.internal.schema.impl;

import com.ixdaro.database.internal.view.IQueryBasedStreamedView;
import com.ixdaro.database.sql.internal.query.impl.SqlPreparedAggregateQuery;

/**
 * A streamed view of aggregated data of a SQL database, defined by an aggregate query.
 */
public class SqlAggStreamedView implements IQueryBasedStreamedView.IAggregateQueryBasedStreamedView {

	/** The query defining the view. */
	private final SqlPreparedAggregateQuery underlyingQuery;

	/**
	 * @param underlyingQuery the query defining the view
	 */
	public SqlAggStreamedView(final SqlPreparedAggregateQuery underlyingQuery) {
		this.underlyingQuery = underlyingQuery;
	}

	@Override
	public SqlPreparedAggregateQuery getUnderlyingQuery() {
		return this.underlyingQuery;
	}
}
