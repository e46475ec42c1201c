package com.syvirel.fwk.query;

import java.util.Collection;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;

/**
 * A component on which continuous queries are registered: their listeners are notified of the
 * changes of their results.
 */
public interface IContinuouslyQueryable {

	/**
	 * Registers and starts a continuous query.
	 *
	 * @param queryName The unique name of the continuous query
	 * @param query The query
	 * @param properties The properties of the continuous query
	 * @param listeners The listeners of the continuous query
	 * @param structureEqualityCheck Accepts the structure on which the query is registered, else nothing is registered
	 * @return The registered continuous query, or <code>null</code> if the structure check failed
	 * @throws QueryException if the continuous query cannot be registered
	 */
	public <ResultT, UpdateT extends IContinuousQueryUpdate<ResultT>> IContinuousQuery<ResultT, UpdateT> registerContinuousQuery(
			String queryName,
			IQuery<ResultT> query,
			Properties properties,
			Collection<? extends IContinuousQueryListener<ResultT, UpdateT>> listeners,
			Predicate<Object> structureEqualityCheck) throws QueryException;

	/**
	 * @return The names of the registered continuous queries
	 */
	public Set<String> registeredContinuousQueryNames();

	/**
	 * @param queryName The name of a continuous query
	 * @return The continuous query registered under the name, or <code>null</code>
	 */
	public IContinuousQuery<?, ?> getContinuousQuery(String queryName);

	/**
	 * Stops and unregisters a continuous query.
	 *
	 * @param queryName The name of the continuous query
	 */
	public void unregisterContinuousQuery(String queryName);

	/**
	 * Stops and unregisters all the continuous queries.
	 */
	public void unregisterAllContinuousQueries();

}
