package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

/**
 * Reads a date and time column without time zone as a {@link LocalDateTime}. A SQL NULL reads as
 * null.
 */
public class DateTimeResultSetReader extends ASingleResultSetReader {

	public DateTimeResultSetReader(final int index) {
		super(index);
	}

	@Override
	public LocalDateTime read(final ResultSet resultSet) {
		try {
			final Timestamp timestamp = resultSet.getTimestamp(this.getIndex());
			return timestamp == null ? null : timestamp.toLocalDateTime();
		} catch (SQLException e) {
			throw IResultSetReader.wrapError(e, resultSet, this.getIndex());
		}
	}
}
