package com.ixdaro.database.transactsql.private_.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.ASingleResultSetReader;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.OffsetDateTime;

/**
 * Reads a Transact-SQL {@code DATETIMEOFFSET} column as an {@link OffsetDateTime}, keeping its
 * offset. A SQL NULL reads as null.
 */
public class DateTimeOffsetResultSetReader extends ASingleResultSetReader {

	public DateTimeOffsetResultSetReader(final int index) {
		super(index);
	}

	@Override
	public OffsetDateTime read(final ResultSet resultSet) {
		try {
			return resultSet.getObject(this.getIndex(), OffsetDateTime.class);
		} catch (SQLException e) {
			throw IResultSetReader.wrapError(e, resultSet, this.getIndex());
		}
	}
}
