package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads a column as the object that the driver gives. A SQL NULL reads as null.
 */
public class ObjectResultSetReader extends ASingleResultSetReader {

	public ObjectResultSetReader(final int index) {
		super(index);
	}

	@Override
	public Object read(final ResultSet resultSet) {
		try {
			return resultSet.getObject(this.getIndex());
		} catch (SQLException e) {
			throw IResultSetReader.wrapError(e, resultSet, this.getIndex());
		}
	}
}
