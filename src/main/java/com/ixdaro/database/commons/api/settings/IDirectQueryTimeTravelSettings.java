package com.ixdaro.database.commons.api.settings;

/**
 * Temporal settings for direct query.
 *
 *
 */
public interface IDirectQueryTimeTravelSettings {
	/**
	 * Default value for useTimeTravel(); time travel is on unless an implementation returns false.
	 */
	boolean DEFAULT_USE_TIME_TRAVEL = true;

	/**
	 * Whether to use Time Travel on queries.
	 *
	 * @return {@code true} to use Time Travel, {@code false} otherwise.
	 */
	boolean useTimeTravel();
}
