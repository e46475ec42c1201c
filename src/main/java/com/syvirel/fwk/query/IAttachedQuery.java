package com.syvirel.fwk.query;

import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IExtendedPluginValue;

/**
 * A query attached to the session that executes it.
 *
 * @param <ResultT> The type of the result of the query
 */
public interface IAttachedQuery<ResultT> extends IExtendedPluginValue {

	/**
	 * Executes the query on its session.
	 *
	 * @return The result of the query
	 * @throws QueryException if the execution fails
	 */
	public ResultT execute() throws QueryException;

	/**
	 * Creates the attached query registered under a type.
	 *
	 * @param type The type of the query
	 * @param args The arguments of the creation: the query and its session
	 * @return The attached query
	 */
	public static <ResultT> IAttachedQuery<ResultT> create(String type, Object... args) {
		return Registry.createExtendedPluginValue(IAttachedQuery.class, type, args);
	}

}
