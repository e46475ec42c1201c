package com.selsaren.msg.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * The values of a row of a JDBC result set, read at once so that the result set can move on.
 */
public class QfsResultSetRow {

	/** The values of the columns, in the order of the result set */
	protected final Object[] values;

	/**
	 * Constructor.
	 *
	 * @param values the values of the columns, in the order of the result set
	 */
	public QfsResultSetRow(final Object[] values) {
		this.values = values;
	}

	/**
	 * Reads the current row of a result set.
	 *
	 * @param resultSet the result set, on a row
	 * @param columnCount the number of columns of the result set
	 * @return the values of the row
	 * @throws SQLException if a value cannot be read
	 */
	public static QfsResultSetRow read(final ResultSet resultSet, final int columnCount) throws SQLException {
		final Object[] values = new Object[columnCount];
		for (int i = 0; i < columnCount; i++) {
			values[i] = resultSet.getObject(i + 1);
		}
		return new QfsResultSetRow(values);
	}

	/**
	 * @param position the position of a column, from 0
	 * @return the value of the column
	 */
	public Object getValue(final int position) {
		return this.values[position];
	}

	@Override
	public String toString() {
		return "QfsResultSetRow " + Arrays.toString(this.values);
	}

}
