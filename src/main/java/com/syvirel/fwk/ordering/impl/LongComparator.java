/*
 * Orders any Number values by their long value, nulls first; getType returns the constant that is
 * also the annotation key, and all instances of exactly this class are equal.
 */
package com.syvirel.fwk.ordering.impl;

import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.ordering.IComparator;

/**
 * Compares longs. <code>null</code> comes first.
 */
@QuartetExtendedPluginValue(intf = IComparator.class, key = LongComparator.type)
public class LongComparator implements IComparator<Object> {

	/** Serial Version UID */
	private static final long serialVersionUID = 4935546066227567133L;

	/** Type */
	public static final String type = "LONG";

	@Override
	public String getType() {
		return type;
	}

	@Override
	public int compare(Object o1, Object o2) {
		if (o1 == o2) {
			return 0;
		} else if (o1 == null) {
			return -1;
		} else if (o2 == null) {
			return 1;
		}
		// longValue drops fractions, so 1.5 and 1 compare as 0; a non-Number argument throws
		// ClassCastException.
		return Long.compare(((Number) o1).longValue(), ((Number) o2).longValue());
	}

	@Override
	public int hashCode() {
		return LongComparator.class.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == LongComparator.class;
	}

}
