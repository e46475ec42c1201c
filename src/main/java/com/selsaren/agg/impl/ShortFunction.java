package com.selsaren.agg.impl;

/**
 * Aggregation function summing the negative values of its long or double source, the others counting
 * as zero (3, -2, -5 give -7). It is the in-memory counterpart of the SQL function of the same key.
 */
public class ShortFunction extends ASignedSumFunction {

	private static final long serialVersionUID = 60000L;

	/** Plugin key of this implementation */
	public static final String PLUGIN_KEY = "SHORT";

	/** Constructor. */
	public ShortFunction() {
		super(PLUGIN_KEY, false);
	}

}
