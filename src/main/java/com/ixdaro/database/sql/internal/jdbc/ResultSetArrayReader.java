package com.ixdaro.database.sql.internal.jdbc;

import java.sql.ResultSet;
import java.util.List;

/**
 * Reads the fields of the current row of a {@link ResultSet}, by their position among the readers.
 */
public class ResultSetArrayReader {

	/** The result set. */
	private final ResultSet resultSet;
	/** The reader of each field. */
	private final List<IResultSetReader> readers;

	/**
	 * Constructor.
	 *
	 * @param resultSet the result set
	 * @param readers the reader of each field, in the order of the fields
	 */
	public ResultSetArrayReader(final ResultSet resultSet, final List<IResultSetReader> readers) {
		this.resultSet = resultSet;
		this.readers = readers;
	}

	/**
	 * @param position the position of a field
	 * @return the value of the field on the current row
	 */
	public Object read(final int position) {
		return this.readers.get(position).read(this.resultSet);
	}
}
