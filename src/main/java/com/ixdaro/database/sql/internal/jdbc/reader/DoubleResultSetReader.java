/*
 * Reads one double column through JDBC getDouble; the float and boxed forms both go through
 * readDouble, so one read and one error path serve every accessor.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads a double column. A SQL NULL reads as 0.
 */
public class DoubleResultSetReader extends ASingleResultSetReader {

	public DoubleResultSetReader(final int index) {
		super(index);
	}

	@Override
	public double readDouble(final ResultSet resultSet) {
		try {
			// JDBC getDouble returns 0 for SQL NULL, so a NULL and a stored 0 give the same value
			// here.
			return resultSet.getDouble(this.getIndex());
		} catch (SQLException e) {
			throw IResultSetReader.wrapError(e, resultSet, this.getIndex());
		}
	}

	@Override
	public float readFloat(final ResultSet resultSet) {
		// The narrowing cast loses precision, and a double beyond the float range, such as 1e300,
		// becomes float infinity.
		return (float) this.readDouble(resultSet);
	}

	@Override
	public Object read(final ResultSet resultSet) {
		return this.readDouble(resultSet);
	}
}
