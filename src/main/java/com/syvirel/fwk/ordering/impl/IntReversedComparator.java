package com.syvirel.fwk.ordering.impl;

import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.ordering.IComparator;

/**
 * Compares in the reverse order of the {@link IntComparator}.
 */
@QuartetExtendedPluginValue(intf = IComparator.class, key = IntReversedComparator.type)
public class IntReversedComparator extends AReverseComparator {

	/** Serial Version UID */
	private static final long serialVersionUID = -6263786372316536478L;

	/** Type */
	public static final String type = "IntReversed";

	/**
	 * Constructor
	 */
	public IntReversedComparator() {
		super(new IntComparator());
	}

	@Override
	public String getType() {
		return type;
	}

}
