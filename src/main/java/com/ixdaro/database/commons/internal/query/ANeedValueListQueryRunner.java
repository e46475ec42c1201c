package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.api.query.ListQuery;

import java.util.Map;

/**
 * Step giving the values of the parameters of a prepared {@link ListQuery}: the names of the
 * parameters are checked against its condition before the runner is created.
 */
public abstract class ANeedValueListQueryRunner implements IListQueryBuilder.INeedValues<IListQueryBuilder.IListQueryRunner> {

	/** The query to run. */
	protected final ListQuery query;

	/**
	 * Constructor.
	 *
	 * @param query the query to run
	 */
	protected ANeedValueListQueryRunner(final ListQuery query) {
		this.query = query;
	}

	@Override
	public IListQueryBuilder.IListQueryRunner withoutParameters() {
		return withParameters(Map.of());
	}

	@Override
	public IListQueryBuilder.IListQueryRunner withParameters(final Map<String, Object> parameters) {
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
	protected abstract IListQueryBuilder.IListQueryRunner continueWith(ListQuery query, Map<String, Object> parameters);
}
