package com.ixdaro.database.sql.internal.readers;

/**
 * Creates the reader of the values of a field from the columns of a query response, for the
 * fields whose values need a reading given by the user.
 *
 * @param <T> the description of the columns to read, such as their indexes
 */
@FunctionalInterface
public interface IResponseReaderCreator<T> {

	/**
	 * @param columns the columns to read
	 * @return the reader of these columns
	 */
	Object apply(T columns);
}
