/*
 * Reads one timestamp column through JDBC getTimestamp and converts it to an Instant.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;

/**
 * Reads a timestamp column as an {@link Instant}. A SQL NULL reads as null.
 */
public class TimestampToInstantResultSetReader extends ASingleResultSetReader {

	public TimestampToInstantResultSetReader(final int index) {
		super(index);
	}

	@Override
	public Instant read(final ResultSet resultSet) {
		try {
			// getTimestamp returns null for SQL NULL, so the null check must come before
			// toInstant.
			final Timestamp timestamp = resultSet.getTimestamp(this.getIndex());
			return timestamp == null ? null : timestamp.toInstant();
		} catch (SQLException e) {
			throw IResultSetReader.wrapError(e, resultSet, this.getIndex());
		}
	}
}
