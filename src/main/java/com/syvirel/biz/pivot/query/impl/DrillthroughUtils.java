package com.syvirel.biz.pivot.query.impl;

import com.selsaren.store.record.IRecordReader;

/**
 * Utilities of the drillthrough queries.
 */
public final class DrillthroughUtils {

	private DrillthroughUtils() {
	}

	/**
	 * @param record a record
	 * @return its values, in the order of its fields
	 */
	public static Object[] tuple(final IRecordReader record) {
		final int fieldCount = record.getFormat().getFieldCount();
		final Object[] tuple = new Object[fieldCount];
		for (int i = 0; i < fieldCount; i++) {
			tuple[i] = record.read(i);
		}
		return tuple;
	}

}
