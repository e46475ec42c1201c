package com.selsaren.msg.keyvalue.impl;

import com.selsaren.msg.IColumnCalculator;
import com.selsaren.msg.KeyValueEntry;

/**
 * Basic pass-through {@link IColumnCalculator} to use with an {@link IRowMapper}.
 *
 *
 */
public class KeyValueColumnCalculator implements IColumnCalculator<KeyValueEntry<?>> {

	/**
	 * The column name
	 */
	protected final String columnName;

	/**
	 * Constructor.
	 *
	 * @param columnName The column name as defined in the target cube schema.
	 */
	public KeyValueColumnCalculator(String columnName) {
		this.columnName = columnName;
	}
	
	@Override
	public String getColumnName() {
		return columnName;
	}

	@Override
	public Object compute(IColumnCalculationContext<KeyValueEntry<?>> context) {
		// The entry value is returned unchanged, so the column gets whatever object the converter
		// produced.
		return context.getContext().getValue();
	}

}
