/*
 * Reads one text column through JDBC getString, passing the driver's string on unchanged.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads a text column. A SQL NULL reads as null.
 */
public class StringResultSetReader extends ASingleResultSetReader {

	public StringResultSetReader(final int index) {
		super(index);
	}

	@Override
	public String read(final ResultSet resultSet) {
		try {
			// A SQL NULL comes back as null and an empty text stays empty.
			return resultSet.getString(this.getIndex());
		} catch (SQLException e) {
			throw IResultSetReader.wrapError(e, resultSet, this.getIndex());
		}
	}
}
