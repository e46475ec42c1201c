package com.syvirel.fwk.ordering.impl;

import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.ordering.IComparator;

/**
 * Compares in the reverse order of the {@link ComparableComparator}.
 */
@QuartetExtendedPluginValue(intf = IComparator.class, key = ComparableReversedComparator.type)
public class ComparableReversedComparator extends AReverseComparator {

	/** Serial Version UID */
	private static final long serialVersionUID = -7818035458541950283L;

	/** Type */
	public static final String type = "ComparableReversed";

	/**
	 * Constructor
	 */
	public ComparableReversedComparator() {
		super(new ComparableComparator());
	}

	@Override
	public String getType() {
		return type;
	}

}
