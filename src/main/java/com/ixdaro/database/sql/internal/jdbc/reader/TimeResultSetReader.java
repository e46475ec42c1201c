/*
 * Reads a SQL TIME column as a LocalTime, returning null for SQL NULL because getTime returns null
 * then; driver errors are wrapped with the column index.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.time.LocalTime;

public class TimeResultSetReader extends ASingleResultSetReader {

	public TimeResultSetReader(int index) {
		super(index);
	}

	@Override
	public LocalTime read(ResultSet resultSet) {
		try {
			Time jdbcTime = resultSet.getTime(getIndex());
			return jdbcTime == null ? null : jdbcTime.toLocalTime();
		} catch (SQLException e) {
			throw IResultSetReader.wrapError(e, resultSet, getIndex());
		}
	}

}
