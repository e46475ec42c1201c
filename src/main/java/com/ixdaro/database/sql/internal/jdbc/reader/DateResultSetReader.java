package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;

/**
 * Reads a date column as a {@link LocalDate}. A SQL NULL reads as null.
 */
public class DateResultSetReader extends ASingleResultSetReader {

	public DateResultSetReader(final int index) {
		super(index);
	}

	@Override
	public LocalDate read(final ResultSet resultSet) {
		try {
			final Date date = resultSet.getDate(this.getIndex());
			return date == null ? null : date.toLocalDate();
		} catch (SQLException e) {
			throw IResultSetReader.wrapError(e, resultSet, this.getIndex());
		}
	}
}
