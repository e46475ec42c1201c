package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads a long column into an int field. A value out of the int range fails rather than
 * overflowing. A SQL NULL reads as 0.
 */
public class IntFromLongResultSetReader extends ASingleResultSetReader {

	public IntFromLongResultSetReader(final int index) {
		super(index);
	}

	@Override
	public int readInt(final ResultSet resultSet) {
		final long value;
		try {
			value = resultSet.getLong(this.getIndex());
		} catch (SQLException e) {
			throw IResultSetReader.wrapError(e, resultSet, this.getIndex());
		}
		return Math.toIntExact(value);
	}

	@Override
	public long readLong(final ResultSet resultSet) {
		return this.readInt(resultSet);
	}

	@Override
	public Object read(final ResultSet resultSet) {
		return this.readInt(resultSet);
	}
}
