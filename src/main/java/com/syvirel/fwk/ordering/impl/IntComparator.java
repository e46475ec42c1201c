/*
 * Orders any Number values by their int value, nulls first; getType returns the constant that is
 * also the annotation key, and all instances of exactly this class are equal.
 */
package com.syvirel.fwk.ordering.impl;

import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.ordering.IComparator;

/**
 * Compares integers. <code>null</code> comes first.
 */
@QuartetExtendedPluginValue(intf = IComparator.class, key = IntComparator.type)
public class IntComparator implements IComparator<Object> {

	/** Serial Version UID */
	private static final long serialVersionUID = -8219707512946106612L;

	/** Type */
	public static final String type = "INT";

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
		// intValue drops fractions and keeps only the low 32 bits of a long, so 2.9 and 2.1
		// compare as 0, and 4294967296L compares equal to 0.
		return Integer.compare(((Number) o1).intValue(), ((Number) o2).intValue());
	}

	@Override
	public int hashCode() {
		return IntComparator.class.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == IntComparator.class;
	}

}
