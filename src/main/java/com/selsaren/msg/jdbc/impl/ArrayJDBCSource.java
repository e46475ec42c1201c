package com.selsaren.msg.jdbc.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

/**
 * A JDBC source whose rows are sent as arrays of the values of their columns, that the
 * {@code ArrayJDBCMessageChannelFactory} publishes as they are: the queries select the fields of the store, in
 * the order of the store.
 */
public class ArrayJDBCSource extends AJDBCSource<Object[]> {

	/**
	 * Constructor.
	 *
	 * @param name the name of the source
	 * @param dataSource the connections to the database
	 * @param queries the SQL query of each topic
	 */
	public ArrayJDBCSource(final String name, final DataSource dataSource, final Map<String, String> queries) {
		super(name, dataSource, queries);
	}

	@Override
	protected Object[] createRow(final ResultSet resultSet, final int columnCount) throws SQLException {
		final Object[] row = new Object[columnCount];
		for (int i = 0; i < columnCount; i++) {
			row[i] = resultSet.getObject(i + 1);
		}
		return row;
	}

}
