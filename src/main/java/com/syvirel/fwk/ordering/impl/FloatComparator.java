/*
 * Orders any Number values by their float value, nulls first; getType returns the constant that is
 * also the annotation key, and all instances of exactly this class are equal.
 */
package com.syvirel.fwk.ordering.impl;

import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.ordering.IComparator;

/**
 * Compares floats. <code>null</code> comes first.
 */
@QuartetExtendedPluginValue(intf = IComparator.class, key = FloatComparator.type)
public class FloatComparator implements IComparator<Object> {

	/** Serial Version UID */
	private static final long serialVersionUID = -1745291290917007066L;

	/** Type */
	public static final String type = "FLOAT";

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
		// Values are narrowed to float first, so 16777217L and 16777216L both become 16777216f and
		// compare as 0; a non-Number argument throws ClassCastException.
		return Float.compare(((Number) o1).floatValue(), ((Number) o2).floatValue());
	}

	@Override
	public int hashCode() {
		return FloatComparator.class.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == FloatComparator.class;
	}

}
