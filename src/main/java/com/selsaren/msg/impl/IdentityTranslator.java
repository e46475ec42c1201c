package com.selsaren.msg.impl;

import com.selsaren.msg.ITranslator;

import java.util.Collections;
import java.util.Map;

/**
 * A translator of elements that already are tuples.
 */
public class IdentityTranslator implements ITranslator<Object[], Object[], Object[]> {

	/** The index of each column, by name */
	protected Map<String, Integer> columnIndexes = Collections.emptyMap();

	/**
	 * @param columnIndexes the index of each column, by name
	 */
	public void setColumnIndex(final Map<String, Integer> columnIndexes) {
		this.columnIndexes = columnIndexes;
	}

	@Override
	public Object[] translate(final Object[] input) {
		return input;
	}

	@Override
	public Map<String, Integer> getColumnIndexes() {
		return this.columnIndexes;
	}

}
