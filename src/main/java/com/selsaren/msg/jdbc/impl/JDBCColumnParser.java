package com.selsaren.msg.jdbc.impl;

import com.selsaren.msg.IIndexedColumnCalculator;
import com.selsaren.msg.impl.QfsResultSetRow;

/**
 * Reads a column of the rows of a JDBC result set.
 */
public class JDBCColumnParser implements IIndexedColumnCalculator<QfsResultSetRow> {

	/** The name of the computed column */
	protected final String columnName;

	/** The position of the column in the rows, from 0 */
	protected int sourcePosition;

	/**
	 * Constructor.
	 *
	 * @param columnName the name of the computed column
	 * @param sourcePosition the position of the column in the rows, from 0
	 */
	public JDBCColumnParser(final String columnName, final int sourcePosition) {
		this.columnName = columnName;
		this.sourcePosition = sourcePosition;
	}

	@Override
	public String getColumnName() {
		return this.columnName;
	}

	@Override
	public Object compute(final IColumnCalculationContext<QfsResultSetRow> context) {
		return context.getContext().getValue(this.sourcePosition);
	}

	@Override
	public int getSourcePosition() {
		return this.sourcePosition;
	}

	@Override
	public void setSourcePosition(final int sourcePosition) {
		this.sourcePosition = sourcePosition;
	}

}
