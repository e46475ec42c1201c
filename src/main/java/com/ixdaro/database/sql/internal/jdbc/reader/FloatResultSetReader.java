/*
 * Reads one float column through JDBC getFloat; the double and boxed forms both go through
 * readFloat.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads a float column. A SQL NULL reads as 0.
 */
public class FloatResultSetReader extends ASingleResultSetReader {

	public FloatResultSetReader(final int index) {
		super(index);
	}

	@Override
	public float readFloat(final ResultSet resultSet) {
		try {
			// JDBC getFloat returns 0 for SQL NULL, so a NULL and a stored 0 look alike.
			return resultSet.getFloat(this.getIndex());
		} catch (SQLException e) {
			throw IResultSetReader.wrapError(e, resultSet, this.getIndex());
		}
	}

	@Override
	public double readDouble(final ResultSet resultSet) {
		// Widening copies the float bits exactly, so 0.1f comes back as 0.10000000149011612 rather
		// than 0.1.
		return this.readFloat(resultSet);
	}

	@Override
	public Object read(final ResultSet resultSet) {
		// Boxes to a Float, not a Double.
		return this.readFloat(resultSet);
	}
}
