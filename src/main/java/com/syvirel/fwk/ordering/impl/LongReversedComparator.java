package com.syvirel.fwk.ordering.impl;

import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.ordering.IComparator;

/**
 * Compares in the reverse order of the {@link LongComparator}.
 */
@QuartetExtendedPluginValue(intf = IComparator.class, key = LongReversedComparator.type)
public class LongReversedComparator extends AReverseComparator {

	/** Serial Version UID */
	private static final long serialVersionUID = 7765420542962536735L;

	/** Type */
	public static final String type = "LongReversed";

	/**
	 * Constructor
	 */
	public LongReversedComparator() {
		super(new LongComparator());
	}

	@Override
	public String getType() {
		return type;
	}

}
