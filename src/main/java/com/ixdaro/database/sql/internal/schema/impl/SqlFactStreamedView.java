package com.ixdaro.database.sql.internal.schema.impl;

import com.ixdaro.database.internal.view.IQueryBasedStreamedView;
import com.ixdaro.database.sql.internal.query.impl.SqlPreparedListQuery;

/**
 * A streamed view of the rows of a SQL database, defined by a list query.
 */
public class SqlFactStreamedView implements IQueryBasedStreamedView.IListQueryBasedStreamedView {

	/** The query defining the view. */
	private final SqlPreparedListQuery underlyingQuery;

	/**
	 * @param underlyingQuery the query defining the view
	 */
	public SqlFactStreamedView(final SqlPreparedListQuery underlyingQuery) {
		this.underlyingQuery = underlyingQuery;
	}

	@Override
	public SqlPreparedListQuery getUnderlyingQuery() {
		return this.underlyingQuery;
	}
}
