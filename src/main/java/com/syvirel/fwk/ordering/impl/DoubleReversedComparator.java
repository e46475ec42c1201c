package com.syvirel.fwk.ordering.impl;

import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.ordering.IComparator;

/**
 * Compares in the reverse order of the {@link DoubleComparator}.
 */
@QuartetExtendedPluginValue(intf = IComparator.class, key = DoubleReversedComparator.type)
public class DoubleReversedComparator extends AReverseComparator {

	/** Serial Version UID */
	private static final long serialVersionUID = 2866553405339380342L;

	/** Type */
	public static final String type = "DoubleReversed";

	/**
	 * Constructor
	 */
	public DoubleReversedComparator() {
		super(new DoubleComparator());
	}

	@Override
	public String getType() {
		return type;
	}

}
