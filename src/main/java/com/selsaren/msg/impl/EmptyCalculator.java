package com.selsaren.msg.impl;

import com.selsaren.msg.IColumnCalculator;

/**
 * A column calculator for the columns the source does not give: the value is always null, so that the
 * store writes its default value.
 *
 * @param <C> the type of the element being translated
 */
public class EmptyCalculator<C> implements IColumnCalculator<C> {

	/** The name of the column */
	protected final String columnName;

	/**
	 * Constructor.
	 *
	 * @param columnName the name of the column
	 */
	public EmptyCalculator(final String columnName) {
		this.columnName = columnName;
	}

	@Override
	public String getColumnName() {
		return this.columnName;
	}

	@Override
	public Object compute(final IColumnCalculationContext<C> context) {
		return null;
	}

}
