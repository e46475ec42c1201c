package com.selsaren.agg.impl;

/**
 * Aggregation function summing the squares of the values of its long or double source (3, -2 give
 * 13). It is the in-memory counterpart of the SQL function of the same key.
 */
public class SquareSumFunction extends ATransformedSumFunction {

	private static final long serialVersionUID = 60000L;

	/** Plugin key of this implementation */
	public static final String PLUGIN_KEY = "SQ_SUM";

	/** Constructor. */
	public SquareSumFunction() {
		super(PLUGIN_KEY);
	}

	@Override
	protected long transform(final long value) {
		return value * value;
	}

	@Override
	protected double transform(final double value) {
		return value * value;
	}

}
