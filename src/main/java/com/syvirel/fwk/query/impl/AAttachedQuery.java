package com.syvirel.fwk.query.impl;

import com.syvirel.fwk.query.IAttachedQuery;
import com.syvirel.fwk.query.IQuery;

/**
 * Base of the attached queries: holds the originating query and the session it is attached to.
 *
 * @param <ResultT> The type of the result of the query
 * @param <SessionT> The type of the session
 * @param <QueryT> The type of the originating query
 */
public abstract class AAttachedQuery<ResultT, SessionT, QueryT extends IQuery<ResultT>> implements IAttachedQuery<ResultT> {

	/** The originating query */
	protected final QueryT originatingQuery;

	/** The session that the query is attached to */
	protected final SessionT session;

	/**
	 * @param originatingQuery The originating query
	 * @param session The session that the query is attached to
	 */
	protected AAttachedQuery(QueryT originatingQuery, SessionT session) {
		this.originatingQuery = originatingQuery;
		this.session = session;
	}

	/**
	 * @return The originating query
	 */
	public QueryT getOriginatingQuery() {
		return originatingQuery;
	}

	/**
	 * @return The type of the originating query
	 */
	@Override
	public String getType() {
		return originatingQuery.getType();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [" + originatingQuery + "]";
	}

}
