package com.syvirel.fwk.ordering.impl;

import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.ordering.IComparator;

/**
 * Compares in the reverse order of the {@link NaturalOrderComparator}.
 */
@QuartetExtendedPluginValue(intf = IComparator.class, key = ReverseOrderComparator.type)
public class ReverseOrderComparator extends AReverseComparator {

	/** Serial Version UID */
	private static final long serialVersionUID = 1489260513367437045L;

	/** Type */
	public static final String type = "ReverseOrder";

	/**
	 * Constructor
	 */
	public ReverseOrderComparator() {
		super(new NaturalOrderComparator());
	}

	@Override
	public String getType() {
		return type;
	}

}
