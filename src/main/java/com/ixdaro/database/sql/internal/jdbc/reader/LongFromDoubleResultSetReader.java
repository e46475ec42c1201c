package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads a floating point column into a long field, dropping the fractional part. A SQL NULL reads
 * as 0.
 */
public class LongFromDoubleResultSetReader extends ASingleResultSetReader {

	public LongFromDoubleResultSetReader(final int index) {
		super(index);
	}

	@Override
	public long readLong(final ResultSet resultSet) {
		try {
			return (long) resultSet.getDouble(this.getIndex());
		} catch (SQLException e) {
			throw IResultSetReader.wrapError(e, resultSet, this.getIndex());
		}
	}

	@Override
	public double readDouble(final ResultSet resultSet) {
		return this.readLong(resultSet);
	}

	@Override
	public Object read(final ResultSet resultSet) {
		return this.readLong(resultSet);
	}
}
