/*
 * Orders strings with String.compareTo after an identity and null guard; getType returns the
 * constant that is also the annotation key, and all instances of exactly this class are equal.
 */
package com.syvirel.fwk.ordering.impl;

import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.ordering.IComparator;

/**
 * Compares strings in lexicographic order. <code>null</code> comes first.
 */
@QuartetExtendedPluginValue(intf = IComparator.class, key = StringComparator.type)
public class StringComparator implements IComparator<String> {

	/** Serial Version UID */
	private static final long serialVersionUID = 3178431866208913372L;

	/** Type */
	public static final String type = "STRING";

	@Override
	public String getType() {
		return type;
	}

	@Override
	public int compare(String o1, String o2) {
		if (o1 == o2) {
			return 0;
		} else if (o1 == null) {
			return -1;
		} else if (o2 == null) {
			return 1;
		}
		// compareTo compares UTF-16 code units, so "B" sorts before "a" and a prefix such as "ab"
		// before "abc".
		return o1.compareTo(o2);
	}

	@Override
	public int hashCode() {
		return StringComparator.class.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == StringComparator.class;
	}

}
