package com.syvirel.fwk.query.impl;

import com.syvirel.fwk.query.IQuery;

/**
 * Base of the queries.
 *
 * @param <ResultT> The type of the result of the query
 */
public abstract class AQuery<ResultT> implements IQuery<ResultT> {

	/** Serial version UID */
	private static final long serialVersionUID = -1786403271049437411L;

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [type=" + getType() + "]";
	}

}
