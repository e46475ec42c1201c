/*
 * Reads a column as a primitive long; readDouble widens it and read boxes it, both by going
 * through readLong. SQL NULL comes back as 0 because getLong returns 0 and wasNull is not checked
 * here.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.ResultSet;
import java.sql.SQLException;

public class LongResultSetReader extends ASingleResultSetReader {
	public LongResultSetReader(final int index) {
		super(index);
	}

	@Override
	public long readLong(final ResultSet resultSet) {
		try {
			return resultSet.getLong(this.getIndex());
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
