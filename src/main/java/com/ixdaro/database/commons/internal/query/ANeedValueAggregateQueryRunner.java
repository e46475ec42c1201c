package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;

import java.util.Map;

/**
 * Step giving the values of the parameters of a prepared {@link AggregateQuery}: the names of the
 * parameters are checked against its condition before the runner is created.
 */
public abstract class ANeedValueAggregateQueryRunner implements IAggregateQueryBuilder.INeedValues<IAggregateQueryBuilder.IAggregateQueryRunner> {

	/** The query to run. */
	protected final AggregateQuery query;

	/**
	 * Constructor.
	 *
	 * @param query the query to run
	 */
	protected ANeedValueAggregateQueryRunner(final AggregateQuery query) {
		this.query = query;
	}

	@Override
	public IAggregateQueryBuilder.IAggregateQueryRunner withoutParameters() {
		return withParameters(Map.of());
	}

	@Override
	public IAggregateQueryBuilder.IAggregateQueryRunner withParameters(final Map<String, Object> parameters) {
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
	protected abstract IAggregateQueryBuilder.IAggregateQueryRunner continueWith(AggregateQuery query, Map<String, Object> parameters);
}
