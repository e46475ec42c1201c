package com.selsaren.agg.impl;

/**
 * Aggregation function summing the positive values of its long or double source, the others counting
 * as zero (3, -2, 5 give 8). It is the in-memory counterpart of the SQL function of the same key.
 */
public class LongFunction extends ASignedSumFunction {

	private static final long serialVersionUID = 60000L;

	/** Plugin key of this implementation */
	public static final String PLUGIN_KEY = "LONG";

	/** Constructor. */
	public LongFunction() {
		super(PLUGIN_KEY, true);
	}

}
