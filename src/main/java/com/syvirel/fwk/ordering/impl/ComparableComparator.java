/*
 * Orders any values through their own compareTo, after an identity and null guard; getType returns
 * the same constant that the annotation uses as key, and all instances of exactly this class are
 * equal, with a hash taken from the class so that equal instances hash alike.
 */
package com.syvirel.fwk.ordering.impl;

import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.ordering.IComparator;

/**
 * Compares objects that implement {@link Comparable}. <code>null</code> comes first.
 */
@QuartetExtendedPluginValue(intf = IComparator.class, key = ComparableComparator.type)
public class ComparableComparator implements IComparator<Object> {

	/** Serial Version UID */
	private static final long serialVersionUID = -3566224751733880227L;

	/** Type */
	public static final String type = "Comparable";

	@Override
	public String getType() {
		return type;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public int compare(Object o1, Object o2) {
		if (o1 == o2) {
			return 0;
		} else if (o1 == null) {
			return -1;
		} else if (o2 == null) {
			return 1;
		}
		// Throws ClassCastException when o1 is not Comparable; o2 is passed unchanged, so o1's
		// compareTo decides whether its type is accepted.
		return ((Comparable) o1).compareTo(o2);
	}

	@Override
	public int hashCode() {
		return ComparableComparator.class.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == ComparableComparator.class;
	}

}
