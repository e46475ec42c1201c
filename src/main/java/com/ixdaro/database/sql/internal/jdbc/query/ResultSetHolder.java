package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConnectionHolder;

import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.Data;
import lombok.NonNull;

/**
 * Tuple object to hold link between a {@link IJdbcConnectionHolder} and a {@link ResultSet}.
 */
@Data
public class ResultSetHolder implements AutoCloseable {
	
	@NonNull
	private final ResultSet resultSet;
	@NonNull
	private final IJdbcConnectionHolder connectionHolder;
	
	@Override
	public void close() throws SQLException {
		try {
			resultSet.close();
		} finally {
			connectionHolder.close();
		}
	}
	
	/**
	 * Safely close the {@link ResultSet} and its associated {@link IJdbcConnectionHolder}
	 * if {@link ResultSet} was not closed.
	 */
	public void closeIfNotClosed() {
		// Unlike close(), this goes through JdbcQueryUtil and declares no SQLException, so it can
		// be called from finally blocks.
		JdbcQueryUtil.interruptResultSet(resultSet);
		connectionHolder.close();
	}
}
