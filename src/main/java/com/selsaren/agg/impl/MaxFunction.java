package com.selsaren.agg.impl;

/**
 * Aggregation function keeping the greatest of the non-null values of its source (3, -2, 5 give 5).
 * It is the in-memory counterpart of the SQL function of the same key.
 */
public class MaxFunction extends AExtremumFunction {

	private static final long serialVersionUID = 60000L;

	/** Plugin key of this implementation */
	public static final String PLUGIN_KEY = "MAX";

	/** Constructor. */
	public MaxFunction() {
		this(false);
	}

	/**
	 * Constructor.
	 *
	 * @param removable whether the aggregates are histories, from which contributions can be removed
	 */
	protected MaxFunction(final boolean removable) {
		super(PLUGIN_KEY, true, removable);
	}

	@Override
	protected AExtremumFunction createRemovable() {
		return new MaxFunction(true);
	}

}
