package com.selsaren.agg.impl;

/**
 * Aggregation function summing the absolute values of its long or double source (3, -2 give 5). It
 * is the in-memory counterpart of the SQL function of the same key.
 */
public class GrossSumFunction extends ATransformedSumFunction {

	private static final long serialVersionUID = 60000L;

	/** Plugin key of this implementation */
	public static final String PLUGIN_KEY = "GROSS_SUM";

	/** Constructor. */
	public GrossSumFunction() {
		super(PLUGIN_KEY);
	}

	@Override
	protected long transform(final long value) {
		return Math.abs(value);
	}

	@Override
	protected double transform(final double value) {
		return Math.abs(value);
	}

}
