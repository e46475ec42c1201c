package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads a boolean stored as a number: 0 is false, any other value is true. A SQL NULL reads as
 * false.
 */
public class BooleanFromIntResultSetReader extends ASingleResultSetReader {

	public BooleanFromIntResultSetReader(final int index) {
		super(index);
	}

	@Override
	public boolean readBoolean(final ResultSet resultSet) {
		try {
			return resultSet.getInt(this.getIndex()) != 0;
		} catch (SQLException e) {
			throw IResultSetReader.wrapError(e, resultSet, this.getIndex());
		}
	}

	@Override
	public Object read(final ResultSet resultSet) {
		return this.readBoolean(resultSet);
	}
}
