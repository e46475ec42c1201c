/*
 * Reads one int column through JDBC getInt; the long, double and boxed forms all call readInt, so
 * they share its error wrapping.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads an int column. A SQL NULL reads as 0.
 */
public class IntResultSetReader extends ASingleResultSetReader {

	public IntResultSetReader(final int index) {
		super(index);
	}

	@Override
	public int readInt(final ResultSet resultSet) {
		try {
			// JDBC getInt returns 0 for SQL NULL, so a NULL and a stored 0 give the same value.
			return resultSet.getInt(this.getIndex());
		} catch (SQLException e) {
			throw IResultSetReader.wrapError(e, resultSet, this.getIndex());
		}
	}

	@Override
	public long readLong(final ResultSet resultSet) {
		// Widening an int to long or double is always exact.
		return this.readInt(resultSet);
	}

	@Override
	public double readDouble(final ResultSet resultSet) {
		return this.readInt(resultSet);
	}

	@Override
	public Object read(final ResultSet resultSet) {
		// Boxes to an Integer.
		return this.readInt(resultSet);
	}
}
