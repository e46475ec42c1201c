package com.selsaren.agg.impl;

/**
 * Aggregation function keeping the least of the non-null values of its source (3, -2, 5 give -2).
 * It is the in-memory counterpart of the SQL function of the same key.
 */
public class MinFunction extends AExtremumFunction {

	private static final long serialVersionUID = 60000L;

	/** Plugin key of this implementation */
	public static final String PLUGIN_KEY = "MIN";

	/** Constructor. */
	public MinFunction() {
		this(false);
	}

	/**
	 * Constructor.
	 *
	 * @param removable whether the aggregates are histories, from which contributions can be removed
	 */
	protected MinFunction(final boolean removable) {
		super(PLUGIN_KEY, false, removable);
	}

	@Override
	protected AExtremumFunction createRemovable() {
		return new MinFunction(true);
	}

}
