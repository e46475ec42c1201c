package com.syvirel.fwk.logging.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvirel.fwk.logging.IQueryTiming;

import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Collects the timings of the queries and logs them, as JSON, to the logger
 * {@value #LOGGER_NAME}. The timings are only built when that logger logs {@link Level#FINE}.
 */
public class QueryTimingCollector {

	/** The name of the logger of the timings */
	public static final String LOGGER_NAME = "com.syvirel.fwk.logging.timing";

	/** The logger of the timings */
	private static final Logger LOGGER = Logger.getLogger(LOGGER_NAME);

	/** Writes the timings */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** The categories of the queries */
	public enum QueryCategory {
		/** A datastore query */
		DATASTORE,
		/** A query on a pivot, not real-time */
		PIVOT_AD_HOC
	}

	/**
	 * Private constructor
	 */
	private QueryTimingCollector() {
	}

	/**
	 * @return <code>true</code> if the timings are collected
	 */
	public static boolean isQueryTimingCollectingEnabled() {
		return LOGGER.isLoggable(Level.FINE);
	}

	/**
	 * Collects a timing, built only if the timings are collected.
	 *
	 * @param category The category of the query
	 * @param timing Builds the timing
	 */
	public static void collectTiming(QueryCategory category, Supplier<? extends IQueryTiming> timing) {
		if (!isQueryTimingCollectingEnabled()) {
			return;
		}
		final IQueryTiming value = timing.get();
		String text;
		try {
			text = MAPPER.writeValueAsString(value);
		} catch (JsonProcessingException e) {
			text = String.valueOf(value);
		}
		LOGGER.log(Level.FINE, "[{0}] {1}", new Object[] { category, text });
	}

}
