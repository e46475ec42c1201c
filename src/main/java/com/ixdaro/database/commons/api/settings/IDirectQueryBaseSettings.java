package com.ixdaro.database.commons.api.settings;

import java.time.Duration;

/** The settings common to every external database queried through DirectQuery. */
public interface IDirectQueryBaseSettings {

	/** What is done when a get-by-key query is run on an external database. */
	enum GetByKeyBehavior {
		/** The query is run. */
		ALLOW,
		/** The query is run and a warning is logged. */
		WARN,
		/** The query is refused. */
		FORBIDDEN
	}

	/**
	 * Returns the time a query on the external database may run for.
	 *
	 * @return the query timeout
	 */
	Duration externalDatabaseQueryTimeout();

	/**
	 * Returns the maximum number of sub-queries a multi-step query may be split into.
	 *
	 * @return the maximum number of sub-queries
	 */
	int maxSubQueriesAllowedInMultiStepsQuery();

	/**
	 * Returns what is done when a get-by-key query is run.
	 *
	 * @return the get-by-key behavior
	 */
	GetByKeyBehavior getByKeyBehavior();
}
