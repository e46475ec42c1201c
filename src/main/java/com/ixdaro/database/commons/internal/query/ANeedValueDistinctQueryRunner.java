package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.IDistinctQueryBuilder;

import java.util.Map;

/**
 * Step giving the values of the parameters of a prepared {@link DistinctQuery}: the names of the
 * parameters are checked against its condition before the runner is created.
 */
public abstract class ANeedValueDistinctQueryRunner implements IDistinctQueryBuilder.INeedValues<IDistinctQueryBuilder.IDistinctQueryRunner> {

	/** The query to run. */
	protected final DistinctQuery query;

	/**
	 * Constructor.
	 *
	 * @param query the query to run
	 */
	protected ANeedValueDistinctQueryRunner(final DistinctQuery query) {
		this.query = query;
	}

	@Override
	public IDistinctQueryBuilder.IDistinctQueryRunner withoutParameters() {
		return withParameters(Map.of());
	}

	@Override
	public IDistinctQueryBuilder.IDistinctQueryRunner withParameters(final Map<String, Object> parameters) {
		// Throws if a parameter of the condition has no value
		ConditionCompilerUtils.validatePreparedQueriesNamedParameters(this.query.getCondition(), parameters);
		return continueWith(this.query, parameters);
	}

	/**
	 * Creates the runner of the query with the given values of its parameters.
	 *
	 * @param query the query
	 * @param parameters the values of the parameters, by name
	 * @return the runner
	 */
	protected abstract IDistinctQueryBuilder.IDistinctQueryRunner continueWith(DistinctQuery query, Map<String, Object> parameters);
}
