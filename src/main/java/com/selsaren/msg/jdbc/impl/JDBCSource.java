package com.selsaren.msg.jdbc.impl;

import com.selsaren.msg.impl.QfsResultSetRow;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

/**
 * A JDBC source whose rows are sent as {@link QfsResultSetRow}s, the rows that the
 * {@code JDBCMessageChannelFactory} translates into tuples by the names of their columns.
 */
public class JDBCSource extends AJDBCSource<QfsResultSetRow> {

	/**
	 * Constructor.
	 *
	 * @param name the name of the source
	 * @param dataSource the connections to the database
	 * @param queries the SQL query of each topic
	 */
	public JDBCSource(final String name, final DataSource dataSource, final Map<String, String> queries) {
		super(name, dataSource, queries);
	}

	@Override
	protected QfsResultSetRow createRow(final ResultSet resultSet, final int columnCount) throws SQLException {
		return QfsResultSetRow.read(resultSet, columnCount);
	}

}
