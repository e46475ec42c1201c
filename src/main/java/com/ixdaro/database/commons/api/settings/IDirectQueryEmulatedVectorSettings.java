package com.ixdaro.database.commons.api.settings;

/**
 * The settings of the databases that emulate vectors with several columns named {@code
 * prefix<delimiter><index>}.
 */
public interface IDirectQueryEmulatedVectorSettings {

	/**
	 * Tells whether the columns forming a vector are found automatically.
	 *
	 * @return true to find the vectors automatically
	 */
	boolean useAutoVectorizer();

	/**
	 * Returns the delimiter between the prefix and the index in the names of the columns.
	 *
	 * @return the delimiter
	 */
	String autoVectorizerDelimiter();

	/**
	 * Returns the minimum number of columns forming a vector.
	 *
	 * @return the minimum number of columns
	 */
	int minThresholdForAutoVectorizer();
}
