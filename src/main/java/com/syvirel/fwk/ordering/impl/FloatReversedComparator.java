package com.syvirel.fwk.ordering.impl;

import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.ordering.IComparator;

/**
 * Compares in the reverse order of the {@link FloatComparator}.
 */
@QuartetExtendedPluginValue(intf = IComparator.class, key = FloatReversedComparator.type)
public class FloatReversedComparator extends AReverseComparator {

	/** Serial Version UID */
	private static final long serialVersionUID = -3030127520633566094L;

	/** Type */
	public static final String type = "FloatReversed";

	/**
	 * Constructor
	 */
	public FloatReversedComparator() {
		super(new FloatComparator());
	}

	@Override
	public String getType() {
		return type;
	}

}
