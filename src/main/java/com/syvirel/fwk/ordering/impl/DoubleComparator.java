/*
 * Orders any Number values by their double value, nulls first; getType returns the constant that
 * is also the annotation key, and all instances of exactly this class are equal.
 */
package com.syvirel.fwk.ordering.impl;

import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.ordering.IComparator;

/**
 * Compares doubles. <code>null</code> comes first.
 */
@QuartetExtendedPluginValue(intf = IComparator.class, key = DoubleComparator.type)
public class DoubleComparator implements IComparator<Object> {

	/** Serial Version UID */
	private static final long serialVersionUID = 6591430389813287624L;

	/** Type */
	public static final String type = "DOUBLE";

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
		// Double.compare puts NaN above every number and -0.0 below 0.0, so compare(-0.0, 0.0) is
		// -1; a non-Number argument throws ClassCastException.
		return Double.compare(((Number) o1).doubleValue(), ((Number) o2).doubleValue());
	}

	@Override
	public int hashCode() {
		return DoubleComparator.class.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == DoubleComparator.class;
	}

}
